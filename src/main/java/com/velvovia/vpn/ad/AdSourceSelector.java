/*
 * Creates and loads one native ad for the current VPN state, keeping the connected-state ad and
 * the disconnected-state ad in two static fields. selectAd always replaces the ad for the current
 * state with a new one from NativeAdManager.createAd. getCurrentAd reuses the stored ad and calls
 * selectAd only when none exists yet.
 */
package com.velvovia.vpn.ad;

import android.content.Context;
import android.util.Log;

import com.velvovia.vpn.ad.platform.DuNativeAd;

import co.mellevel.lib.VpnAgent;

public class AdSourceSelector {
    private static NativeAd connectedAd;
    private static NativeAd disconnectedAd;

    public static NativeAd selectAd(Context context) {
        boolean connected = VpnAgent.getInstance().isConnected();
        if (connected) {
            connectedAd = NativeAdManager.createAd(context, true);
        } else {
            disconnectedAd = NativeAdManager.createAd(context, false);
        }

        final NativeAd ad = connected ? connectedAd : disconnectedAd;
        // When disconnected, the new ad is returned without loading unless alwaysLoadVipAd is set;
        // a connected-state ad is always loaded.
        if (!NativeAdManager.alwaysLoadVipAd && !connected) {
            return ad;
        }

        try {
            ad.load();
        } catch (Throwable e) {
            Log.w("VpnMaster", ad + " load ad exception:" + e.getMessage());
        }
        return ad;
    }

    public static NativeAd getCurrentAd(Context context) {
        final boolean connected = VpnAgent.getInstance().isConnected();
        NativeAd ad;
        if (connected) {
            ad = connectedAd;
        } else {
            ad = disconnectedAd;
        }
        if (ad == null) {
            ad = selectAd(context);
        }

        return ad;
    }

    public static boolean isVipEligible(NativeAd ad) {
        // Only a loaded DuNativeAd whose rank reaches minRank qualifies; with the default minRank
        // of -1, any rank of -1 or higher passes.
        return ad instanceof DuNativeAd && ad.isLoaded() && ad.getRank() >= NativeAdManager.minRank;
    }
}
