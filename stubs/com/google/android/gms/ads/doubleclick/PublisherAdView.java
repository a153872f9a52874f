// Stand-in for Google Mobile Ads' PublisherAdView (DFP banner): an empty view whose loads are answered by StandInAdState.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.StandInAdState;

public class PublisherAdView extends FrameLayout {
    private final StandInAdState state = new StandInAdState();
    private String adUnitId;
    private AdSize[] adSizes;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener listener) {
        state.setListener(listener);
    }

    public void loadAd(PublisherAdRequest request) {
        state.load();
    }

    /** A destroyed banner tells no listener of a load still under way. */
    public void destroy() {
        state.setListener(null);
    }
}
