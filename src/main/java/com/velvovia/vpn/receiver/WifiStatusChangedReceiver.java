/*
 * On each connectivity change to a connected network, schedules an activation check 30 seconds
 * later. On Wi‑Fi, it also suggests connecting the VPN unless the VPN is already up or the SSID is
 * one VpnNotifier treats as known.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.ActivationTask;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.vpn.purchase.AppUtils;
import com.velvovia.vpn.purchase.VpnNotifier;

public class WifiStatusChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (ServerStore.vpnUser == null && AppUtils.isNetworkReady(context)) {
                            new ActivationTask(context).start();
                        }
                    }
                };
                // The condition is checked again when the delay ends. If a user was loaded in the
                // meantime, no activation starts. Each connected broadcast posts its own delayed
                // check.
                new Handler(Looper.getMainLooper()).postDelayed(runnable, 30 * 1000L);

                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    String ssid = info.getExtraInfo();
                    // getExtraInfo supplies the network's extra info string, which is passed as
                    // the SSID.
                    if (VpnAgent.getInstance().isConnected() || VpnNotifier.isSafeWifi(ssid)) {
                        return;
                    }
                    VpnNotifier.getInstance(context).showConnectTip();
                }
            }
        }
    }

}
