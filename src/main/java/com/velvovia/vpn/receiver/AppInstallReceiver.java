/*
 * Reacts to newly installed packages. A package tied to a clicked house ad goes to HouseAdManager.
 * A package matching the configured ad is removed from the stored ad list and triggers a traffic
 * reward request. Any other install gets a notification and a stat report only if setInstallSource
 * was called within the last 30 minutes. The install source and its time are static, so they are
 * shared by all instances.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAnalytics;

import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.ad.NativeAd;
import com.velvovia.vpn.ad.platform.AdItem;
import com.velvovia.vpn.ad.platform.AdManager;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.data.BonusGrant;
import com.velvovia.vpn.api.TrafficRewardThread;
import com.velvovia.vpn.purchase.AppUtils;
import co.mellevel.lib.utils.FileUtils;
import com.velvovia.vpn.purchase.VpnNotifier;

import java.util.ArrayList;
import java.util.List;

public class AppInstallReceiver extends BroadcastReceiver {
    public static final String TAG = AppInstallReceiver.class.getSimpleName();

    private static String installSource = "unknown";
    private static long lastInstallTime = 0L;
    /**
     * Fetched on the first broadcast this instance handles and reused after that.
     */
    private AdManager adManager;


    private TrafficRewardThread.Callback installListener = new TrafficRewardThread.Callback() {
        @Override
        public void onResult(BonusGrant bonus) {
            // Only a bonus with a positive amount is passed on to AppUtils.
            if (bonus.amount > 0) {
                AppUtils.handleBonus(bonus);
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        //get package name
        String packageName = intent.getDataString();
        //check action
        if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || TextUtils.isEmpty(packageName)) {
            return;
        }

        // 监听 house ad
        if (HouseAdManager.isClicked(packageName)) {
            HouseAdManager.HouseAdItem.onInstalled(packageName);
            return;
        }

        if (null == adManager) {
            adManager = AdManager.getInstance(context);
        }
        AdItem adItem = adManager.getAdConfig();
        // Uses contains rather than equals, so the match still works if the data string carries a
        // "package:" prefix. It also matches any name that contains the ad's package name.
        if (null != adItem && packageName.contains(adItem.packageName)) {
            removeAdFromList(adItem);
            TrafficRewardThread thread = new TrafficRewardThread("click_app", null, installListener);
            thread.start();
            StatAnalytics.logEvent(context, "stat_2_8_3_install_muslim_prayer");
        } else {
            // The window is 30 × 60 × 1000 = 1,800,000 ms. lastInstallTime stays 0 until
            // setInstallSource runs, so before that the window is never met.
            if (System.currentTimeMillis() - lastInstallTime < 30 * 60 * 1000) {
                VpnNotifier.showNotify(50);
                NativeAd.reportStat(null, "installed_" + installSource);
            }
        }
    }

    private void removeAdFromList(AdItem adItem) {
        if (AdFlags.adItems != null && AdFlags.adItems.size() > 0) {
            List<AdItem> removedAds = new ArrayList<>();
            for (AdItem ad : AdFlags.adItems) {
                if (ad.packageName.equals(adItem.packageName)) {
                    removedAds.add(ad);
                }
            }
            // Matches are gathered first and removed after the loop, because removing while
            // iterating the same list would throw ConcurrentModificationException.
            AdFlags.adItems.removeAll(removedAds);
        }
        // Saves even when the list is null or empty.
        FileUtils.saveList(AdFlags.adItems, AdFlags.adStore);
    }

    public static void setInstallSource(String source) {
        installSource = source;
        lastInstallTime = System.currentTimeMillis();
    }
}
