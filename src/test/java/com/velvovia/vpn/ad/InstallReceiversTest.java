/*
 * Tests how package-install broadcasts become stats, rewards and notifications. appInstalls hands
 * broadcasts straight to AppInstallReceiver. The install of a clicked house ad is recorded in
 * house_ad_stat.json. A promoted AdItem's install removes it from AdFlags.adItems and adStore and
 * earns the click_app reward. An unrelated install notifies only once an install source has been
 * set. duInstalls sends the Du install broadcast, which grants a VIP trial for the vip_ad source
 * and otherwise notifies only for a rank matching the stored recognised id.
 */
package com.velvovia.vpn.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.vpn.ad.platform.AdItem;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.purchase.VpnNotifier;
import com.velvovia.vpn.receiver.AppInstallReceiver;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class InstallReceiversTest extends AdTestBase {

    /** Robolectric drops the manifest filter's data scheme, so the broadcast is handed in as the system does. */
    private void installed(String packageName) {
        new AppInstallReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        idle();
    }

    @Test
    public void appInstalls() throws Exception {
        // The backend grants 300 bytes and no time for click_app, so the remaining bytes reach
        // 1300 once the promoted install below is rewarded.
        startBackend().grant("click_app", 300L, 0L);
        setStatic(HouseAdManager.class, "statJson", new JSONObject());
        // Resetting the static lastInstallTime stops an install time left by another test from
        // changing how these broadcasts are handled.
        setStatic(AppInstallReceiver.class, "lastInstallTime", 0L);
        HouseAdManager.HouseAdItem houseAd = HouseAdManager.getHouseAd();
        // The house ad has to be marked clicked before its install arrives, so the receiver
        // records the install under "install" in house_ad_stat.json.
        houseAd.onClicked();
        installed(houseAd.packageName);
        assertTrue(FileUtils.readFile(AppContext.getFilePath("house_ad_stat.json"), "UTF-8")
                .contains("\"install\":{\"" + houseAd.packageName + "\":true}"));

        AdItem promoted = new AdItem();
        promoted.packageName = "com.example.promo";
        AdFlags.adItems = new ArrayList<>();
        AdFlags.adItems.add(promoted);
        installed("com.example.promo");
        assertTrue(AdFlags.adItems.isEmpty());
        assertTrue(FileUtils.loadList(AdFlags.adStore).isEmpty());
        waitFor("the click_app reward", () -> ServerStore.vpnUser.getRemainingBytes() == 1300L);
        waitFor("the bonus notification", () -> notification(VpnNotifier.ID_BONUS) != null);

        // With no install source set, an install of an app the test never promoted produces no
        // install notification.
        installed("com.example.other");
        assertNull("no ad install source", notification(VpnNotifier.ID_INSTALL));
        // Once the source is "native", the same install gives the reward-level-50 notification and
        // the installed_native stat.
        AppInstallReceiver.setInstallSource("native");
        installed("com.example.other");
        assertEquals("Thanks for installing! Your reward level: 50.", notification(VpnNotifier.ID_INSTALL));
        assertTrue(logged("MobclickAgent", "stat_5_0_0_native_ad", "action=installed_native"));
    }

    @Test
    public void duInstalls() throws Exception {
        startBackend().grant("trial_vip", 0L, 86400L);
        // With the source set to vip_ad, the install broadcast triggers the trial_vip grant from
        // the backend; the test waits for the show_vip_welcome preference that marks the trial as
        // given.
        DuappsAdBroadcastReceiver.setInstallSource("vip_ad", true);
        context.sendBroadcast(new Intent("com.duapps.ad.ACTION_INSTALL"));
        waitFor("the trial", () -> AppContext.getPreferences().getBoolean("show_vip_welcome", false));
        assertEquals("You received 2 day(s) of VIP.", notification(VpnNotifier.ID_BONUS));
        assertTrue(ServerStore.isVip());

        // The stored recognised id is 75, so a broadcast ranked 60 is ignored and only the one
        // ranked 75 produces the reward-level-100 notification.
        AppContext.getAdPreferences().edit().putInt("baidu_ad_recognized_id1", 75).apply();
        context.sendBroadcast(new Intent("com.duapps.ad.ACTION_INSTALL").putExtra("ad_inct_rank", 60));
        idle();
        assertNull("an unrecognised rank", notification(VpnNotifier.ID_INSTALL));
        context.sendBroadcast(new Intent("com.duapps.ad.ACTION_INSTALL").putExtra("ad_inct_rank", 75));
        idle();
        assertEquals("Thanks for installing! Your reward level: 100.", notification(VpnNotifier.ID_INSTALL));
    }
}
