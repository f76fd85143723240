/*
 * Adds VPN traffic to a running daily total in preferences, and updates the notification's speed
 * display from each traffic broadcast. The broadcast carries cumulative sent and received byte
 * counts for the session. Only the change since the last broadcast is added to traffic_used_today.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.utils.BroadcastActions;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.purchase.VpnNotifier;

public class ByteCountReceiver extends BroadcastReceiver {
    public static final String TAG = ByteCountReceiver.class.getSimpleName();

    /**
     * The session total from the previous broadcast; it belongs to this receiver instance.
     */
    private long lastBytes = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BroadcastActions.getTrafficAction().equals(action)) {
            if (VpnAgent.getInstance().isConnected()) {
                long lastUsedTotal = AppContext.getPreferences().getLong("traffic_used_today", 0L);
                long bytesTotal = intent.getLongExtra("sent", 0L) + intent.getLongExtra("recv", 0L);
                // Example: stored 1000, lastBytes 300, new total 500 gives 1000 + (500 − 300) =
                // 1200.
                long bytesTotalUsed = lastUsedTotal + (bytesTotal - lastBytes);
                SharedPreferences.Editor editor = AppContext.getPreferences().edit();
                editor.putLong("traffic_used_today", bytesTotalUsed);
                editor.putLong("traffic_used_current", bytesTotal);
                editor.apply();
                lastBytes = bytesTotal;
            } else {
                // While disconnected, lastBytes returns to 0, so the first total of the next
                // session is added in full.
                AppContext.getPreferences().edit().putLong("traffic_used_current", 0).apply();
                lastBytes = 0L;
            }
            long downSpeed = intent.getLongExtra("down_speed", 0L);
            long uploadSpeed = intent.getLongExtra("upload_speed", 0L);
            VpnNotifier.getInstance(context).updateSpeed(downSpeed, uploadSpeed);
        }
    }
}
