/*
 * Configures and holds the native ad lists for the connected and disconnected VPN states.
 * loadConfig must run before initAdLists, because the list builder reads the platform order and
 * unit IDs that loadConfig sets. getAvailableAd and loadAds then pick the list for the current VPN
 * state on each call. createAd supplies AdSourceSelector with single ads built from the separate
 * vip unit IDs.
 */
package com.velvovia.vpn.ad;

import android.content.Context;
import android.util.Log;

import com.velvovia.vpn.ad.platform.DuNativeAd;
import com.velvovia.vpn.ad.platform.FacebookNativeAd;
import com.velvovia.vpn.ad.platform.MobVistaNativeAd;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.purchase.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.ServerStore;

import org.json.JSONObject;

public class NativeAdManager {
    private static List<NativeAd> nativeAdsConnected;
    private static List<NativeAd> nativeAdsDisconnected;
    /**
     * Unit IDs from du_ids.json; they stay 0 if that file is missing or malformed.
     */
    private static int vipConnectedId;
    private static int vipDisconnectedId;
    private static int connectedNativeId;
    private static int disconnectedNativeId;
    /**
     * Default platform order, replaced by the channel's section of native_ad_config.json.
     */
    private static String[] platformOrder = { "facebook", "mobvista", "du" };
    public static int disconnectAdMinTraffic = 30;
    public static int checkAppStoreSeconds = 10;
    public static boolean alwaysLoadNativeAd = false;
    public static boolean alwaysLoadVipAd = false;
    public static int minRank = -1;
    public static int popVipAdHours = 24;
    public static int waitLoadAdMs = 4000;

    /**
     * The two parts fail independently: bad ID data is logged and leaves the IDs unchanged. The ad
     * config is applied field by field, so a failure partway, such as a missing vip_ad object,
     * keeps the values already set and leaves the rest at their defaults.
     */
    public static void loadConfig(Context context) {
        try {
            JSONObject ids = StatAnalytics.getJson("du_ids.json");
            connectedNativeId = ids.getJSONObject("native").getInt("connected");
            disconnectedNativeId = ids.getJSONObject("native").getInt("disconnected");
            vipConnectedId = ids.getJSONObject("vip").getInt("connected");
            vipDisconnectedId = ids.getJSONObject("vip").getInt("disconnected");
        } catch (Throwable error) {
            Log.w("VpnMaster", "Invalid du ids:" + error.getMessage());
        }

        try {
            JSONObject json = AppUtils.loadJsonConfig(context, "native_ad_config.json");
            if (json != null) {
                String channel = AppUtils.getChannel(context).toLowerCase(Locale.US);
                if (json.has(channel)) {
                    platformOrder = AppUtils.toStringArray(json.getJSONArray(channel));
                } else {
                    platformOrder = AppUtils.toStringArray(json.getJSONArray("default"));
                }

                disconnectAdMinTraffic = json.getJSONObject("native_ad").optInt("disconnect_ad_min_traffic", 30);
                checkAppStoreSeconds = json.getJSONObject("native_ad").optInt("check_app_store_seconds", 10);
                alwaysLoadNativeAd = json.getJSONObject("native_ad").optBoolean("always_load_ad", false);
                // Configured in seconds: a wait_load_ad_seconds of 4 becomes 4000 ms.
                waitLoadAdMs = json.getJSONObject("native_ad").optInt("wait_load_ad_seconds", 4) * 1000;
                alwaysLoadVipAd = json.getJSONObject("vip_ad").optBoolean("always_load_ad", false);
                minRank = json.getJSONObject("vip_ad").optInt("min_rank", -1);
                popVipAdHours = json.getJSONObject("vip_ad").optInt("pop_vip_ad", 24);
            }
        } catch (Throwable error) {
            Log.w("VpnMaster", "Invalid native ad config:" + error.getMessage());
        }
    }

    /**
     * Unknown tokens are skipped, and a repeated token adds one ad per occurrence. If nothing
     * matched, a fixed three-ad order is used; when ads are turned off, the list stays empty.
     */
    private static List<NativeAd> buildAdList(Context context, int duUnitId) {
        List<NativeAd> list = new ArrayList<>();
        if (AdFlags.noAds) {
            return list;
        }

        for (String platform : platformOrder) {
            if ("facebook".equals(platform)) {
                list.add(new FacebookNativeAd(context));
            } else if ("du".equals(platform)) {
                list.add(new DuNativeAd(context, duUnitId));
            } else if ("mobvista".equals(platform)) {
                String unitId = AppUtils.getMetaData(context, "MOB_VISTA_NATIVE_AD_ALONE");
                list.add(new MobVistaNativeAd(context, unitId));
            }
        }

        if (list.size() == 0) {
            list.add(new FacebookNativeAd(context));
            String unitId = AppUtils.getMetaData(context, "MOB_VISTA_NATIVE_AD_ALONE");
            list.add(new MobVistaNativeAd(context, unitId));
            list.add(new DuNativeAd(context, duUnitId));
        }

        return list;
    }

    /**
     * Always builds a new, unloaded ad from the vip unit IDs; AdSourceSelector decides whether to
     * load it.
     */
    public static NativeAd createAd(Context context, boolean connected) {
        int unitId = connected ? vipConnectedId : vipDisconnectedId;
        return new DuNativeAd(context, unitId);
    }

    /**
     * Replaces both lists without destroying the ads already in them.
     */
    public static void initAdLists(Context context) {
        nativeAdsConnected = buildAdList(context, connectedNativeId);
        nativeAdsDisconnected = buildAdList(context, disconnectedNativeId);
    }

    public static NativeAd getAvailableAd() {
        List<NativeAd> adList;
        if (VpnAgent.getInstance().isConnected()) {
            adList = nativeAdsConnected;
        } else {
            adList = nativeAdsDisconnected;
        }
        // Returns null before initAdLists has run and for an empty list, as well as when no ad is
        // loaded.
        if (adList == null || adList.size() == 0) {
            return null;
        }
        for (NativeAd ad : adList) {
            if (ad.isLoaded()) {
                return ad;
            }
        }

        return null;
    }

    public static void loadAds() {
        List<NativeAd> adList;
        if (VpnAgent.getInstance().isConnected()) {
            adList = nativeAdsConnected;
        } else {
            adList = nativeAdsDisconnected;
        }
        if (adList == null || adList.size() == 0) {
            return;
        }

        for (NativeAd ad : adList) {
            // The VIP check runs for each ad, so a VIP user starts no loads. An ad that throws is
            // logged, and the rest still load.
            if (!ad.isLoaded() && !ServerStore.isVip()) {
                try {
                    ad.load();
                    NativeAd.reportStat(ad.getNetworkName(), "loading");
                } catch (Throwable e) {
                    Log.w("VpnMaster", ad + " load ad exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Only ads in the connected list are destroyed. Each failure is logged and the loop continues.
     */
    public static void clearAds() {
        if (nativeAdsConnected == null || nativeAdsConnected.size() == 0) {
            return;
        }

        for (NativeAd ad : nativeAdsConnected) {
            try {
                ad.destroy();
            } catch (Throwable e) {
                Log.w("VpnMaster", ad + " clear ad exception:" + e.getMessage());
            }
        }
    }
}
