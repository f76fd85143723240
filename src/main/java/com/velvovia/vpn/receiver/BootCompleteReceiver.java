/*
 * On a broadcast, opens AuthorityActivity if the user turned on the connect_when_mobile_starts
 * preference; the preference defaults to off.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.AuthorityActivity;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = AppContext.getPreferences();
        boolean autoConnect = preferences.getBoolean("connect_when_mobile_starts", false);
        if (autoConnect) {
            Intent connectIntent = new Intent(context, AuthorityActivity.class);
            // A receiver's context is not an activity, so NEW_TASK is needed to start one from it.
            connectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(connectIntent);
        }
    }
}
