/*
 * Tests NativeAdManager, AdSourceSelector, NativeAd rank buckets and AdmobBannerView. The
 * waterfall test shows that a VIP user gets no ad and that connected and disconnected states keep
 * separate ad lists. It also shows that native_ad_config.json's channel order wins over "default"
 * and sets minRank. The VIP-ad test shows that AdSourceSelector preloads only when connected and
 * that eligibility depends on minRank. The banner test lays out a banner and checks the single
 * AdView it adds and that view's scale.
 */
package com.velvovia.vpn.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.ServerStore;

import com.google.android.gms.ads.AdView;
import com.velvovia.vpn.ad.platform.AdmobBannerView;
import com.velvovia.vpn.ad.platform.DuNativeAd;
import com.velvovia.vpn.ad.platform.FacebookNativeAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NativeAdTest extends AdTestBase {

    @After
    public void resetRank() {
        // minRank is static and set both from config (min_rank 60) and directly; putting it back
        // to -1 keeps it from carrying into other tests.
        NativeAdManager.minRank = -1;
    }

    @Test
    public void waterfallFollowsConfigVpnStateAndVip() throws Exception {
        // AppContext's start built the lists from the assets: facebook, mobvista, du.
        ServerStore.vpnUser = new VpnUser();
        // These limits make the user VIP, so loadAds yields no available ad.
        ServerStore.vpnUser.setLimits(1000L, 3600L);
        NativeAdManager.loadAds();
        idle();
        assertNull("a VIP user gets no ads", NativeAdManager.getAvailableAd());

        ServerStore.vpnUser = null;
        NativeAdManager.loadAds();
        waitFor("a loaded ad", () -> NativeAdManager.getAvailableAd() != null);
        final NativeAd first = NativeAdManager.getAvailableAd();
        assertTrue(first instanceof FacebookNativeAd);
        waitFor("its images", first::isReady);

        setConnected(true);
        // Connecting switches to the connected list, which has not loaded yet, so nothing is
        // available until loadAds runs.
        assertNull(NativeAdManager.getAvailableAd());
        NativeAdManager.loadAds();
        waitFor("a connected ad", () -> NativeAdManager.getAvailableAd() != null);
        // clearAds empties only the current, connected list; after disconnecting, the first ad
        // from the disconnected list is returned again.
        NativeAdManager.clearAds();
        assertNull(NativeAdManager.getAvailableAd());
        setConnected(false);
        assertSame("the disconnected list is kept", first, NativeAdManager.getAvailableAd());

        // The channel's own order wins over "default"; the Du unit ids come from du_ids.json.
        config.put("native_ad_config.json", new JSONObject("{google_play: [du], default: [facebook],"
                + " native_ad: {}, vip_ad: {min_rank: 60}}"));
        NativeAdManager.loadConfig(context);
        NativeAdManager.initAdLists(context);
        NativeAdManager.loadAds();
        waitFor("the Du ad", () -> NativeAdManager.getAvailableAd() != null);
        // toString shows the platform, the Du unit id read from du_ids.json and the app's name.
        assertEquals("baidu:10002 (Sample app)", NativeAdManager.getAvailableAd().toString());
        assertEquals(60, NativeAdManager.minRank);
    }

    @Test
    public void vipAdPreloadsWhenConnectedAndNeedsMinRank() throws Exception {
        NativeAd idleAd = AdSourceSelector.selectAd(context);
        idle();
        // selectAd returns an ad without loading it while disconnected, and getCurrentAd hands
        // back that same instance until the connection comes up.
        assertFalse("not preloaded while disconnected", idleAd.isLoaded());
        assertFalse(AdSourceSelector.isVipEligible(idleAd));
        assertSame(idleAd, AdSourceSelector.getCurrentAd(context));

        setConnected(true);
        NativeAd ad = AdSourceSelector.getCurrentAd(context);
        waitFor("the VIP ad", ad::isLoaded);
        assertTrue(ad instanceof DuNativeAd);
        assertTrue(ad.toString().startsWith("baidu:10003"));
        assertTrue(AdSourceSelector.isVipEligible(ad));
        // Raising minRank above the ad's own rank makes the same loaded ad ineligible.
        NativeAdManager.minRank = ad.getRank() + 1;
        assertFalse(AdSourceSelector.isVipEligible(ad));
    }

    @Test
    public void rankBuckets() {
        // Each rank rounds up to the next multiple of 50, never below 50: -2 and 50 give 50, 51
        // and 100 give 100, 101 gives 150.
        assertEquals(50, NativeAd.normalizeRank(-2));
        assertEquals(50, NativeAd.normalizeRank(50));
        assertEquals(100, NativeAd.normalizeRank(51));
        assertEquals(100, NativeAd.normalizeRank(100));
        assertEquals(150, NativeAd.normalizeRank(101));
    }

    @Test
    public void bannerBuildsOneScaledAdViewOnceMeasured() throws Exception {
        AdmobBannerView banner = new AdmobBannerView(context);
        int exactly = View.MeasureSpec.EXACTLY;
        banner.measure(View.MeasureSpec.makeMeasureSpec(1000, exactly), View.MeasureSpec.makeMeasureSpec(900, exactly));
        banner.layout(0, 0, 1000, 900);
        assertFalse(banner.isAdReady());
        // The AdView is only added after layout, once the posted work runs, which is why the
        // banner is not ready before idle.
        idle();
        assertTrue(banner.isAdReady());
        assertEquals(1, banner.getChildCount());
        AdView adView = (AdView) banner.getChildAt(0);
        float density = context.getResources().getDisplayMetrics().density;
        // The scale is the width in dp over 250; at density 1 that is 1000 / 250 = 4.0.
        assertEquals((int) (1000 / density) / 250f, adView.getScaleX(), 0.001f);
        assertEquals(804, adView.getLayoutParams().height);
    }
}
