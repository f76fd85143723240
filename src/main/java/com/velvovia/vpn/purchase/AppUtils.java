/*
 * Answers the app's device, network, install, ad and bonus questions through static methods.
 * Device, network and config questions go straight to the library's CommonUtils and StatAnalytics.
 * Install facts come from this app's own PackageInfo. The ad checks combine the install time, the
 * online setting "no_ad_screens" and AdFlags.noAds. handleBonus ends the bonus flow by saving
 * ServerStore.vpnUser and posting a notice through VpnNotifier. isFirstDay, isAdTime,
 * readAssetText and handleBonus take their context from AppContext.getInstance(), so the
 * application object must exist before they are called.
 */
package com.velvovia.vpn.purchase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.ServerStore;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.data.BonusGrant;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-side helpers; the device, network and config ones answer through the library's CommonUtils
 * and StatAnalytics.
 */
public class AppUtils {
    /**
     * The scene the app opens on; no interstitial is shown for it.
     */
    public static final String DEFAULT_SCREEN = "main";

    public static String getMetaData(Context context, String key) {
        return CommonUtils.getMetaData(context, key);
    }

    public static String getChannel(Context context) {
        return CommonUtils.getChannel(context);
    }

    public static String getCountry(Context context) {
        return CommonUtils.getCountry(context);
    }

    public static String getUserCountry(Context context) {
        return CommonUtils.getCountryCode(context);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getNetworkType(Context context) {
        return CommonUtils.getNetworkType(context);
    }

    public static boolean isWifi(Context context) {
        return CommonUtils.isWifi(context);
    }

    public static boolean isNetworkReady(Context context) {
        return CommonUtils.isNetworkAvailable(context);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device, and
     * that is answered as false instead of being passed on.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Keeps the array's length and order, and optString turns each element into text; the array
     * itself must not be null.
     */
    public static String[] toStringArray(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    /**
     * The context argument is not used, because the config is looked up by name alone through
     * StatAnalytics.
     */
    public static JSONObject loadJsonConfig(Context context, String name) {
        return StatAnalytics.getJson(name);
    }

    public static String readAssetText(String name) {
        return CommonUtils.readAssetFile(AppContext.getInstance(), name);
    }

    /**
     * Returns null when this app's own entry cannot be read, and each caller picks its own
     * fallback.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True within 24 hours of the app's first install.
     */
    public static boolean isFirstDay() {
        PackageInfo info = getPackageInfo(AppContext.getInstance());
        // 24 * 3600 * 1000L is 86,400,000 ms, and the long factor keeps the product out of int
        // overflow; when no PackageInfo is found, it does not count as the first day.
        return info != null && System.currentTimeMillis() - info.firstInstallTime < 24 * 3600 * 1000L;
    }

    public static String getDefaultScreen() {
        return DEFAULT_SCREEN;
    }

    /**
     * A scene listed in the online setting "no_ad_screens" (comma separated) gets no interstitial.
     */
    public static boolean isNoAdScreen(String scene) {
        // TextUtils.isEmpty covers both a missing and an empty setting, and either one means any
        // scene may show an ad. Items are compared exactly, so "a,b" matches "b" but "a, b" does
        // not.
        String screens = StatAnalytics.getConfigParam("no_ad_screens");
        return !TextUtils.isEmpty(screens) && Arrays.asList(screens.split(",")).contains(scene);
    }

    /**
     * Ads have their time once the first day after install is over.
     */
    public static boolean isAdTime() {
        return !isFirstDay();
    }

    public static boolean isAdEnabled() {
        return !AdFlags.noAds;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // When the package info cannot be read, this gives an empty string, and getVersionCode
        // gives 0.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        // Below 1024 the count is shown as whole bytes with no decimal.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides until the value drops under 1024 or the top unit TB is reached. For example,
        // 1,572,864 becomes 1536.0 KB and then 1.5 MB, while a value past the TB range stays in
        // TB, such as "2048.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language is.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The grant is already applied to ServerStore.vpnUser by ServiceApi: store the user and tell of
     * the bonus.
     */
    public static void handleBonus(BonusGrant grant) {
        // A null grant does nothing: the user is not saved and no notice is posted.
        if (grant == null) {
            return;
        }
        Context context = AppContext.getInstance();
        if (ServerStore.vpnUser != null) {
            CommonUtils.saveVpnUser(context, ServerStore.vpnUser);
        }
        // Integer division keeps whole days only. 172,800 seconds gives 2, while 3,600 gives 0,
        // and showBonus turns 0 into the traffic-only text.
        VpnNotifier.getInstance(context).showBonus((int) (grant.seconds / (24 * 3600)));
    }
}
