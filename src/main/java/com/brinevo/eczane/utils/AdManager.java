/*
 * Keeps app-wide pools of banner ads in static lists, one for the pharmacy list and one for the
 * map, plus a single interstitial ad. The first load call for a pool fills it with a fixed number
 * of configured views and starts each request, and later calls only reload entries that were shown
 * or failed to load. Ad callbacks set the flags on each AdItem, and the list callbacks also send a
 * local NOTIFY_ADAPTER broadcast so a listening adapter can redraw. All state is static, so every
 * caller shares the same pools.
 */
package com.brinevo.eczane.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;
import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;
import com.brinevo.eczane.custom.ImcAdView;
import com.brinevo.eczane.entities.AdItem;

import java.util.ArrayList;

public class AdManager {

    public static ArrayList<AdItem> listAds = new ArrayList<>();

    public static ArrayList<AdItem> mapAds = new ArrayList<>();

    public static InterstitialAd interstitialAd;

    public static void loadListAds(){
        // The size of the list decides between creating the pool and refreshing it.
        if (listAds.size() > 0){
            refreshListAds();
        } else {
            GoogleAnalyticsApplication application = GoogleAnalyticsApplication.getInstance();
            // Five list banners are created once, and each is added before its load finishes, so
            // items can sit in the list with isLoaded still false.
            for (int i = 0; i < 5; i++) {

                final AdItem adItem = new AdItem(new ImcAdView(application));
                adItem.imcAdView.configure(R.string.pharmacylist_banner_dfp_unit_id, R.string.pharmacylist_banner_ad_unit_id, false, new ImcAdView.AdStateListener() {
                    @Override
                    public void onAdLoaded() {
                        adItem.isDisplayed = false;
                        adItem.isLoaded = true;
                        // The broadcast goes out on both success and failure, so a listener learns
                        // of either outcome.
                        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).sendBroadcast(new Intent("NOTIFY_ADAPTER"));
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adItem.isDisplayed = false;
                        adItem.isLoaded = false;
                        LocalBroadcastManager.getInstance(GoogleAnalyticsApplication.getInstance()).sendBroadcast(new Intent("NOTIFY_ADAPTER"));
                    }
                });
                adItem.imcAdView.loadAd();
                listAds.add(adItem);
            }
        }
    }

    public static void loadMapAds(){
        if (mapAds.size() > 0){
            refreshMapAds();
        } else {
            for (int i = 0; i < 2; i++) {
                final AdItem adItem = new AdItem(new ImcAdView(GoogleAnalyticsApplication.getInstance()));
                // Map items are marked as loading before the request, so refreshMapAds leaves them
                // alone until a callback clears the flag.
                adItem.isLoading = true;
                adItem.imcAdView.configure(R.string.maps_banner_dfp_unit_id, R.string.maps_banner_ad_unit_id, true, new ImcAdView.AdStateListener() {
                    @Override
                    public void onAdLoaded() {
                        adItem.isLoading = false;
                        adItem.isDisplayed = false;
                        adItem.isLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adItem.isLoading = false;
                        adItem.isDisplayed = false;
                        adItem.isLoaded = false;
                    }
                });
                adItem.imcAdView.loadAd();
                mapAds.add(adItem);
            }
        }
    }

    public static void refreshListAds(){
        for (AdItem item: listAds) {
            // An item is reloaded when it was already shown or holds no loaded ad; an item with
            // isDisplayed false and isLoaded true is kept as it is.
            if (item.isDisplayed || !item.isLoaded){
                item.isDisplayed = false;
                item.isLoaded = false;

                item.imcAdView.loadAd();
            }
        }
    }

    public static void refreshMapAds(){
        for (AdItem item: mapAds) {
            // Items still loading are skipped, so a request in flight is not started a second
            // time.
            if (!item.isLoading && (item.isDisplayed || !item.isLoaded)){
                item.isDisplayed = false;
                item.isLoaded = false;
                item.isLoading = true;

                item.imcAdView.loadAd();
            }
        }
    }

    public static InterstitialAd getInterstitialAd() {
        // The ad is created on the first call only; a load starts only when none is running and
        // none is ready, so the returned ad may not be loaded yet and the caller has to check
        // isLoaded before showing it.
        if (interstitialAd == null){
            interstitialAd = new InterstitialAd(GoogleAnalyticsApplication.getInstance());
            interstitialAd.setAdUnitId(GoogleAnalyticsApplication.getInstance().getString(R.string.intersitial_ad_unit_id));
        }
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()){
            interstitialAd.loadAd(AdRequests.newAdRequest());
        }
        return interstitialAd;
    }
}
