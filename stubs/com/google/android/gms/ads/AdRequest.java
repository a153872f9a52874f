// Stand-in for Google Mobile Ads' AdRequest: an empty request. Also holds the stand-ins' fill switch.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * Read when loadAd is called. False (the default): every load answers no fill (error code 3).
     * True: every load succeeds. Only a test sets this.
     */
    public static boolean testFill = false;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
