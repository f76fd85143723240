/*
 * Tests InterstitialAdManager's load waterfall and the rules of shouldShow. Setup resets the
 * static show and click times and installs an ad_config.json. Its mobile list is facebook then
 * admob, with a 240 s show interval and a 600 s click interval. Setup also reports a connected
 * mobile network and initialises the manager with an activity. showClickAndReward loads and shows
 * the AdMob ad through AdActivity, then checks the stats and the click reward.
 * shouldShowRulesInOrder walks through each refusal of shouldShow and the cases that pass it.
 */
package com.velvovia.vpn.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.vpn.ad.platform.AdMobInterstitialAd;
import com.velvovia.vpn.app.AdActivity;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.purchase.VpnNotifier;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class InterstitialAdTest extends AdTestBase {

    @Before
    public void setUpWaterfall() throws Exception {
        // Both times are static and outlive a test; zero means no show or click yet, so neither
        // interval blocks the first show.
        setStatic(InterstitialAdManager.class, "lastShowTime", 0L);
        setStatic(InterstitialAdManager.class, "lastClickTime", 0L);
        AdFlags.forcedScenes = null;
        config.put("ad_config.json", new JSONObject("{load: {wifi: {default: [vpnmaster]}, mobile: {default: [facebook, admob]}},"
                + " limit: {google_play: {show_ad_interval: 240, click_ad_interval: 600, show_switch_app_ad: true,"
                + " enable_click_ad_reward: true}}}"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is mobile, so the "mobile" list [facebook, admob] from the config
        // applies rather than the wifi list.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        InterstitialAdManager.init(Robolectric.setupActivity(Activity.class));
        setConnected(true);
    }

    /** Runs the load chain: a task every 6 s over the waterfall. */
    private static void runLoadChain() {
        // With one task every 6 s, idling 13 s runs the ticks at 6 s and 12 s: enough to try
        // facebook and then admob.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    }

    @Test
    public void showClickAndReward() throws Exception {
        startBackend().grant("click_ad", 500L, 0L);
        // Before the load chain has run no ad is ready, so even a scene other than "main" is
        // refused.
        assertFalse(InterstitialAdManager.shouldShow("servers"));
        runLoadChain();
        // Facebook (no Facebook app installed) never loads; the chain goes on to AdMob.
        BaseAd ad = InterstitialAdManager.getReadyAd();
        assertTrue(ad instanceof AdMobInterstitialAd);
        assertTrue(InterstitialAdManager.shouldShow("settings"));

        // showAd starts AdActivity; building that activity from the started intent runs the show,
        // and the screen finishes itself once the ad closes, after logging the shown and close
        // stats.
        assertTrue(InterstitialAdManager.showAd("settings"));
        idle();
        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(logged("MobclickAgent", "stat_5_0_0_fullscreen_ad", "action=shown", "scene=settings", "platform=admob"));
        assertTrue(logged("MobclickAgent", "stat_5_0_0_fullscreen_ad", "action=close"));
        assertTrue(InterstitialAdManager.getLastShowTime() > 0);

        // The stand-ins have no user to click: the click arrives as the SDK reports it.
        ad.listener.onClicked(ad);
        waitFor("the click reward", () -> ServerStore.vpnUser.getRemainingBytes() == 1500L);
        waitFor("the bonus notification", () -> notification(VpnNotifier.ID_BONUS) != null);
        assertTrue(logged("MobclickAgent", "action=click", "click_scene=settings"));
    }

    @Test
    public void shouldShowRulesInOrder() throws Exception {
        // "main" and the empty scene are refused before any of the other rules are reached.
        assertFalse("the default screen", InterstitialAdManager.shouldShow("main"));
        assertFalse(InterstitialAdManager.shouldShow(""));
        setConnected(false);
        assertFalse("not connected", InterstitialAdManager.shouldShow("a"));
        setConnected(true);
        ServerStore.vpnUser = new VpnUser();
        ServerStore.vpnUser.setLimits(1000L, 3600L);
        assertFalse("VIP", InterstitialAdManager.shouldShow("b"));
        ServerStore.vpnUser = null;
        assertFalse("no ready ad yet", InterstitialAdManager.shouldShow("c"));
        runLoadChain();
        // Asking again for "c", the scene of the previous call, is refused even though an ad is
        // now ready.
        assertFalse("the same scene again", InterstitialAdManager.shouldShow("c"));
        config.put("no_ad_screens", "d,e");
        assertFalse("a no-ad screen", InterstitialAdManager.shouldShow("d"));
        // A forced scene passes even though "e" is also listed in no_ad_screens.
        AdFlags.forcedScenes = Collections.singletonMap("e", true);
        assertTrue("a forced scene", InterstitialAdManager.shouldShow("e"));

        // recordShowTime starts the 240 s show interval; moving lastShowTime 241 s back puts it
        // just past that limit, so "g" is allowed.
        InterstitialAdManager.recordShowTime();
        assertFalse("within the show interval", InterstitialAdManager.shouldShow("f"));
        setStatic(InterstitialAdManager.class, "lastShowTime", System.currentTimeMillis() - 241 * 1000L);
        assertTrue(InterstitialAdManager.shouldShow("g"));
        BaseAd ad = InterstitialAdManager.getReadyAd();
        assertNotNull(ad);
        // The click starts the 600 s click interval; 601 s back passes it again.
        ad.listener.onClicked(ad);
        assertFalse("within the click interval", InterstitialAdManager.shouldShow("h"));
        setStatic(InterstitialAdManager.class, "lastClickTime", System.currentTimeMillis() - 601 * 1000L);
        assertTrue(InterstitialAdManager.shouldShow("i"));
        AdFlags.noAds = true;
        // The result is kept in a local so noAds is reset before the assertion; a failing check
        // cannot leave ads off for later tests.
        boolean shown = InterstitialAdManager.shouldShow("j");
        AdFlags.noAds = false;
        assertFalse("ads turned off", shown);
    }
}
