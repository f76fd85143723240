/*
 * Refreshes the remote settings and server list on a background thread and logs the outcome with
 * its duration. start() runs the thread only when the live config is missing, came from the disk
 * cache, or is over two minutes old. Before that, it seeds StatAnalytics from the cached file if
 * the current config lookup returns null. run() merges per-country, per-language and per-channel
 * overrides into the default settings, then saves and publishes them. It then refreshes the server
 * list once its two-hour timestamp lapses.
 */
package com.velvovia.vpn.api;

import android.content.Context;
import android.text.TextUtils;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.purchase.AppUtils;
import co.mellevel.lib.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import co.mellevel.lib.net.HttpApiClient;
import co.mellevel.lib.stat.StatAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfigUpdater extends Thread {
    private Context context;

    public OnlineConfigUpdater(Context c) {
        context = c;
    }

    @Override
    public synchronized void start() {
        if (isConfigStale()) {
            // Publishing the cached copy first gives readers a config during the fetch, and its
            // cache marker keeps later staleness checks true until a fetch succeeds.
            if (StatAnalytics.getJson(null) == null) {
                StatAnalytics.setOnlineConfig(getCachedConfig());
            }
            super.start();
        }
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        boolean success = fetchOnlineConfig();
        String event = success ? "stat_4_5_0_online_config_success" : "stat_4_5_0_online_config_error";
        Map<String, String> params = new HashMap<>();
        params.put("country", AppUtils.getCountry(context));
        // The logged value is the elapsed fetch time in milliseconds, narrowed to int.
        StatAnalytics.logEventValue(context, event, params, (int) (System.currentTimeMillis() - startTime));
    }

    private boolean isConfigStale() {
        long updateTime = AppContext.getPreferences().getLong("online_json_update_time", 0L);
        JSONObject config = StatAnalytics.getJson(null);
        // A missing timestamp reads as 0, so the first check is stale; a config fetched 90 s ago
        // is kept, while one fetched 150 s ago is refetched.
        return config == null || config.has("_load_from_cache") || System.currentTimeMillis() - updateTime > 2 * 60000;
    }

    private boolean isServersStale() {
        long updateTime = AppContext.getPreferences().getLong("online_servers_update_time", 0L);
        // Stale after 2 hours (2 × 3600000 ms).
        return System.currentTimeMillis() - updateTime > 2 * 3600000L;
    }

    private boolean fetchOnlineConfig() {
        boolean succ = false;
        try {
            StatAnalytics.logEventKeyValue(context,
                    "stat_4_5_0_online_config", "action", "get");
            // The server list is only tried after settings succeed, and its own result does not
            // change the returned value.
            if (fetchSettings()) {
                if (isServersStale()) {
                    fetchServerList();
                }
                succ = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return succ;
    }

    private boolean fetchSettings() {
        boolean succ = false;
        try {
            String firebaseUrl = AppUtils.getMetaData(context, "firebase_url");
            String uri = firebaseUrl + "/settings.json";
            String json = HttpApiClient.getInstance().get(uri, null);
            // An empty body or the literal text null counts as no data and returns false without
            // touching the saved or published config.
            if (!TextUtils.isEmpty(json) && !"null".equalsIgnoreCase(json)) {
                JSONObject settings = new JSONObject(json);
                // Overrides are applied in order country, language, channel, so a later bag wins
                // on a shared key.
                JSONObject resultObj = settings.getJSONObject("default");
                mergeSettings(settings, resultObj, "settings_by_country", AppUtils.getCountry(context));
                mergeSettings(settings, resultObj, "settings_by_lang", Locale.getDefault().toString());
                mergeSettings(settings, resultObj, "settings_by_channel", AppUtils.getMetaData(context, "UMENG_CHANNEL"));
                saveOnlineConfig(resultObj);
                // The published object lacks the cache marker, so staleness now depends only on
                // the timestamp written next.
                StatAnalytics.setOnlineConfig(resultObj);
                AppContext.getPreferences().edit().putLong("online_json_update_time", System.currentTimeMillis()).apply();
                StatAnalytics.logEventKeyValue(context, "stat_4_5_0_online_config", "action", "got");
                succ = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return succ;
    }

    // Copies every entry of settings[bag][key] (both lower-cased) into result, overriding existing values.
    private void mergeSettings(JSONObject settings, JSONObject result, String bag, String key) throws JSONException {
        // Missing bags or keys leave result unchanged; e.g. a default locale of en_US looks up
        // en_us, and {"a":2} stored under it replaces a default a=1.
        JSONObject bagJson = settings.optJSONObject(bag.toLowerCase(Locale.US));
        JSONObject overrides = bagJson == null ? null : bagJson.optJSONObject(key.toLowerCase(Locale.US));
        if (overrides != null) {
            for (int i = 0; i < overrides.length(); ++i) {
                String name = overrides.names().getString(i);
                result.put(name, overrides.get(name));
            }
        }
    }

    private boolean fetchServerList() {
        boolean succ = false;
        try {
            String firebaseUrl = AppUtils.getMetaData(context, "firebase_url");
            String uri = firebaseUrl + "/server_list_opt.json";
            String json = HttpApiClient.getInstance().get(uri, null);
            // An empty JSON object is rejected as well, so a blank list never replaces the file on
            // disk.
            if (!TextUtils.isEmpty(json) && !"null".equalsIgnoreCase(json) && new JSONObject(json).length() != 0) {
                String filePath = context.getFilesDir().getAbsolutePath() + "/onlinejson/server_list_opt.json";
                File file = new File(filePath);
                // The onlinejson directory may not exist on the first write, so it is created
                // first.
                file.getParentFile().mkdirs();
                FileUtils.writeFile(filePath, json, "UTF-8");
                // The timestamp is written only after the file write returns, so a throwing write
                // leaves the list stale and it is tried again on the next run.
                AppContext.getPreferences().edit().
                        putLong("online_servers_update_time", System.currentTimeMillis()).
                        apply();
                succ = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return succ;
    }

    public static JSONObject getCachedConfig() {
        // Returns null when the file is missing or unreadable.
        return readCachedJson("online_config.json");
    }

    private static void saveOnlineConfig(JSONObject online) {
        try {
            String filePath = AppContext.getFilePath("online_config.json");
            FileUtils.writeFile(filePath, online.toString(), "UTF-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static JSONObject readCachedJson(String file) {
        String cachePath = AppContext.getFilePath(file);
        File cacheFile = new File(cachePath);
        if (cacheFile.exists()) {
            try {
                String text = FileUtils.readFile(cachePath, "UTF-8");
                JSONObject result = new JSONObject(text);
                // Marks the config as loaded from disk so it is refreshed online later.
                result.put("_load_from_cache", true);
                return result;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
