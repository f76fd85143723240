/*
 * Starts the app's shared services at launch. In order, it sets up analytics, broadcast actions,
 * the image loader, restored common state, the ad and client configs, the receivers, the online
 * config updater and billing. It then begins either activation or server loading, and starts the
 * ping service. instance is set in the constructor, before onCreate runs, so the static getters
 * work anywhere in the process once the application object exists. Preferences, the ad preference
 * file and file paths are all reached through instance.
 */
package com.velvovia.vpn.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import co.mellevel.lib.net.ActivationTask;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.net.ServerListLoader;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.ServerStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvovia.vpn.ad.NativeAdManager;
import com.velvovia.vpn.api.OnlineConfigUpdater;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.purchase.ClientConfigFile;
import com.velvovia.vpn.purchase.PurchaseManager;
import com.velvovia.vpn.receiver.AppInstallReceiver;
import com.velvovia.vpn.receiver.ByteCountReceiver;
import com.velvovia.vpn.receiver.WifiStatusChangedReceiver;

/**
 * The application; its onCreate is the app's start.
 */
public class AppContext extends Application {
    private static AppContext instance;

    public AppContext() {
        // Set here rather than in onCreate so instance is available even to code that runs before
        // onCreate finishes.
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static SharedPreferences getAdPreferences() {
        // A private preference file kept apart from the default preferences that getPreferences
        // returns.
        return instance.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
    }

    public static String getFilePath(String name) {
        return CommonUtils.getFilePath(instance, name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StatAnalytics.init(this);
        BroadcastActions.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        CommonUtils.restore(this);
        // AdManager.restoreItems loads saved ads only when adStore is not null, so the path is set
        // early in start-up.
        AdFlags.adStore = getFilePath("vpn_ads.dat");
        NativeAdManager.loadConfig(this);
        NativeAdManager.initAdLists(this);
        ClientConfigFile.loadClientConfig();
        // Registered here, not in the manifest, so the receiver's byte count lives across broadcasts.
        registerAppReceiver(new ByteCountReceiver(), BroadcastActions.getTrafficAction());
        // System broadcasts that a target-34 app gets only through a receiver registered in code.
        IntentFilter installs = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        installs.addDataScheme("package");
        // Plain registerReceiver is used here because these receivers listen for system
        // broadcasts, not the app's own.
        registerReceiver(new AppInstallReceiver(), installs);
        registerReceiver(new WifiStatusChangedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        new OnlineConfigUpdater(this).start();
        PurchaseManager.setup(this);
        // With no activated user, server loading waits for activation to end; with one already
        // present, servers load at once.
        if (ServerStore.vpnUser == null) {
            // The server list is loaded once activation has ended (step 102).
            registerAppReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getIntExtra("step", 0) == 102) {
                        // Unregistering before starting the loader means it starts only once, even
                        // if step 102 is broadcast again.
                        unregisterReceiver(this);
                        new ServerListLoader(AppContext.this).start();
                    }
                }
            }, BroadcastActions.getStepAction());
            // Activation starts only after the step receiver is registered, so its step 102
            // broadcast cannot be missed.
            new ActivationTask(this).start();
        } else {
            new ServerListLoader(this).start();
        }
        // The ping service starts on both paths, whether or not activation is still running.
        startService(new Intent(this, PingService.class));
    }

    /**
     * For the app's own broadcasts; Android 14 and later refuse such a receiver unless it says it
     * is not exported.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU), so older versions register without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }
}
