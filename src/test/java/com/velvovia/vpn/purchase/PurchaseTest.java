/*
 * Runs PurchaseManager.setup over purchases placed in IabHelper's static store. It then checks,
 * against the backend's quota, which purchases are submitted, which are consumed and which are
 * recorded in consumed.json, and it also checks the client.conf copy. The store is static, so the
 * @After hook empties it by reflection to keep one test's purchases out of the next.
 */
package com.velvovia.vpn.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.billing.google.iab.util.IabHelper;
import com.velvovia.billing.google.iab.util.PurchaseInfo;
import com.velvovia.vpn.AppTestBase;
import com.velvovia.vpn.app.AppContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PurchaseTest extends AppTestBase {

    @After
    public void emptyTheStore() throws Exception {
        Field owned = IabHelper.class.getDeclaredField("ownedPurchases");
        owned.setAccessible(true);
        ((List<?>) owned.get(null)).clear();
    }

    private static PurchaseInfo bought(String type, String sku, String payload) throws Exception {
        // Only productId and developerPayload go into the purchase JSON before it is added to the
        // static store.
        PurchaseInfo purchase = new PurchaseInfo(type, new JSONObject().put("productId", sku)
                .put("developerPayload", payload).toString(), "s");
        IabHelper.addTestPurchase(purchase);
        return purchase;
    }

    private long remainTime() throws Exception {
        return backend.quota(ServerStore.vpnUser.userId).getLong("remain_time");
    }

    @Test
    public void unpaidChangesNothing() throws Exception {
        activate();
        long time = remainTime();
        PurchaseManager.setup(app);
        // Runs the main looper, allows 300 ms of real time for work off it, then runs the looper
        // again to deliver what that work posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(time, remainTime(), 2);
        assertFalse(new File(AppContext.getFilePath("consumed.json")).exists());
    }

    @Test
    public void purchasesAreSubmittedThenConsumedOrRecordedAndConsumedOnesSkipped() throws Exception {
        backend.grant("vpn_day_30", 0, 30 * 86400L).grant("vpn_sub_month", 0, 31 * 86400L)
                .grant("vpn_sub_old", 0, 99 * 86400L).grant("trial_vip", 0, 86400);
        activate();
        // vpn_sub_old is recorded as consumed beforehand, so its 99 days must not be granted.
        FileUtils.writeFile(AppContext.getFilePath("consumed.json"), "{'vpn_sub_old': 1}", "UTF-8");
        // Set to a non-zero value so that the wait below can take its reset to 0 as the end of
        // processing.
        CommonUtils.putLong(app, "server_ping_time", 5L);
        bought("inapp", "vpn_day_30", "");
        bought("subs", "vpn_sub_month", "x");
        // No grant exists for promo_offer. The expected total counts 2 days for it, from its
        // promo_2_day payload.
        bought("inapp", "promo_offer", "promo_2_day");
        bought("subs", "vpn_sub_old", "x");
        long time = remainTime();
        PurchaseManager.setup(app);
        waitFor("consumed.json", () -> CommonUtils.getLong(app, "server_ping_time") == 0L);
        // 30 + 31 + 2 days come from vpn_day_30, vpn_sub_month and the promo; vpn_sub_old adds
        // none.
        assertEquals(time + (30 + 31 + 2) * 86400L, remainTime(), 5);
        assertEquals(remainTime(), ServerStore.vpnUser.getRemainingSeconds(), 5);
        JSONObject consumed = new JSONObject(FileUtils.readFile(AppContext.getFilePath("consumed.json"), "UTF-8"));
        // Only the subscriptions are recorded: the old entry is kept and the new one added, while
        // the in-app products are left out.
        assertTrue(consumed.has("vpn_sub_month") && consumed.has("vpn_sub_old") && consumed.length() == 2);
        Field owned = IabHelper.class.getDeclaredField("ownedPurchases");
        owned.setAccessible(true);
        // Two purchases stay owned, which fits the two in-app ones being consumed and both
        // subscriptions being kept.
        assertEquals(2, ((List<?>) owned.get(null)).size());
    }

    @Test
    public void clientConfigAssetIsCopiedAndAnEmptyOneWritesNothing() throws Exception {
        File copy = new File(AppContext.getFilePath("client.conf"));
        ClientConfigFile.loadClientConfig();
        assertEquals(CommonUtils.readAssetFile(app, "client.conf"), FileUtils.readFile(copy.getPath(), "UTF-8"));
        assertTrue(copy.delete());
        // An empty config writes no file, so the deleted copy stays absent.
        ClientConfigFile.saveClientConfig("");
        assertFalse(copy.exists());
    }
}
