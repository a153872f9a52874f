/*
 * Pairs an ImcAdView with loading, loaded and displayed flags, all initially false.
 */
package com.brinevo.eczane.entities;

import com.brinevo.eczane.custom.ImcAdView;

public class AdItem {
    public ImcAdView imcAdView;
    public boolean isLoading, isLoaded, isDisplayed;

    public AdItem() {}

    public AdItem(ImcAdView imcAdView) {
        this.imcAdView = imcAdView;
    }
}
