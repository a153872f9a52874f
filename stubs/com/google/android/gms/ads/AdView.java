// Stand-in for Google Mobile Ads' AdView: an empty banner view whose loads are answered by StandInAdState.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final StandInAdState state = new StandInAdState();
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        state.setListener(listener);
    }

    public void loadAd(AdRequest request) {
        state.load();
    }

    /** A destroyed banner tells no listener of a load still under way. */
    public void destroy() {
        state.setListener(null);
    }
}
