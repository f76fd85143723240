/*
 * Wraps the service's JSON endpoints: each call builds a request, posts it through HttpApiClient
 * to a URL from ApiUrls and parses the reply. Purchase and bonus requests identify the user from
 * ServerStore.vpnUser and write the remaining bytes and time from the reply back into it. Failures
 * in those calls are caught and printed, surfacing as false or null, while the app and ad parsers
 * turn JSON into AppInfo and AdItem lists.
 */
package com.velvovia.vpn.api;

import android.text.TextUtils;
import android.util.Log;

import com.velvovia.billing.google.iab.util.PurchaseInfo;
import com.velvovia.vpn.ad.platform.AdItem;
import com.velvovia.vpn.ad.platform.DeviceInfo;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.model.AppInfo;
import com.velvovia.vpn.data.BonusGrant;
import com.velvovia.vpn.purchase.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.mellevel.lib.net.HttpApiClient;
import co.mellevel.lib.utils.ServerStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApi {
    public static final String TAG = ServiceApi.class.getSimpleName();

    /**
     * Reports the purchase to the buy endpoint and returns true only after the reply's
     * remain_bytes and remain_time are stored; a reply missing either throws, leaves the limits
     * unchanged and returns false.
     */
    public static boolean submitPurchase(PurchaseInfo iabData) {
        try {
            String sku = iabData.getSku();
            JSONObject json = new JSONObject();
            json.put("uid", ServerStore.vpnUser.userId);
            json.put("token", ServerStore.vpnUser.userToken);
            json.put("user_id", ServerStore.vpnUser.vpnId);
            // Maps the SKU to a service type: the monthly subscription sends 1, the 30- and
            // 180-day items send their day count, and any other SKU sends 2.
            switch (sku) {
                case "vpn_sub_month":
                    json.put("service_type", 1);
                    break;
                case "vpn_day_30":
                    json.put("service_type", 30);
                    break;
                case "vpn_day_180":
                    json.put("service_type", 180);
                    break;
                default:
                    json.put("service_type", 2);
            }
            json.put("itemType", iabData.getItemType());
            json.put("orderId", iabData.getOrderId());
            json.put("packageName", iabData.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", iabData.getPurchaseTime());
            json.put("purchaseState", iabData.getPurchaseState());
            json.put("developerPayload", iabData.getPayload());
            json.put("purchaseToken", iabData.getPurchaseToken());
            json.put("data_signature", iabData.getDataSignature());

            // A body that is not a JSON object throws into the catch, so the purchase reports
            // false.
            JSONObject result = new JSONObject(HttpApiClient.getInstance().postJson(ApiUrls.endpointUrl(ApiUrls.Endpoint.BUY), json));
            ServerStore.vpnUser.setLimits(result.getLong("remain_bytes"), result.getLong("remain_time"));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts SKUs whose third underscore-separated part starts with day and reads the second part
     * as the day count, e.g. vip_7_days asks for 7 days while vpn_day_30 fails the check and
     * returns false.
     */
    public static boolean grantTrial(String sku) {
        String[] parts = sku.split("_");
        if (parts.length < 3 || !parts[2].startsWith("day"))
            return false;

        int days = Integer.valueOf(parts[1]);
        // Only whether the grant is null matters here, so a missing user or failed request makes
        // the trial report false.
        BonusGrant grant = requestBonusWithAmount("trial_vip", AppContext.getInstance().getPackageName(), null, days);
        return grant != null;
    }

    /**
     * Builds one AppInfo per entry of the apps array; a missing package_name, app_name, icon or
     * url throws and aborts the whole list, while a missing sort_rank defaults to 0.
     */
    public static List<AppInfo> parseAppList(JSONObject appJson) throws JSONException {
        JSONArray apps = appJson.getJSONArray("apps");
        List<AppInfo> list = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject appObj = apps.getJSONObject(i);
            AppInfo app = new AppInfo();
            app.packageName = appObj.getString("package_name");
            app.appName = appObj.getString("app_name");
            app.icon = appObj.getString("icon");
            app.url = appObj.getString("url");
            // Installation state is read from the device at parse time, not taken from the reply.
            app.installed = AppUtils.isAppInstalled(AppContext.getInstance(), app.packageName);
            if (appObj.has("sort_rank")) {
                app.sortRank = appObj.getInt("sort_rank");
            } else {
                app.sortRank = 0;
            }
            list.add(app);
        }
        return list;
    }

    /**
     * Posts a bonus action for the current user and returns the granted bytes and time, or null
     * when there is no user or the request or reply fails.
     */
    public static BonusGrant requestBonus(String action, String packageName, Map<String, Object> reference) {
        if (ServerStore.vpnUser == null)
            return null;

        try {
            JSONObject json = new JSONObject();
            json.put("uid", ServerStore.vpnUser.userId);
            json.put("token", ServerStore.vpnUser.userToken);
            json.put("user_id", ServerStore.vpnUser.vpnId);
            json.put("action", action);
            json.put("package_name", packageName);
            // Reference entries go in after the fixed fields, so a key such as action in the map
            // replaces the value set above.
            if (reference != null) {
                for (String key : reference.keySet()) {
                    Object value = reference.get(key);
                    json.put(key, value);
                }
            }

            JSONObject resultJson = new JSONObject(HttpApiClient.getInstance().postJson(ApiUrls.endpointUrl(ApiUrls.Endpoint.BONUS), json));
            // The reply's remaining totals replace the stored limits before the grant amounts are
            // returned.
            ServerStore.vpnUser.setLimits(resultJson.getLong("remain_bytes"), resultJson.getLong("remain_time"));
            return new BonusGrant(resultJson.getLong("bonus_bytes"), resultJson.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as requestBonus but sends "amount" and updates quota through addLimits instead
     * of setLimits.
     */
    public static BonusGrant requestBonusWithAmount(String action, String packageName, Map<String, Object> reference, int day) {
        if (ServerStore.vpnUser == null)
            return null;

        try {
            JSONObject json = new JSONObject();
            json.put("uid", ServerStore.vpnUser.userId);
            json.put("token", ServerStore.vpnUser.userToken);
            json.put("user_id", ServerStore.vpnUser.vpnId);
            json.put("amount", day);
            json.put("action", action);
            json.put("package_name", packageName);
            // As in requestBonus, a reference key equal to a fixed field, including amount,
            // overrides it.
            if (reference != null) {
                for (String key : reference.keySet()) {
                    Object value = reference.get(key);
                    json.put(key, value);
                }
            }

            JSONObject resultJson = new JSONObject(HttpApiClient.getInstance().postJson(ApiUrls.endpointUrl(ApiUrls.Endpoint.BONUS), json));
            ServerStore.vpnUser.addLimits(resultJson.getLong("remain_bytes"), resultJson.getLong("remain_time"));
            return new BonusGrant(resultJson.getLong("bonus_bytes"), resultJson.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends device and app descriptors to the ad endpoint; an Exception during the request yields
     * null, while an unparseable reply still yields a list, possibly empty.
     */
    public static ArrayList<AdItem> fetchVpnAds(DeviceInfo info) {
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", info.getDeviceId());
            json.put("imei", info.getImei());
            json.put("imsi", info.getSubscriberId());
            json.put("os_name", info.getOsType());
            json.put("os_ver", info.getOsVersion());
            json.put("os_lang", info.getLanguage());
            json.put("dev_manufacturer", info.getManufacturer());
            json.put("dev_mac_addr", info.getDevMacAddr());
            json.put("dev_model", info.getModel());
            json.put("app_package_name", info.getAppPackageName());
            json.put("app_ver_code", info.getVersionCode());
            json.put("app_dist_channel", info.getChannelName());
            json.put("user_id", info.getUserId());
            json.put("user_country", info.getCountry());

            String response = HttpApiClient.getInstance().postJson(ApiUrls.endpointUrl(ApiUrls.Endpoint.VPN_AD), json);
            return parseVpnAds(response);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to get VPN AD:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Parses a JSON array of ads; a JSONException stops the loop and returns the items built so
     * far, so a bad reply gives a partial or empty list rather than null.
     */
    private static ArrayList<AdItem> parseVpnAds(String content) {
        ArrayList<AdItem> result = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AdItem item = new AdItem();
                // id is the only required field; an entry without an id readable as int ends
                // parsing there.
                item.id = jsonObject.getInt("id");
                // Each optional field is copied only when present and non-empty, so AdItem keeps
                // its own default otherwise.
                if (!TextUtils.isEmpty(jsonObject.optString("icon"))) {
                    item.iconUrl = jsonObject.getString("icon");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("pic"))) {
                    item.imageUrl = jsonObject.getString("pic");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("download"))) {
                    item.landingUrl = jsonObject.getString("download");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("start_date"))) {
                    item.startDate = jsonObject.getString("start_date");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("end_date"))) {
                    item.endDate = jsonObject.getString("end_date");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("title"))) {
                    item.title = jsonObject.getString("title");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("text"))) {
                    item.description = jsonObject.getString("text");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("packname"))) {
                    // Unlike the other fields, packname is re-read with optString rather than
                    // getString after the emptiness check.
                    item.packageName = jsonObject.optString("packname");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("button1_text"))) {
                    item.actionText = jsonObject.getString("button1_text");
                }
                // button1_url is read after download, so when both are set it wins as the landing
                // URL.
                if (!TextUtils.isEmpty(jsonObject.optString("button1_url"))) {
                    item.landingUrl = jsonObject.getString("button1_url");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("button2_text"))) {
                    item.button2Text = jsonObject.getString("button2_text");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("button2_url"))) {
                    item.button2Url = jsonObject.getString("button2_url");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("background"))) {
                    item.backgroundUrl = jsonObject.getString("background");
                }
                result.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
