// Stand-in for the Flurry analytics SDK: logs events, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** The SDK's own log switch; this stand-in always logs its events. */
    public static void a(boolean logEnabled) {
    }

    /** Starts a session with the API key. */
    public static void a(Context context, String apiKey) {
        Log.i(TAG, "session started, key " + apiKey);
    }

    public static void logEvent(String eventId) {
        // Logged only; the Flurry SDK uploads events to its servers.
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }
}
