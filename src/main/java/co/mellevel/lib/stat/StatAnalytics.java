/*
 * Sends app analytics events to Umeng, Flurry and Firebase, and looks up configuration values and
 * JSON objects from several sources. State is shared through static fields: init stores the
 * context and the Firebase instance that later calls use, so it must run first, and
 * setOnlineConfig supplies a JSON object that is checked before Umeng's online parameters.
 * loadJson tries that online JSON, then Umeng's parameters, then a cached file under the app's
 * files directory, then an asset. Every event method sends to Umeng, and to Flurry only once
 * startFlurry has set a non-empty key; all but logEvent also send to Firebase under a shortened
 * name.
 */
package co.mellevel.lib.stat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatAnalytics {

    /**
     * Set by setOnlineConfig; while non-null it is consulted before Umeng in getConfigParam and
     * loadJson.
     */
    private static JSONObject onlineConfig;
    /**
     * Stored by init and used for Umeng lookups, the cached-file path and asset reads.
     */
    private static Context context;

    /**
     * Flurry sends are skipped while this is null or empty, that is, until startFlurry runs.
     */
    private static String flurryApiKey;
    private static FirebaseAnalytics firebaseAnalytics;

    public static void init(Context context) {
        StatAnalytics.context = context;
        // firebaseAnalytics stays null until this runs, so event methods that reach Firebase need
        // init first.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Returns the online JSON value when the key exists there, otherwise Umeng's parameter; a
     * Throwable from Umeng is printed and "" is returned. Example: with onlineConfig {"a":1}, key
     * "a" gives "1", since optString converts the number.
     */
    public static String getConfigParam(String key) {
        String value = "";
        if (onlineConfig != null && onlineConfig.has(key)) {
            value = onlineConfig.optString(key, "");
        } else {
            try {
                value = MobclickAgent.getConfigParams(context, key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static void refreshOnlineConfig() {
        if (context != null) {
            MobclickAgent.updateOnlineConfig(context);
        }
    }

    public static void setOnlineConfig(JSONObject onlineConfig) {
        StatAnalytics.onlineConfig = onlineConfig;
    }

    /**
     * A null key returns the online JSON itself and ignores assetIfNull; otherwise each source is
     * tried in turn until one yields an object.
     */
    public static JSONObject loadJson(String key, boolean assetIfNull) {
        JSONObject jsonObject = null;
        if (key == null) {
            jsonObject = onlineConfig;
        } else {
            // jsonObject is still null here, so the online lookup is always tried first.
            if (jsonObject == null) {
                jsonObject = readOnlineConfigJson(key);
            }

            if (jsonObject == null) {
                jsonObject = readUmengConfigJson(key);
            }

            // 加载上次更新过的 默认配置文件
            if (jsonObject == null) {
                jsonObject = readCachedFileJson(key);
            }

            // 从 assets 加载默认配置
            if (jsonObject == null && assetIfNull) {
                // The asset is read only when assetIfNull is set, as getJson does.
                jsonObject = readAssetJson(key);
            }
        }

        return jsonObject;
    }

    public static JSONObject getJson(String key) {
        return loadJson(key, true);
    }

    private static JSONObject readOnlineConfigJson(String key) {
        JSONObject jsonObject = null;
        if (onlineConfig != null) {
            // rootKey is the text before the first dot, e.g. "ads.banner" gives "ads". An exact
            // key wins; otherwise the whole object under the root key is returned, not the nested
            // part. If the exact key holds a non-object, optJSONObject gives null and the root key
            // is not tried.
            String rootKey = key.split("\\.")[0];
            if (onlineConfig.has(key)) {
                jsonObject = onlineConfig.optJSONObject(key);
            } else if (onlineConfig.has(rootKey)) {
                jsonObject = onlineConfig.optJSONObject(rootKey);
            }
        }

        return jsonObject;
    }

    private static JSONObject readUmengConfigJson(String key) {
        JSONObject jsonObject = null;
        try {
            // An empty Umeng value gives null; text that fails to parse as JSON is printed and
            // also gives null.
            String value = MobclickAgent.getConfigParams(context, key);
            if (!TextUtils.isEmpty(value)) {
                jsonObject = new JSONObject(value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static JSONObject readCachedFileJson(String fileName) {
        JSONObject jsonObject;
        try {
            // Any failure, such as a missing file or bad JSON, yields null so loadJson falls
            // through to the asset.
            String path = context.getFilesDir().getAbsolutePath() + "/onlinejson/" + fileName;
            jsonObject = new JSONObject(readFileText(path, "UTF-8"));
        } catch (Throwable e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static JSONObject readAssetJson(String fileName) {
        JSONObject jsonObject;
        try {
            // readStream closes the asset stream once it has read it.
            jsonObject = new JSONObject(readStream(context.getAssets().open(fileName)));
        } catch (Throwable e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static void startFlurry(String apiKey) {
        // A non-empty key here enables sendFlurryEvent and sendFlurryEventMap.
        flurryApiKey = apiKey;
        FlurryAgent.a(false);
        FlurryAgent.a(context, apiKey);
    }

    public static void newGoogleTracker(String trackerCode) {
        GoogleAnalytics.getInstance(context).newTracker(trackerCode);
    }

    public static void onResume(Activity activity) {
        // Only Umeng is told of resume and pause; onStart and onStop do nothing.
        MobclickAgent.onResume(activity);
    }

    public static void onStart(Activity activity) {

    }

    public static void onStop(Activity activity) {

    }

    public static void onPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    //-----------记录事件把数据统计功能 start

    /**
     * 统计事件
     *
     * @param id 事件id
     */
    public static void logEvent(Context context, String id) {
        MobclickAgent.onEvent(context, id);
        // This passes the text "null", not a null reference, so Flurry logs it under "param" as a
        // non-empty value. No Firebase event is sent here.
        sendFlurryEvent(id, "null");
    }

    /**
     * 统计带参数的事件
     *
     * @param id          事件id
     * @param paramValues 参数值
     */
    public static void logEventParam(Context context, String id, String paramValues) {
        MobclickAgent.onEvent(context, id, paramValues);
        sendFlurryEvent(id, paramValues);
        sendFirebaseEvent(id, paramValues);
    }

    /**
     * 统计带单个键值参数的事件
     *
     * @param id         事件id
     * @param paramKey   参数名
     * @param paramValue 参数值
     */
    public static void logEventKeyValue(Context context, String id, String paramKey, String paramValue) {
        Map<String, String> params = new HashMap<>();
        params.put(paramKey, paramValue);
        logEventMap(context, id, params);
    }

    /**
     * 统计带多个参数的事件
     */
    public static void logEventMap(Context context, String id, Map<String, String> params) {
        MobclickAgent.onEvent(context, id, params);
        sendFlurryEventMap(id, params);
        sendFirebaseEventMap(id, params);
        // recordEventValue has an empty body, so the zero value has no effect.
        recordEventValue(id, 0, params);
    }

    /**
     * 统计带参数和数值的事件, 数值以 "value" 加入参数
     *
     * @param id    事件id
     * @param params 参数
     * @param value  数值
     */
    public static void logEventValue(Context context, String id, Map<String, String> params, int value) {
        MobclickAgent.onEventValue(context, id, params, value);
        // Umeng receives the map before this entry is added and gets the number separately; Flurry
        // and Firebase then see it as a "value" string parameter. The entry stays in the caller's
        // map, so the map must accept put.
        params.put("value", String.valueOf(value));
        sendFlurryEventMap(id, params);
        sendFirebaseEventMap(id, params);
        recordEventValue(id, value, params);
    }


    private static void sendFlurryEvent(String id, String paramValues) {
        if (!TextUtils.isEmpty(flurryApiKey)) {
            // An empty string logs with no parameters; otherwise the whole string goes under the
            // key "param".
            if (TextUtils.isEmpty(paramValues)) {
                FlurryAgent.logEvent(id);
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("param", paramValues);
                FlurryAgent.logEvent(id, params);
            }
        }
    }

    private static void sendFlurryEventMap(String id, Map<String, String> params) {
        if (!TextUtils.isEmpty(flurryApiKey)) {
            FlurryAgent.logEvent(id, params);
        }
    }

    /**
     * Ids split on "_" into at least five parts, the first being "stat" in any case, are cut to
     * the parts from the fifth on. Example: "stat_a_b_c_click_ok" becomes "click_ok", while
     * "stat_a_b_c" (four parts) is returned unchanged.
     */
    private static String toEventName(String id) {
        String[] ids = id.split("_");
        if (ids.length >= 5 && ids[0].equalsIgnoreCase("stat")) {
            String shortName = null;
            for (int i = 4; i < ids.length; i++) {
                if (shortName == null) {
                    shortName = "";
                } else {
                    shortName += "_";
                }
                shortName += ids[i];
            }

            if (shortName != null) {
                id = shortName;
            }
        }
        return id;
    }

    private static void sendFirebaseEvent(String id, String paramValues) {
        Bundle bundle = new Bundle();

        // The whole string goes under "params", unlike Flurry's "param".
        bundle.putString("params", paramValues);

        firebaseAnalytics.logEvent(toEventName(id), bundle);
    }

    private static void sendFirebaseEventMap(String id, Map<String, String> params) {
        Bundle bundle = new Bundle();

        for (String key : params.keySet()) {
            // Each map entry becomes a string extra, keeping its key.
            bundle.putString(key, params.get(key));
        }
        firebaseAnalytics.logEvent(toEventName(id), bundle);
    }

    // 不做任何记录
    private static void recordEventValue(String id, int value, Map<String, String> params) {
    }

    /**
     * 读取输入流对数据
     */
    private static String readStream(InputStream inStream) throws IOException {
        // Decodes as UTF-8 in 8 KB chunks; the loop ends when read returns -1 at end of stream,
        // and the reader is closed even if reading fails.
        InputStreamReader inputStreamReader = new InputStreamReader(inStream, "UTF-8");
        StringBuilder strBuilder = new StringBuilder();
        try {
            char[] temp = new char[8 * 1024];
            int count;
            while ((count = inputStreamReader.read(temp, 0, temp.length)) > 0) {
                strBuilder.append(temp, 0, count);
            }
        } finally {
            inputStreamReader.close();
        }
        return strBuilder.toString();
    }

    /**
     * 按指定编码读取文本文件, 未指定时用默认编码
     */
    private static String readFileText(String path, String charsetName) throws IOException {
        // A null or empty charset name falls back to the platform default charset.
        return (charsetName != null && charsetName.length() > 0) ? new String(readFileBytes(path), charsetName) : new String(readFileBytes(path), Charset.defaultCharset().toString());
    }

    private static byte[] readFileBytes(String path) throws IOException {
        FileInputStream fis = null;
        FileChannel fc = null;
        byte[] streamData;
        try {
            File file = new File(path);
            fis = new FileInputStream(file);
            fc = fis.getChannel();
            // Maps the whole file read-only and copies it into a byte array sized from the
            // channel's length.
            MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            streamData = new byte[(int) fc.size()];
            byteBuffer.get(streamData);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return streamData;
    }
}
