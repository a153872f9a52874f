/*
 * Sends screen views and events through the application's analytics tracker, and does nothing when
 * the application instance or its tracker is not available.
 */
package com.brinevo.eczane.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brinevo.eczane.GoogleAnalyticsApplication;

public class AnalyticsTracker {
    public static void trackScreen(String screenName) {
        GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
        if (application != null) {
            Tracker t = application.getTracker();

            if (t != null) {
                // The screen name is set on the tracker itself, so it also applies to later hits
                // sent through the same tracker until it is changed.
                t.setScreenName(screenName);
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    public static void trackEvent(String category, String action, String label, long value) {
        GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
        if (application != null) {
            Tracker t = application.getTracker();
            if (t != null) {
                // The label may be null, as LoggingReporter passes it for its launch events.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label).setValue(value).build());
            }
        }
    }
}
