/*
 * Covers RegionsListActivity, opened with a city name and id. Tests cover the region list loaded
 * from the test server, the no-connection toast for an unknown city, and the map action shown only
 * when located pharmacies exist. They also cover region search, reloading after a background
 * broadcast unless a child returned data, and the analytics events logged when an interstitial is
 * ready. Static interstitial, fill flag and logged-event state is reset after each test.
 */
package com.brinevo.eczane;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.Region;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        AppState.interstitialShown = true;
    }

    @After
    public void tearDown() {
        AdRequest.testFill = false;
        AdManager.interstitialAd = null;
        AppState.interstitialShown = false;
        FirebaseAnalytics.loggedEvents.clear();
    }

    private static ActivityController<RegionsListActivity> open(String name, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegionsListActivity.class)
                .putExtra("SELECTED_CITY_NAME", name).putExtra("SELECTED_CITY_ID", id);
        return Robolectric.buildActivity(RegionsListActivity.class, intent).setup();
    }

    private static ListView loadedList(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.listViewRegionList);
        // Wait for both the adapter and the toolbar menu, because the tests read and trigger menu
        // items right after.
        TestSupport.waitFor(() -> list.getAdapter() != null && ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size() > 0);
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Region) list.getAdapter().getItem(i)).Name);
        }
        return names;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void broadcastBackground() {
        // Sends the same background broadcast that MapTest uses, then runs the queued handlers.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("BACKGROUNG_NOTIFY"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheCityRegionsAlsoOneWithoutPharmacies() throws Exception {
        RegionsListActivity activity = open("Ankara", 6).get();
        ListView list = loadedList(activity);
        // Yenimahalle is listed even though it has no pharmacies.
        assertEquals(Arrays.asList("Çankaya", "Keçiören", "Yenimahalle"), rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.regionProgressBar).getVisibility());
    }

    @Test
    public void unknownCityShowsNoConnection() throws Exception {
        RegionsListActivity activity = open("Atlantis", 99).get();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.regionProgressBar).getVisibility());
    }

    @Test
    public void mapItemOnlyWithLocatedPharmaciesOpensTheCityMap() throws Exception {
        // Uşak (64) has no located pharmacies, so the map action is hidden, while İstanbul has
        // some and its map action opens the city map.
        RegionsListActivity usak = open("Uşak", 64).get();
        loadedList(usak);
        assertFalse(menu(usak).findItem(R.id.action_map).isVisible());

        RegionsListActivity istanbul = open("İstanbul", 34).get();
        loadedList(istanbul);
        MenuItem map = menu(istanbul).findItem(R.id.action_map);
        assertTrue(map.isVisible());
        menu(istanbul).performIdentifierAction(R.id.action_map, 0);
        Intent started = shadowOf(istanbul).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        // -1 means no selected pharmacy; the default 0 makes a missing extra fail.
        assertEquals(-1, started.getIntExtra("SELECTED_ITEM_POSITION", 0));
        assertEquals("İstanbul", started.getStringExtra("ACTION_BAR_TITLE"));
        assertEquals(istanbul.getString(R.string.x_x_pharmacy, 4, 5), started.getStringExtra("ACTION_BAR_SUBTITLE"));
    }

    @Test
    public void regionSearchFiltersTheRegions() throws Exception {
        RegionsListActivity activity = open("İstanbul", 34).get();
        ListView list = loadedList(activity);
        SearchView search = TestSupport.search(activity);

        // An ASCII query finds "Şişli", and clearing the query brings back all three regions.
        search.setQuery("sisli", false);
        TestSupport.waitFor(() -> rows(list).equals(Arrays.asList("Şişli")));
        search.setQuery("", false);
        TestSupport.waitFor(() -> rows(list).size() == 3);
    }

    @Test
    public void reloadsAfterBackgroundAndUsesDataAChildReturned() throws Exception {
        ActivityController<RegionsListActivity> controller = open("Ankara", 6);
        RegionsListActivity activity = controller.get();
        ListView list = loadedList(activity);
        // Requests for Ankara's data made before backgrounding.
        int before = TestSupport.server.bodies("pharmacy/6").size();

        // Pause, background broadcast and resume must cause exactly one extra region request.
        controller.pause();
        broadcastBackground();
        controller.resume();
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(before + 1, TestSupport.server.bodies("pharmacy/6").size());

        menu(activity).performIdentifierAction(R.id.action_map, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        Region region = new Region();
        region.Name = "Sincan";
        region.PharmacyList = new ArrayList<Pharmacy>();
        RegionListResultItem data = new RegionListResultItem();
        data.Success = true;
        data.RegionList = new ArrayList<>(Arrays.asList(region));
        // This time a child returns RESULT_OK with data before resuming: the list shows that data
        // (Sincan) and no new request is made.
        controller.pause();
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("REGION_LIST_DATA", data));
        broadcastBackground();
        controller.resume();
        assertEquals(Arrays.asList("Sincan"), rows(list));
        assertEquals(before + 1, TestSupport.server.bodies("pharmacy/6").size());
    }

    /** The names of the Firebase events logged since the last call. */
    private static List<String> events() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.loggedEvents) {
            names.add(event.name);
        }
        // Clearing after reading means each assertion sees only the events from the step it
        // checks.
        FirebaseAnalytics.loggedEvents.clear();
        return names;
    }

    @Test
    public void loadedInterstitialShowsFirstWhileLocationIsOff() throws Exception {
        // The fill flag is set before opening, so the test can wait for the interstitial to report
        // loaded.
        AdRequest.testFill = true;
        RegionsListActivity activity = open("Ankara", 6).get();
        ListView list = loadedList(activity);
        TestSupport.waitFor(() -> AdManager.getInterstitialAd().isLoaded());
        // setUp marks the interstitial as already shown; clearing that flag and the events here
        // starts the flow afresh.
        AppState.interstitialShown = false;
        events();

        // With an interstitial due, the first tap logs view_item and then select_content, and the
        // pharmacies screen still starts.
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("view_item", "select_content"), events());
        assertEquals(PharmaciesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.waitFor(() -> AdManager.getInterstitialAd().isLoaded());
        // After it has been shown, a tap logs only select_content.
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("select_content"), events());
        assertEquals(PharmaciesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clearing the flag again makes the map action also log view_item before select_content,
        // and it starts MapActivity.
        AppState.interstitialShown = false;
        menu(activity).performIdentifierAction(R.id.action_map, 0);
        assertEquals(Arrays.asList("view_item", "select_content"), events());
        assertEquals(MapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
