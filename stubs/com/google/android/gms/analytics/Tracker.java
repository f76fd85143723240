// Stand-in for the Google Analytics tracker: holds its tracking id, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public String toString() {
        return "Tracker " + trackingId;
    }
}
