/*
 * Static helpers that keep ServerStore's user and server lists both in memory and on the device:
 * the user as JSON in the default preferences under "vpn_user", and the server lists as files in
 * the app's files dir. restore reads back what the save methods wrote, and then init swaps any
 * list that came back null for an empty one. The class also reads the device's country, channel
 * and network state, and makes the account calls through HttpApiClient with JSON bodies.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpApiClient;
import co.mellevel.lib.stat.StatAnalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CommonUtils {
    /**
     * How long a stored time stamp (last ping, failed hosts) stays fresh.
     */
    public static long freshnessMillis = 2 * 60 * 60 * 1000L;

    /**
     * Makes the ServerStore lists non-null, so callers can ask their size at once.
     */
    public static synchronized void init() {
        // Each list is created only when it is null, so lists that already hold servers are kept
        // as they are.
        if (ServerStore.servers == null) {
            ServerStore.servers = new ArrayList<>();
        }
        if (ServerStore.selectedServers == null) {
            ServerStore.selectedServers = new ArrayList<>();
        }
        if (ServerStore.pingedServers == null) {
            ServerStore.pingedServers = new ArrayList<>();
        }
    }

    /**
     * Restores the user and the server lists that an earlier run saved.
     */
    public static void restore(Context context) {
        // A missing or unparsable user leaves ServerStore.vpnUser unchanged, and the catch keeps
        // bad JSON from stopping the list restore below.
        try {
            String user = getPreferences(context).getString("vpn_user", null);
            if (user != null) {
                ServerStore.vpnUser = VpnUser.fromJson(new JSONObject(user));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Either load can give null, for instance when nothing was saved yet.
        ServerStore.servers = FileUtils.loadList(getFilePath(context, "servers.dat"));
        ServerStore.pingedServers = loadServers(context);
        // Must come after the loads, because they may have set the lists to null.
        init();
    }

    // ---------- country, channel, network

    /**
     * The upper-case country code of the SIM, else of the network, else of the locale.
     */
    public static String getCountryCode(Context context) {
        // Each source is tried only when the one before it gave an empty result. A missing
        // telephony service or an exception falls through to the locale.
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Example: SIM "" and network "de" give "de", which is returned as "DE". A locale with no
        // country gives "".
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language, so "in" always
        // becomes "IN".
        return country.toUpperCase(Locale.US);
    }

    public static String getCountry(Context context) {
        return getCountryCode(context);
    }

    /**
     * The address the online config ("country_ip") gives for a country, or "" when it gives none.
     */
    public static String getCountryIp(String country) {
        // The key is upper-cased, so "de" and "DE" find the same entry. A missing config, a
        // missing entry or a null country all give "".
        JSONObject ips = StatAnalytics.loadJson("country_ip", false);
        return ips == null || country == null ? "" : ips.optString(country.toUpperCase(Locale.US), "");
    }

    /**
     * A meta-data value need not be a string; String.valueOf turns a numeric value such as 123
     * into "123". The result is null when the lookup fails or the key is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getChannel(Context context) {
        // Gives "" rather than null, so the channel can go into a JSON body and serve as a file
        // prefix without checks.
        String channel = getMetaData(context, "UMENG_CHANNEL");
        return channel == null ? "" : channel;
    }

    /**
     * Null when there is no ConnectivityManager or no active network; the callers below treat null
     * as disconnected.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "wifi", "mobile" (or the network's own type name), or "none".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
        // Other connected types give their own name in lower case, for example "ETHERNET" becomes
        // "ethernet".
        return String.valueOf(info.getTypeName()).toLowerCase(Locale.US);
    }

    // ---------- files and preferences

    public static String getFilePath(Context context, String name) {
        // The name is appended after "/" as it is, so it must be a bare file name.
        return context.getFilesDir().getAbsolutePath() + "/" + name;
    }

    /**
     * Cached files are kept per channel, like the fetcher's server list.
     */
    public static String getFilePrefix(Context context) {
        // Can be "" when the app has no channel meta-data.
        return getChannel(context);
    }

    public static String readAssetFile(Context context, String name) {
        try {
            // The inner finally closes the stream whether or not the read succeeds. Any failure,
            // including a missing asset, gives null.
            java.io.InputStream in = context.getAssets().open(name);
            try {
                return new String(HttpApiClient.readAll(in), "UTF-8");
            } finally {
                FileUtils.closeQuietly(in);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static long getLong(Context context, String key) {
        // An unset key reads as 0, which isExpired treats as long expired.
        return getPreferences(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * A time stamp is expired once the freshness window has passed, or when it lies in the future.
     */
    public static boolean isExpired(long time) {
        // Example with the 2-hour window (7,200,000 ms): a stamp 3 hours old has an age of
        // 10,800,000 and is expired, while one 1 hour old is fresh. A stamp ahead of the clock has
        // a negative age, so a clock that moves backwards cannot keep data fresh.
        long age = System.currentTimeMillis() - time;
        return age < 0 || age > freshnessMillis;
    }

    // ---------- account

    /**
     * Activates a new user at the URL; null when the call or its answer fails.
     */
    public static VpnUser getVpnUser(Context context, String url) {
        try {
            JSONObject param = new JSONObject();
            // The device is identified by its ANDROID_ID, together with the country and channel
            // worked out above.
            param.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            param.put("country", getCountryCode(context));
            param.put("channel", getChannel(context));
            // A network error, a non-JSON answer or a failure in fromJson is caught below and
            // gives null.
            return VpnUser.fromJson(new JSONObject(HttpApiClient.getInstance().postJson(url, param)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries the user's remain at the URL and applies the returned limits; false when the query
     * fails.
     */
    public static boolean isRemainValid(VpnUser user, String url) {
        if (user == null) {
            return false;
        }
        try {
            JSONObject param = new JSONObject();
            param.put("uid", user.userId);
            param.put("token", user.userToken);
            param.put("user_id", user.vpnId);
            JSONObject result = new JSONObject(HttpApiClient.getInstance().postJson(url, param));
            // getLong throws when "remain_bytes" or "remain_time" is missing or not a number, so
            // the user is left untouched and false is returned. When "enabled" is absent it counts
            // as true.
            user.setLimits(result.getLong("remain_bytes"), result.getLong("remain_time"));
            user.enabled = result.optBoolean("enabled", true);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveVpnUser(Context context, VpnUser user) {
        // Memory is updated before the write, so the current user holds even when saving fails.
        ServerStore.vpnUser = user;
        try {
            getPreferences(context).edit().putString("vpn_user", VpnUser.toJson(user).toString()).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ---------- servers

    public static void saveServerList(Context context, List<Server> servers) {
        // The in-memory list is replaced first, and the file keeps the same list for restore.
        ServerStore.servers = servers;
        FileUtils.saveList(servers, getFilePath(context, "servers.dat"));
    }

    public static void saveTestedServers(Context context, List<Server> servers) {
        // Written only to file; ServerStore keeps no tested list.
        FileUtils.saveList(servers, getFilePath(context, "tested_servers.dat"));
    }

    /**
     * The servers that answered their ping, in ServerStore and on file.
     */
    public static void saveValidServers(Context context, List<Server> servers) {
        ServerStore.pingedServers = servers;
        // restore reads this file back into pingedServers through loadServers.
        FileUtils.saveList(servers, getFilePath(context, "pinged_servers.dat"));
    }

    public static void saveServers(Context context, List<Server> servers) {
        // Same as saveValidServers.
        saveValidServers(context, servers);
    }

    /**
     * A fresh copy of the pinged servers saved last, or null when none were saved.
     */
    public static List<Server> loadServers(Context context) {
        // Each call reads the file again, so a caller such as the client thread can sort the
        // result without changing ServerStore.
        return FileUtils.loadList(getFilePath(context, "pinged_servers.dat"));
    }

    public static JSONObject getLastPingInfo(Context context) {
        try {
            String info = getPreferences(context).getString("last_ping_info", null);
            // Null when nothing was saved or the stored text is not valid JSON.
            return info == null ? null : new JSONObject(info);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void saveLastPingInfo(Context context, String host, int failed, String country) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("host", host);
            jo.put("failed", failed);
            // The country is stored under "flag", so readers of getLastPingInfo must look it up by
            // that key.
            jo.put("flag", country);
            getPreferences(context).edit().putString("last_ping_info", jo.toString()).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A copy through serialization; null when the object is null or cannot be copied.
     */
    public static Object deepCopy(Object object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream, so the byte array is complete before it is read back.
            // Reading builds new objects that share no state with the original, and a member that
            // cannot be serialized makes the copy null.
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
