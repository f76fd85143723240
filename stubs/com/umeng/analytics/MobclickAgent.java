// Stand-in for the Umeng analytics SDK: logs events, sends nothing, has no online parameters.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /** The online parameters live on Umeng's service, which is not here: every key is unset. */
    public static String getConfigParams(Context context, String key) {
        return "";
    }

    public static void updateOnlineConfig(Context context) {
        // Fetches nothing, so getConfigParams never changes; the Umeng SDK downloads the online
        // parameters here.
        Log.i(TAG, "online config: no service");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
        Log.i(TAG, "event " + eventId + " " + params + " value " + value);
    }
}
