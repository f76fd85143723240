/*
 * Drives ServiceApi against the local test backend and checks three things. Purchases, bonuses and
 * trials must change the user's limits the same way on the client and on the backend. The app list
 * must mark installed packages. The reward thread must hand its grant to the main looper. Tests
 * that buy or claim activate a user first, because the backend refuses buy and bonus requests that
 * carry no known uid and token.
 */
package com.velvovia.vpn.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpApiClient;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.billing.google.iab.util.PurchaseInfo;
import com.velvovia.vpn.AppTestBase;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.BonusGrant;
import com.velvovia.vpn.model.AppInfo;
import com.velvovia.vpn.purchase.AppUtils;
import com.velvovia.vpn.purchase.VpnNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServiceApiTest extends AppTestBase {

    /**
     * Reads the backend's own view of the activated user's limits, to compare against what the
     * client holds.
     */
    private JSONObject quota() throws Exception {
        return backend.quota(ServerStore.vpnUser.userId);
    }

    @Test
    public void purchaseTrialAndBonusesChangeTheUsersLimits() throws Exception {
        // Grants are per unit: vpn_day_30 adds 30 days, click_app adds 1,000,000 bytes, and
        // trial_vip adds one day for each unit of the request's amount.
        backend.grant("vpn_day_30", 0, 30 * 86400L).grant("click_app", 1000000, 0).grant("trial_vip", 0, 86400);
        // No user is activated yet, so the backend has no uid and token to match, and the call is
        // expected to give null rather than throw.
        assertNull(ServiceApi.requestBonus("click_app", "p", null));
        activate();
        VpnUser user = ServerStore.vpnUser;
        assertTrue(ServiceApi.submitPurchase(new PurchaseInfo("inapp", "{'productId': 'vpn_day_30'}", "s")));
        // The expected 3600 is the hour a new user starts with here, so the 30 bought days come on
        // top of it. The 5-second slack covers the clock moving during the test.
        assertEquals(3600 + 30 * 86400L, user.getRemainingSeconds(), 5);

        BonusGrant grant = ServiceApi.requestBonus("click_app", "p", null);
        assertEquals(1000000, grant.amount);
        // 6,000,000 is the 5,000,000 starting bytes plus the click_app grant.
        assertEquals(6000000, user.getRemainingBytes());

        // With an amount, the backend multiplies the grant and answers only what was added: 2 ×
        // 86400 seconds and 0 bytes.
        grant = ServiceApi.requestBonusWithAmount("trial_vip", "p", null, 2);
        assertEquals(2 * 86400, grant.seconds);
        // addLimits: what the reply adds brings the user to the backend's quota
        assertEquals(quota().getLong("remain_bytes"), user.getRemainingBytes());
        assertEquals(quota().getLong("remain_time"), user.getRemainingSeconds(), 5);

        long time = quota().getLong("remain_time");
        // Of the grants set up above, only trial_vip (86400 seconds a unit) fits the expected
        // three-day gain. x_7 must add nothing.
        assertFalse(ServiceApi.grantTrial("x_7"));
        assertEquals(time, quota().getLong("remain_time"), 5);
        assertTrue(ServiceApi.grantTrial("promo_3_day"));
        assertEquals(time + 3 * 86400, quota().getLong("remain_time"), 5);
    }

    @Test
    public void appListMarksTheInstalledApps() throws Exception {
        backend.apps(new JSONArray("[{'package_name': 'com.example.a', 'app_name': 'A', 'icon': 'i', 'url': 'u', 'sort_rank': 3},"
                + " {'package_name': 'com.example.b', 'app_name': 'B', 'icon': 'i', 'url': 'u'}]"));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.a";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The backend answers its app list without a uid or token, so no activate() comes first.
        String reply = HttpApiClient.getInstance().postJson(ApiUrls.endpointUrl(ApiUrls.Endpoint.APP_LIST), new JSONObject());
        List<AppInfo> apps = ServiceApi.parseAppList(new JSONObject(reply));
        assertTrue(apps.get(0).installed);
        assertEquals(3, apps.get(0).sortRank);
        assertFalse(apps.get(1).installed);
        // The second app sends no sort_rank and is expected to read as 0.
        assertEquals(0, apps.get(1).sortRank);
    }

    @Test
    public void rewardThreadHandsTheGrantToTheMainThreadWhereItIsStoredAndShown() throws Exception {
        backend.grant("show_ad", 2000000, 0);
        activate();
        List<BonusGrant> grants = new ArrayList<>();
        Thread thread = new TrafficRewardThread("show_ad", Collections.singletonMap("ad_source", "admob"), grant -> {
            grants.add(grant);
            AppUtils.handleBonus(grant);
        });
        thread.start();
        // Waits up to 20 s for the worker to end. The list must still be empty afterwards, which
        // shows the callback was posted to the main looper rather than run on the worker.
        thread.join(20000);
        assertTrue(grants.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000000, grants.get(0).amount);
        String stored = AppContext.getPreferences().getString("vpn_user", null);
        // The stored user carries the 5,000,000 starting bytes plus the 2,000,000 show_ad grant.
        assertEquals(7000000, VpnUser.fromJson(new JSONObject(stored)).getRemainingBytes());
        assertNotNull(notification(VpnNotifier.ID_BONUS));
    }
}
