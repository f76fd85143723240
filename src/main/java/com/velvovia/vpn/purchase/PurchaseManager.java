/*
 * Starts in-app billing, reads the purchases the store still reports, and settles each one with
 * the service. setup builds the billing helper and chains two callbacks: setup finished, then
 * inventory queried. If purchases come back, a ConsumeTask checks each one with ServiceApi and
 * then consumes it. Subscriptions cannot be consumed, so their SKUs are recorded in consumed.json
 * instead, and recorded SKUs are skipped on later runs. The task reads that record before its
 * thread starts. It writes the record back on the main thread only when at least one purchase went
 * through, and also clears the stored ping time.
 */
package com.velvovia.vpn.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.utils.ApiConfig;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.billing.google.iab.util.IabHelper;
import com.velvovia.billing.google.iab.util.IabResult;
import com.velvovia.billing.google.iab.util.Inventory;
import com.velvovia.billing.google.iab.util.PurchaseInfo;
import com.velvovia.vpn.api.ServiceApi;
import com.velvovia.vpn.app.AppContext;

import java.util.List;

import org.json.JSONObject;

public class PurchaseManager {

    /**
     * start is overridden so its checks and the file read happen on the calling thread. If it
     * returns early, the thread never runs, so run can assume purchases, the user and consumedJson
     * are all set.
     */
    private static class ConsumeTask extends Thread {

        /**
         * Maps each recorded subscription SKU to the epoch millis when it was recorded.
         */
        private JSONObject consumedJson;
        private List<PurchaseInfo> purchases;
        private Context context;
        private IabHelper iabHelper;
        private Handler handler;

        ConsumeTask(List<PurchaseInfo> data, Context context, IabHelper iabHelper) {
            this.purchases = data;
            this.context = context;
            this.iabHelper = iabHelper;
            // Bound to the main looper, so the saveConsumed work runs on the main thread whichever
            // thread built the task.
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public synchronized void start() {
            if (purchases == null || purchases.size() <= 0) {
                return;
            }

            if (ServerStore.vpnUser == null) {
                return;
            }

            try {
                String path = AppContext.getFilePath("consumed.json");
                // A missing, unreadable or malformed file falls back to an empty record, so every
                // purchase is treated as new.
                consumedJson = new JSONObject(FileUtils.readFile(path, "UTF-8"));
            } catch (Throwable e) {
                consumedJson = new JSONObject();
            }

            super.start();
        }

        @Override
        public void run() {
            int successCount = consumePurchases();
            saveConsumed(successCount);
        }

        private int consumePurchases() {
            int successCount = 0;
            for (PurchaseInfo purchase : purchases) {
                // Only subscriptions are ever put in the record, so only subscriptions can be
                // skipped here.
                if (consumedJson.has(purchase.getSku())) {
                    continue;
                }

                if (!isValidPurchase(purchase)) {
                    continue;
                }

                consume(purchase);
                // consume catches its own errors, so this count includes every purchase handed to
                // it.
                successCount += 1;
            }

            // The user is saved only if something went through and CommonUtils.isRemainValid
            // accepts the user against the REMAIN endpoint.
            if (successCount > 0 && CommonUtils.isRemainValid(ServerStore.vpnUser, ApiConfig.getUrl(ApiConfig.Endpoint.REMAIN))) {
                CommonUtils.saveVpnUser(context, ServerStore.vpnUser);
            }

            return successCount;
        }

        private boolean isValidPurchase(PurchaseInfo purchase) {
            // A user with zero or negative remaining seconds makes every purchase fail here, and
            // nothing is sent to the service.
            if (ServerStore.vpnUser == null || ServerStore.vpnUser.getRemainingSeconds() <= 0) {
                return false;
            }

            boolean success = false;
            try {
                String payload = purchase.getPayload();
                // A payload starting with "promo" is sent to grantTrial; any other purchase is
                // submitted whole. Any exception, including one from a null payload, leaves
                // success false.
                if (payload.startsWith("promo")) {
                    success = ServiceApi.grantTrial(payload);
                } else {
                    if (ServiceApi.submitPurchase(purchase)) {
                        success = true;
                    }
                }
            } catch (Throwable ignore) {
            }
            return success;
        }

        private boolean isSubscription(PurchaseInfo purchase) {
            // Only the item type "subs" counts as a subscription; any other type goes to
            // iabHelper.consume.
            return purchase.getItemType().equals("subs");
        }

        private void consume(PurchaseInfo purchase) {
            try {
                if (isSubscription(purchase)) {
                    consumedJson.put(purchase.getSku(), System.currentTimeMillis());
                } else {
                    iabHelper.consume(purchase);
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        private void saveConsumed(int successCount) {
            // With zero successes nothing is posted, so both the ping time and consumed.json stay
            // as they were.
            if (successCount > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.putLong(context, "server_ping_time", 0L);
                        try {
                            FileUtils.writeFile(AppContext.getFilePath("consumed.json"), consumedJson.toString(), "UTF-8");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * The same instance serves both callbacks, so a successful setup leads straight into the
     * inventory query.
     */
    private static class InventoryListener implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnQueryInventoryListener {

        private IabHelper iabHelper;
        private Context context;

        InventoryListener(IabHelper iabHelper, Context context) {
            this.iabHelper = iabHelper;
            this.context = context;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isFailure() || iabHelper == null) {
                return;
            }

            // Passing this listener sends the query result to onQueryInventoryFinished below.
            iabHelper.queryInventoryAsync(false, null, this);
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure() || iabHelper == null || inventory == null) {
                return;
            }

            List<PurchaseInfo> purchases = inventory.getAllPurchases();
            if (purchases == null || purchases.size() <= 0) {
                return;
            }

            new ConsumeTask(purchases, context, iabHelper).start();
        }

    }

    /**
     * The helper key comes from the manifest meta-data IAB_APPKEY; any failure while building or
     * starting the helper is printed and dropped.
     */
    public static void setup(Context context) {
        try {
            IabHelper iabHelper = new IabHelper(context, AppUtils.getMetaData(context, "IAB_APPKEY"));
            iabHelper.startSetup(new InventoryListener(iabHelper, context));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
