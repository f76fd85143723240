/*
 * Handles the ad SDK's install broadcast. Each install reports a stat tagged with the last install
 * source. If setInstallSource marked an install as pending, a trial_vip reward thread starts; on
 * its result, the VIP welcome flag is set and a bonus notification is shown. Otherwise the ad rank
 * from the extras is logged, and a notification is shown if that rank matches the one saved in the
 * ad preferences.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.mellevel.lib.stat.StatAnalytics;

import com.velvovia.vpn.ad.NativeAd;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.BonusGrant;
import com.velvovia.vpn.api.TrafficRewardThread;
import com.velvovia.vpn.purchase.VpnNotifier;

public class DuappsAdBroadcastReceiver extends BroadcastReceiver {

    private static String installSource = "unknown";
    /**
     * Static, so the flag set through setInstallSource is seen by whichever receiver instance gets
     * the broadcast.
     */
    private static boolean pendingInstall = false;

    public static void setInstallSource(String source, boolean pending) {
        installSource = source;
        pendingInstall = pending;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.duapps.ad.ACTION_INSTALL")) {
            NativeAd.reportStat(null, "installed_" + installSource);
            if (pendingInstall) {
                // Cleared before the thread starts, so one pending flag starts at most one reward
                // request.
                pendingInstall = false;
                TrafficRewardThread thread = new TrafficRewardThread("trial_vip", null, new DuAdInstallListener(context), 2);
                thread.start();
            } else {
                Bundle bundle = intent.getExtras();
                int index = -1;
                if (bundle != null) {
                    // Without extras, or without the key, the rank stays -1.
                    index = bundle.getInt("ad_inct_rank", -1);
                }
                StatAnalytics.logEventParam(context, "stat_3_3_1_du_ad_install_callback", index + "");
                SharedPreferences adPreferences = AppContext.getAdPreferences();
                // The stored default is -2 and the missing rank is -1, so a missing preference
                // never matches a missing rank.
                if (index == adPreferences.getInt("baidu_ad_recognized_id1", -2)) {
                    VpnNotifier.showNotify(NativeAd.normalizeRank(index));
                }
            }
        }
    }

    /**
     * A non-static inner class, so each listener holds a reference to this receiver as well as the
     * context.
     */
    private class DuAdInstallListener implements TrafficRewardThread.Callback {

        private Context context;

        public DuAdInstallListener(Context context) {
            this.context = context;
        }

        @Override
        public void onResult(BonusGrant bonus) {
            // commit writes synchronously, so the flag is stored before the bonus notification
            // appears.
            AppContext.getPreferences().edit()
                    .putBoolean("show_vip_welcome", true)
                    .commit();
            VpnNotifier.getInstance(context).showBonus(2);
        }
    }
}
