/*
 * Tracks whether any activity of the app is on screen and tells registered listeners when the app
 * moves to the foreground or to the background. The singleton registers itself for activity
 * lifecycle callbacks when it is first requested. A resume switches to foreground at once, while a
 * pause only schedules the switch to background after 500 ms. A resume within that window cancels
 * it, so moving from one activity to the next does not report a round trip.
 */
package com.brinevo.eczane.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.brinevo.eczane.GoogleAnalyticsApplication;

import java.util.ArrayList;
import java.util.List;

public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    private static ForegroundMonitor instance;
    private final List<ForegroundListener> listeners = new ArrayList<>();
    /**
     * Starts as true so the first resume reports foreground.
     */
    private boolean isBackground = true;
    private Runnable pendingPause;
    /**
     * new Handler() binds to the looper of the thread that creates the singleton, so getInstance
     * has to be called first on a thread with a looper, normally the main thread.
     */
    private final Handler handler = new Handler();

    private ForegroundMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public static ForegroundMonitor getInstance() {
        if (null == instance) {
            instance = new ForegroundMonitor(GoogleAnalyticsApplication.getInstance());
        }

        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedBundleInstance) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (pendingPause != null) {
            handler.removeCallbacks(pendingPause);
            pendingPause = null;
        }

        if (isBackground) {
            isBackground = false;

            notifyForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Example: activity A pauses at 0 ms and activity B resumes at 100 ms; the resume removes
        // the pending task, so the listeners see no change.
        if (!isBackground && (pendingPause == null)) {
            pendingPause = new Runnable() {
                @Override
                public void run() {
                    isBackground = true;
                    pendingPause = null;
                    notifyBackground();
                }
            };

            handler.postDelayed(pendingPause, 500);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void notifyForeground() {
        // A listener that throws is ignored so the remaining listeners still get the call.
        for (ForegroundListener listener : listeners) {
            try {
                listener.onForeground();
            } catch (Exception exc) {
            }
        }
    }

    private void notifyBackground() {
        for (ForegroundListener listener : listeners) {
            try {
                listener.onBackground();
            } catch (Exception exc) {
            }
        }
    }


    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
