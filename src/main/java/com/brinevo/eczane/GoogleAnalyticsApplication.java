/*
 * Sets up process-wide services when the app process starts and gives the rest of the code a
 * static route to the application object. onCreate stores the instance, starts Crashlytics through
 * Fabric, and registers a listener with ForegroundMonitor. Coming to the foreground drops a stale
 * cached location from AppState and runs a LoggingReporter. Going to the background resets the
 * interstitial flag and sends a local broadcast. getTracker builds one analytics tracker on first
 * use.
 */
package com.brinevo.eczane;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.ForegroundMonitor;
import com.brinevo.eczane.utils.LoggingReporter;

import io.fabric.sdk.android.Fabric;

public class GoogleAnalyticsApplication extends Application {

    /**
     * Null until the first getTracker call creates it from the global_tracker XML configuration.
     */
    private Tracker tracker;
    private ForegroundMonitor foregroundMonitor;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // The method is synchronized, so the null check and the creation act as one step and
        // concurrent callers share one tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }


    /**
     * Assigned in onCreate, so getInstance and getAppContext return null if called before the
     * application has been created.
     */
    private static GoogleAnalyticsApplication instance = null;

    public static GoogleAnalyticsApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the listener is registered, so getInstance() inside onForeground returns this
        // object.
        instance = this;
        Fabric.with(this, new Crashlytics());

        foregroundMonitor = ForegroundMonitor.getInstance();
        foregroundMonitor.addListener(new ForegroundMonitor.ForegroundListener() {

            @Override
            public void onForeground() {
                // drop a cached location older than three minutes
                if (AppState.lastLocation != null) {
                    long timePassed = System.currentTimeMillis() - AppState.lastLocation.getTime();
                    // The check is >=, so a location exactly 180000 ms old is cleared, while one
                    // 179999 ms old is kept.
                    if (timePassed >= 3 * 60 * 1000) {
                        AppState.lastLocation = null;
                    }
                }

                final LoggingReporter reporter = new LoggingReporter(getInstance());
                reporter.reportAll();

            }

            @Override
            public void onBackground() {
                AppState.interstitialShown = false;
                // Only receivers registered with LocalBroadcastManager in this process for this
                // exact action string get the notice.
                LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.this).sendBroadcast(new Intent("BACKGROUNG_NOTIFY"));
            }
        });
    }


}
