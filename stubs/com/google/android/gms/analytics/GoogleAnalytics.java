// Stand-in for Google Analytics: hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Only logs the id, and the tracker it returns sends no hits.
     */
    public Tracker newTracker(String trackingId) {
        Log.i("GoogleAnalytics", "tracker " + trackingId);
        return new Tracker(trackingId);
    }
}
