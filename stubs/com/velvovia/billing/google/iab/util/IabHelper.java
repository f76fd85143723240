// Stand-in for the Google Play in-app billing helper: setup succeeds, the inventory is empty (unpaid) unless a test adds a purchase.
package com.velvovia.billing.google.iab.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private static final List<PurchaseInfo> ownedPurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For a test's own call only: the store now holds this purchase, as if the user had bought it. */
    public static synchronized void addTestPurchase(PurchaseInfo purchase) {
        ownedPurchases.add(purchase);
    }

    private static synchronized List<PurchaseInfo> getOwnedPurchases() {
        return new ArrayList<>(ownedPurchases);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final OnQueryInventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(getOwnedPurchases()));
            }
        });
    }

    /** Consumes an owned purchase, which leaves the inventory; one not owned throws. */
    public void consume(PurchaseInfo purchase) {
        synchronized (IabHelper.class) {
            if (!ownedPurchases.remove(purchase)) {
                throw new IllegalStateException("Item not owned: " + purchase.getSku());
            }
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
}
