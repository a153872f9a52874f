// Stand-in helper, not part of Google Mobile Ads: the load and show behaviour shared by the ad stand-ins.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Each load posts one answer on the main looper: onAdFailedToLoad(3) (no fill), or onAdLoaded when
 * AdRequest.testFill was true at load time. The listener set at answer time is the one told.
 */
public final class StandInAdState {
    private static final int ERROR_NO_FILL = 3;

    private AdListener listener;
    private int pendingLoads;
    private boolean loaded;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return pendingLoads > 0;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        final boolean fill = AdRequest.testFill;
        pendingLoads++;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pendingLoads--;
                loaded = fill;
                AdListener current = listener;
                if (current == null) {
                    return;
                }
                if (fill) {
                    current.onAdLoaded();
                } else {
                    current.onAdFailedToLoad(ERROR_NO_FILL);
                }
            }
        });
    }

    /** For interstitials: a loaded ad opens and closes at once and is then no longer loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdListener current = listener;
        if (current != null) {
            current.onAdOpened();
            current.onAdClosed();
        }
    }
}
