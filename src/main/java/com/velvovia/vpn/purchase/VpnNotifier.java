/*
 * Posts the app's status notifications on one low-importance channel through a single lazily built
 * instance that holds the application context. Every public message method ends in the private
 * notify. notify builds a tap intent to AuthorityActivity and posts under a fixed id for each
 * kind, so a new speed, bonus, tip or install message replaces the last one of the same kind. Only
 * the speed notice is ongoing, and the others clear themselves when tapped. isSafeWifi is separate
 * from posting and only reads the stored safe SSIDs.
 */
package com.velvovia.vpn.purchase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.AuthorityActivity;
import com.vpnproxy.usa.R;

import java.util.Set;

/**
 * The app's notifications: traffic speed, the connect tip on an unsafe Wi-Fi, bonuses and install
 * rewards. Each opens the launcher when tapped.
 */
public class VpnNotifier {
    public static final String CHANNEL_ID = "vpn_notify";
    /**
     * Each id serves both as the notification id and as the PendingIntent request code, so the
     * kinds never overwrite each other's notice or tap intent.
     */
    public static final int ID_SPEED = 1;
    public static final int ID_CONNECT_TIP = 2;
    public static final int ID_BONUS = 3;
    public static final int ID_INSTALL = 4;

    private static VpnNotifier instance;
    private Context context;
    private NotificationManager manager;

    private VpnNotifier(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older systems the builder posts
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized VpnNotifier getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the long-lived instance
            // never holds on to an activity.
            instance = new VpnNotifier(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The SSIDs the user marked safe are kept in preferences under "safe_wifi_ssids"; the
     * network's SSID may come in quotes.
     */
    public static boolean isSafeWifi(String ssid) {
        Set<String> safe = AppContext.getPreferences().getStringSet("safe_wifi_ssids", null);
        // Quotes are stripped before the lookup, so "\"Home\"" matches a stored Home. A null SSID,
        // or no stored set at all, counts as unsafe.
        return ssid != null && safe != null && safe.contains(ssid.replace("\"", ""));
    }

    /**
     * Thanks the user for an install; level is the rank bucket of the installed app.
     */
    public static void showNotify(int level) {
        VpnNotifier notifier = getInstance(AppContext.getInstance());
        notifier.notify(ID_INSTALL, notifier.context.getString(R.string.notify_install, level), false);
    }

    public void updateSpeed(long downSpeed, long uploadSpeed) {
        notify(ID_SPEED, context.getString(R.string.notify_speed,
                AppUtils.formatBytes(downSpeed), AppUtils.formatBytes(uploadSpeed)), true);
    }

    public void showBonus(int days) {
        // A positive day count picks the days text; zero or less picks the plain traffic text.
        notify(ID_BONUS, days > 0 ? context.getString(R.string.notify_bonus_days, days)
                : context.getString(R.string.notify_bonus_traffic), false);
    }

    public void showConnectTip() {
        notify(ID_CONNECT_TIP, context.getString(R.string.notify_connect_tip), false);
    }

    private void notify(int id, String text, boolean ongoing) {
        Intent intent = new Intent(context, AuthorityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is needed for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT reuses the pending intent already stored under the same request
        // code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // The ongoing speed notice is not auto-cancelled, so tapping it opens the app but leaves
        // the notice in place.
        builder.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        manager.notify(id, builder.build());
    }
}
