package com.brinevo.eczane.f;

import android.content.Context;
import android.location.Location;

// Global app state values
public class AppState {

    //region Properties

    public static boolean interstitialShown = false;

    public static Location lastLocation;

    //endregion

    //region Methods

    public static int dpToPx(float dp, Context context){
        // densityDpi/160 is the scale; e.g. 10dp at 480 dpi gives 30 px, truncated.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    //endregion
}
