/*
 * Robolectric tests for the banner view, the interstitial, AdManager's list and map ad pools, and
 * the analytics they send. AdRequest.testFill decides whether ad requests fill, and idle runs the
 * main looper so pending ad results are delivered. Toggling testFill between a load call and idle
 * therefore changes the outcome. Ad and analytics state is static and shared, so tearDown resets
 * all of it after each test.
 */
package com.brinevo.eczane;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brinevo.eczane.custom.ImcAdView;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banners, the interstitial, AdManager's pools and the analytics they and the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {

    @After
    public void tearDown() {
        // Static fields survive between tests; without this reset, results would depend on test
        // order.
        AdRequest.testFill = false;
        AdManager.listAds.clear();
        AdManager.mapAds.clear();
        AdManager.interstitialAd = null;
        AppState.interstitialShown = false;
        Tracker.sentHits.clear();
        FirebaseAnalytics.loggedEvents.clear();
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is where these tests expect ad results
        // to arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long hits(String category) {
        // Counts tracked hits whose category equals the given event string.
        return Tracker.sentHits.stream().filter(h -> category.equals(h.get("category"))).count();
    }

    @Test
    public void cityScreenShowsTheFilledBannerAndInterstitialAndTracksThem() throws Exception {
        TestSupport.startServer();
        // Fill is on before the activity starts, so the city banner and the interstitial both
        // fill.
        AdRequest.testFill = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.adViewContainer);
        TestSupport.waitFor(() -> container.getVisibility() == View.VISIBLE);

        // The banner is the container's first child and must hold a PublisherAdView.
        ImcAdView banner = (ImcAdView) container.getChildAt(0);
        assertTrue(banner.getChildAt(0) instanceof PublisherAdView);
        assertTrue(AppState.interstitialShown);
        assertTrue(Tracker.sentHits.stream().anyMatch(h -> "CityList".equals(h.get("screenName"))));
        // Each banner and interstitial event must be tracked exactly once, and the interstitial
        // show must also be logged to Firebase.
        assertEquals(1, hits(activity.getString(R.string.DFPBannerDidReceive)));
        assertEquals(1, hits(activity.getString(R.string.DFPInterstitialDidReceive)));
        assertEquals(1, hits(activity.getString(R.string.DFPInterstitialDidShow)));
        assertTrue(FirebaseAnalytics.loggedEvents.stream().anyMatch(e -> "view_item".equals(e.name)
                && activity.getString(R.string.DFPInterstitialDidShow).equals(e.params.getString("value"))));

        // A banner reloaded when the search loses focus and left unfilled hides the container.
        TestSupport.waitFor(() -> ((ListView) activity.findViewById(R.id.listViewCityList)).getAdapter() != null);
        AdRequest.testFill = false;
        activity.onFocusChange(null, false);
        idle();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void bannerFallsBackToAdMobAndFailsOnlyWhenBothFail() {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> told = new ArrayList<>();
        ImcAdView view = new ImcAdView(app);
        view.configure(R.string.city_banner_dfp_unit_id, R.string.city_banner_ad_unit_id, true, new ImcAdView.AdStateListener() {
            @Override
            public void onAdLoaded() {
                told.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                told.add(errorCode);
            }
        });

        // Fill is off when loadAd is called and on before the looper runs. The view must end with
        // a single AdMob AdView, one loaded notice and no DFP receive hit.
        view.loadAd();
        AdRequest.testFill = true;
        idle();
        assertEquals(Arrays.asList("loaded"), told);
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof AdView);
        assertEquals(0, hits(app.getString(R.string.DFPBannerDidReceive)));

        AdRequest.testFill = false;
        // With fill off throughout, the listener gets exactly one failure with code 3 and the view
        // is emptied.
        view.loadAd();
        idle();
        assertEquals(Arrays.asList("loaded", 3), told);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void adManagerRefreshesOnlyShownOrEmptyBannersAndNothingStillLoading() {
        // A one-element array lets the anonymous receiver count.
        int[] notices = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices[0]++;
            }
        }, new IntentFilter("NOTIFY_ADAPTER"));
        AdRequest.testFill = true;
        AdManager.loadListAds();
        idle();
        // The first filled load sends five broadcasts, matching the five entries the pool ends up
        // with.
        assertEquals(5, notices[0]);
        // Marking the first ad displayed makes it the only one refreshed. The unfilled reload
        // sends one more notice, unloads only that ad and leaves the other four loaded.
        AdManager.listAds.get(0).isDisplayed = true;
        AdRequest.testFill = false;
        AdManager.loadListAds();
        idle();
        assertEquals(6, notices[0]);
        assertEquals("[false, true, true, true, true]", AdManager.listAds.stream().map(item -> item.isLoaded).collect(Collectors.toList()).toString());

        AdRequest.testFill = true;
        Tracker.sentHits.clear();
        // Two calls add two map ads, both filled and each tracked once; the second ends loaded and
        // no longer loading.
        AdManager.loadMapAds();
        AdManager.loadMapAds();
        idle();
        assertEquals(2, AdManager.mapAds.size());
        assertEquals(2, hits(RuntimeEnvironment.getApplication().getString(R.string.DFPBannerDidReceive)));
        assertTrue(AdManager.mapAds.get(1).isLoaded && !AdManager.mapAds.get(1).isLoading);
    }

    @Test
    public void interstitialLoadsOnlyWhenNeitherLoadingNorLoaded() {
        InterstitialAd ad = AdManager.getInterstitialAd();
        AdRequest.testFill = true;
        // This call comes while the first load is still pending, so nothing new starts. That first
        // load ran without fill, so after idle the ad is still not loaded.
        AdManager.getInterstitialAd();
        idle();
        assertFalse(ad.isLoaded());
        // The same instance comes back, and since it is now neither loading nor loaded, a new
        // filled load succeeds.
        assertEquals(ad, AdManager.getInterstitialAd());
        idle();
        assertTrue(ad.isLoaded());
        AdRequest.testFill = false;
        // Once the ad is loaded no reload happens, so turning fill off leaves it loaded.
        AdManager.getInterstitialAd();
        idle();
        assertTrue(ad.isLoaded());
    }
}
