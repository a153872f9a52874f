/*
 * Builds ad requests for the publisher and the standard ad APIs with default builder settings, a
 * new request on each call.
 */
package com.brinevo.eczane.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class AdRequests {
    public static PublisherAdRequest newPublisherAdRequest() {
        return new PublisherAdRequest.Builder()
                .build();

    }
    public static AdRequest newAdRequest() {
        return new AdRequest.Builder()
                .build();

    }
}
