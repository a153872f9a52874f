/*
 * Drives MapActivity under Robolectric, mostly through the intents that the pharmacy and region
 * lists start, and checks markers, marker icons, camera target and bounds, the pager, the bottom
 * sheet, ads, reloading after time in the background and the result handed back. A few tests call
 * MapCameraHelper and RegionListResultItem directly. The main looper is idled or advanced by hand,
 * so delayed work runs only when a test calls idle or idleFor. reset runs before and after every
 * test, so the static AppState and AdManager fields and the ad fill flag do not carry over between
 * tests.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.Region;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.AdManager;
import com.brinevo.eczane.utils.MapCameraHelper;
import com.brinevo.eczane.utils.UiUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PharmacyApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MapActivity is instrumented so that its System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brinevo.eczane.MapActivity")
public class MapTest {

    /**
     * Static state outlives a single activity, so it is cleared on both sides of each test: a
     * leftover location, fill flag or cached ad would change marker order, ad assertions or reload
     * results in the next test.
     */
    @Before
    @After
    public void reset() {
        TestSupport.startServer();
        AppState.lastLocation = null;
        AdRequest.testFill = false;
        AdManager.mapAds.clear();
        AdManager.listAds.clear();
        AdManager.interstitialAd = null;
    }

    @Test
    public void mapFromPharmacyListShowsTheSelectionAndFollowsTaps() throws Exception {
        // Row 1 of the Ankara region list opens the map, so marker "2" at index 1 is selected and
        // the camera is centred on it at zoom 20.
        MapActivity map = open(pharmacyListMapIntent(1));
        GoogleMap gm = map.googleMap;
        ViewPager pager = (ViewPager) map.findViewById(R.id.map_viewpager);
        List<Marker> markers = gm.getMarkers();
        assertEquals(Arrays.asList("1", "2", "3", "4"), titles(markers));
        assertIcons(markers, 1);
        assertEquals(markers.get(1).getPosition(), gm.getCameraTarget());
        assertEquals(20f, gm.getCameraZoom(), 0);
        assertEquals(1, pager.getCurrentItem());
        BottomSheetBehavior sheet = BottomSheetBehavior.from(map.bottomSheet);
        // Advance the clock by one second before reading the sheet state, so work posted with a
        // delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // A marker tap is simulated by calling the map's registered click listener, and the pager,
        // camera and icons must all follow it to index 3.
        gm.getOnMarkerClickListener().onMarkerClick(markers.get(3));
        assertEquals(3, pager.getCurrentItem());
        assertEquals(markers.get(3).getPosition(), gm.getCameraTarget());
        assertIcons(markers, 3);

        // Paging moves the highlighted icon without any marker tap, so pager and markers stay in
        // step in both directions.
        pager.setCurrentItem(0);
        assertIcons(markers, 0);

        // Clicking the peek area of the current page toggles the sheet: the first click collapses
        // the expanded sheet and the second expands it again.
        page(pager).getView().findViewById(R.id.peek_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        page(pager).getView().findViewById(R.id.peek_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // Backing out of a map that was not reloaded gives RESULT_CANCELED and no result intent,
        // unlike the reload test, where back returns RESULT_OK with data.
        map.onBackPressed();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertNull(shadowOf(map).getResultIntent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bottomSheetShowsThePageWithNumberAndAddressWholeInThePeek() throws Exception {
        MapActivity map = open(pharmacyListMapIntent(1));
        ViewPager pager = (ViewPager) map.findViewById(R.id.map_viewpager);
        assertTrue(map.bottomSheet.getHeight() > 0);
        assertTrue(pager.getHeight() > 0);
        View peek = page(pager).getView().findViewById(R.id.peek_container);
        for (int id : new int[] {R.id.textViewPharmacyNumber, R.id.textViewPharmacyAddress}) {
            TextView text = (TextView) peek.findViewById(id);
            int top = 0;
            // Sum getTop up the parent chain to get the text's offset inside the peek container;
            // for example, a text at top 8 inside a row at top 30 gives 38.
            for (View v = text; v != peek; v = (View) v.getParent()) {
                top += v.getTop();
            }
            // The view must be at least as tall as its laid-out text, so no line is clipped, and
            // it must lie wholly inside the peek, so it shows while the sheet is collapsed.
            assertTrue(text.getHeight() >= text.getLayout().getHeight());
            assertTrue(top >= 0 && top + text.getHeight() <= peek.getHeight());
        }
    }

    @Test
    public void cityMapFitsAllThenTheNearestFourAndShowsAMapAd() throws Exception {
        // The flag is set before the region list and map are built, and the ad assertions at the
        // end depend on it.
        AdRequest.testFill = true;
        // The region list's map action starts the city map with no selected pharmacy.
        RegionsListActivity regions = TestSupport.regions("Ankara", 6);
        shadowOf(regions).clickMenuItem(R.id.action_map);
        MapActivity map = open(shadowOf(regions).getNextStartedActivityForResult().intent);
        GoogleMap gm = map.googleMap;
        List<Marker> markers = gm.getMarkers();
        assertEquals(5, markers.size());
        // With no selection, marker 0 carries the highlighted icon.
        assertIcons(markers, 0);
        // The camera first fits all five markers.
        for (Marker m : markers) {
            assertTrue(gm.getCameraBounds().contains(m.getPosition()));
        }
        // One second later the camera has moved to a tighter view that drops marker 4 but still
        // holds marker 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(gm.getCameraBounds().contains(markers.get(4).getPosition()));
        assertTrue(gm.getCameraBounds().contains(markers.get(3).getPosition()));

        // On the unselected city map, a marker tap also expands the sheet.
        gm.getOnMarkerClickListener().onMarkerClick(markers.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(map.bottomSheet).getState());

        // The first map ad's view must be the container's first child, be visible on screen and be
        // flagged as displayed.
        FrameLayout ads = (FrameLayout) map.findViewById(R.id.adViewContainer);
        assertSame(AdManager.mapAds.get(0).imcAdView, ads.getChildAt(0));
        assertTrue(ads.isShown());
        assertTrue(AdManager.mapAds.get(0).isDisplayed);
    }

    @Test
    public void resumeAfterAnHourReloadsSortedByDistanceKeepsTheSelectionAndBackReturnsIt() throws Exception {
        // The activity is built through a controller so the test can pause, stop, restart and
        // resume it.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, pharmacyListMapIntent(0));
        MapActivity map = controller.setup().get();
        // Count the region requests for city 6 so far, since 59 minutes in the background must not
        // add another.
        int loads = regionLoads();
        backgroundFor(controller, 59);
        assertEquals(loads, regionLoads());

        // A fresh location set before the 60-minute background makes the reload sort by distance:
        // the pharmacy at these coordinates, 6003, moves to the front and gets marker 0.
        Location here = new Location("gps");
        here.setLatitude(39.9237);
        here.setLongitude(32.8226);
        here.setTime(System.currentTimeMillis());
        AppState.lastLocation = here;
        backgroundFor(controller, 60);
        // The reload is applied asynchronously, so wait until 6003 leads the list.
        TestSupport.waitFor(() -> "6003".equals(map.pharmacies.get(0).Id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, map.googleMap.getMarkers().size());
        assertEquals(new LatLng(39.9237f, 32.8226f), map.googleMap.getMarkers().get(0).getPosition());
        ViewPager pager = (ViewPager) map.findViewById(R.id.map_viewpager);
        // The selection follows the pharmacy, not the index: 6001 keeps the selected page and the
        // camera even though its position changed.
        assertEquals("6001", map.pharmacies.get(pager.getCurrentItem()).Id);
        assertEquals(map.googleMap.getMarkers().get(pager.getCurrentItem()).getPosition(), map.googleMap.getCameraTarget());

        // After a reload, back returns RESULT_OK with the fresh RegionListResultItem under
        // REGION_LIST_DATA, so the caller can reuse it.
        map.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        RegionListResultItem result = (RegionListResultItem) shadowOf(map).getResultIntent().getSerializableExtra("REGION_LIST_DATA");
        assertEquals("Çankaya", result.RegionList.get(0).Name);
    }

    @Test
    public void failedReloadKeepsTheMapAndAnUnknownCityClosesIt() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, pharmacyListMapIntent(0));
        MapActivity map = controller.setup().get();
        // Requests go under a nope/ base path, so the reload fails.
        TestSupport.pointAt(TestSupport.server.baseUrl() + "nope/");
        backgroundFor(controller, 60);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(map.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // A failed reload shows the no-connection toast but keeps the activity open with its four
        // markers.
        assertFalse(map.isFinishing());
        assertEquals(4, map.googleMap.getMarkers().size());

        // Reset the server so the second scenario reaches it.
        TestSupport.startServer();
        // City id 99 is not served, and that reload ends by finishing the map with no result
        // intent.
        Intent unknown = MapActivity.createIntentWithoutSelection(map, "X", "", map.pharmacies, "99", null);
        ActivityController<MapActivity> other = Robolectric.buildActivity(MapActivity.class, unknown);
        MapActivity closed = other.setup().get();
        backgroundFor(other, 60);
        TestSupport.waitFor(closed::isFinishing);
        assertNull(shadowOf(closed).getResultIntent());
    }

    @Test
    public void peekHeightAddsTheTallestLocatedAddressToNameAndNumber() {
        // A zero latitude marks a pharmacy as unlocated. Its address leaves the peek at the 24 +
        // 20 base, while the same address at a real location makes the peek taller.
        Pharmacy unlocated = pharmacy(0, 0);
        unlocated.Address = "Etlik Mah. Yunus Emre Cad. No:7";
        assertEquals(24 + 20, peekHeight(unlocated));
        Pharmacy located = pharmacy(39.9, 32.8);
        located.Address = unlocated.Address;
        assertTrue(peekHeight(located) > 24 + 20);
    }

    @Test
    public void cameraFitsPointsWithAMinimumSpan() {
        // A single point gets a minimum span: 40,30 becomes latitude 39.995 to 40.005, plus or
        // minus 0.005, with padding 66.
        CameraUpdate one = new MapCameraHelper().getCameraUpdate(new ArrayList<>(Arrays.asList(new LatLng(40, 30))));
        assertEquals(new LatLngBounds(new LatLng(39.995, 30), new LatLng(40.005, 30)), one.getBounds());
        assertEquals(66, one.getPadding());
        // These points are 1 degree apart in latitude but only 0.002 in longitude. Longitude
        // widens to 0.01 around its centre 30.001, giving 29.996 to 30.006, while the already wide
        // latitude keeps its south edge at 40.
        CameraUpdate narrow = new MapCameraHelper().getCameraUpdate(
                new ArrayList<>(Arrays.asList(new LatLng(40, 30), new LatLng(41, 30.002))));
        assertEquals(29.996, narrow.getBounds().southwest.longitude, 1e-9);
        assertEquals(30.006, narrow.getBounds().northeast.longitude, 1e-9);
        assertEquals(40, narrow.getBounds().southwest.latitude, 1e-9);
    }

    @Test
    public void locatedPharmaciesAreCountedSortedByRoundedDistanceAndFoundByRegion() {
        // The location is placed exactly at tunali, so tunali has distance 0. Kizilay is about
        // 1.81 km north and 0.56 km west, about 1.89 km in all, stored rounded as 1.9.
        Pharmacy kizilay = pharmacy(39.9208, 32.8541);
        Pharmacy tunali = pharmacy(39.9045, 32.8606);
        Location here = new Location("gps");
        here.setLatitude(39.9045);
        here.setLongitude(32.8606);
        AppState.lastLocation = here;
        RegionListResultItem result = new RegionListResultItem();
        result.RegionList = new ArrayList<>(Arrays.asList(region("Çankaya", kizilay, pharmacy(0, 32.8)),
                region("Yenimahalle"), region("Keçiören", tunali)));
        // A region whose pharmacy list is null must be skipped, not cause a failure.
        result.RegionList.get(1).PharmacyList = null;

        // Only located pharmacies come back, ordered by distance, so tunali at 0 comes before
        // kizilay.
        assertEquals(Arrays.asList(tunali, kizilay), result.getPharmacyListHasLocation());
        // A second call must not double the count: allPharmacySize stays 3, counting every
        // pharmacy including the unlocated one.
        result.getPharmacyListHasLocation();
        assertEquals(3, result.allPharmacySize);
        assertEquals(1.9f, kizilay.Distance, 0);
        // setDistance(null) leaves the stored distance as it was.
        kizilay.setDistance(null);
        assertEquals(1.9f, kizilay.Distance, 0);
        // Region lookup matches names regardless of case, here with Turkish capitals, and returns
        // the region's own list object.
        assertSame(result.RegionList.get(2).PharmacyList, result.findPharmacyList("KEÇİÖREN"));
        assertNull(result.findPharmacyList("Etimesgut"));

        // With only the null-list region left, no pharmacy is located and the result is null
        // rather than an empty list.
        result.RegionList.remove(2);
        result.RegionList.remove(0);
        assertNull(result.getPharmacyListHasLocation());
    }

    /**
     * Simulates leaving the app: stop the activity, send the background broadcast, advance the
     * clock, then bring the activity back and run pending work. The tests use 59 and 60 minutes to
     * sit on either side of the point where a reload happens.
     */
    private static void backgroundFor(ActivityController<MapActivity> controller, int minutes) {
        controller.pause().stop();
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("BACKGROUNG_NOTIFY"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts requests whose path ends in pharmacy/6, the region data for Ankara.
     */
    private static int regionLoads() {
        int n = 0;
        for (PharmacyApiServer.Recorded r : TestSupport.server.requests()) {
            n += r.path.endsWith("pharmacy/6") ? 1 : 0;
        }
        return n;
    }

    /**
     * Opens a map of two pharmacies with the first one selected, checks that the page's peek
     * container uses the activity's bottomSheetPeekHeight, and returns the sheet's peek height,
     * which therefore depends on the second pharmacy too.
     */
    private static int peekHeight(Pharmacy other) {
        Activity origin = Robolectric.buildActivity(Activity.class).get();
        MapActivity map = open(MapActivity.createIntent(origin, "", "", new ArrayList<>(Arrays.asList(pharmacy(39.9, 32.8), other)), 0, "6", null));
        ViewPager pager = (ViewPager) map.findViewById(R.id.map_viewpager);
        assertEquals(map.bottomSheetPeekHeight, page(pager).getView().findViewById(R.id.peek_container).getLayoutParams().height);
        return BottomSheetBehavior.from(map.bottomSheet).getPeekHeight();
    }

    private static Pharmacy pharmacy(double lat, double lng) {
        Pharmacy p = new Pharmacy();
        p.Latitude = (float) lat;
        p.Longitude = (float) lng;
        p.Name = "P";
        p.PhoneNumber = "3120000000";
        return p;
    }

    private static Region region(String name, Pharmacy... pharmacies) {
        Region r = new Region();
        r.Name = name;
        r.PharmacyList = new ArrayList<>(Arrays.asList(pharmacies));
        return r;
    }

    /**
     * Opens the Ankara region list, taps the given row and returns the intent that the tap starts
     * for a result.
     */
    private static Intent pharmacyListMapIntent(int row) throws Exception {
        PharmaciesListActivity list = TestSupport.pharmacies("Ankara", 6, 0);
        shadowOf((ListView) list.findViewById(R.id.listViewPharmacyList)).performItemClick(row);
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private static MapActivity open(Intent intent) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Idle once after setup so work posted during setup has run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    private static Fragment page(ViewPager pager) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker m : markers) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    /**
     * Marker i must carry the icon built for number i + 1, highlighted only at the selected index;
     * sameAs compares the bitmaps' size, config and pixels.
     */
    private static void assertIcons(List<Marker> markers, int selected) {
        for (int i = 0; i < markers.size(); i++) {
            assertTrue(UiUtils.createMarkerBitmap(i + 1, i == selected).sameAs(markers.get(i).getIcon().getBitmap()));
        }
    }
}
