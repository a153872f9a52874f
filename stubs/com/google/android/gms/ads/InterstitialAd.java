// Stand-in for Google Mobile Ads' InterstitialAd: loads are answered by StandInAdState; show() opens and closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final StandInAdState state = new StandInAdState();
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        state.setListener(listener);
    }

    public void loadAd(AdRequest request) {
        state.load();
    }

    public boolean isLoaded() {
        return state.isLoaded();
    }

    public boolean isLoading() {
        return state.isLoading();
    }

    public void show() {
        state.show();
    }
}
