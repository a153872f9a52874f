// Stand-in for Google Analytics' GoogleAnalytics: hands out Tracker stand-ins that record hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The xml configuration resource is ignored. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
