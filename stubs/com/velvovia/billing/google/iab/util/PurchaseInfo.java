// Stand-in for the Google Play in-app billing purchase: read from the store's purchase JSON and its signature.
package com.velvovia.billing.google.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String payload;
    private final String purchaseToken;
    private final String dataSignature;

    /** itemType is "inapp" or "subs"; the JSON has the store's keys (productId, developerPayload, purchaseToken...). */
    public PurchaseInfo(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        payload = o.optString("developerPayload");
        purchaseToken = o.optString("token", o.optString("purchaseToken"));
        dataSignature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPayload() {
        return payload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDataSignature() {
        return dataSignature;
    }
}
