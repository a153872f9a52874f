// Stand-in for Google Mobile Ads' PublisherInterstitialAd (DFP): like the InterstitialAd stand-in, with PublisherAdRequest.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.StandInAdState;

public class PublisherInterstitialAd {
    private final StandInAdState state = new StandInAdState();
    private String adUnitId;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        state.setListener(listener);
    }

    public void loadAd(PublisherAdRequest request) {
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
