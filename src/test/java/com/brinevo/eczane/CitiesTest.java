/*
 * Loads MainActivity's city list from the local test server and checks how the screen reacts. The
 * cases are search filtering, tapping a city, a location fix that names a city, launch extras,
 * HTTP and API failures, and an empty list. AdminAreaGeocoder decides which city a fix falls in.
 * GoogleApiClient.failConnections makes the location attempt fail, and the list stays hidden until
 * that attempt is over. tearDown resets the static state that these settings change.
 */
package com.brinevo.eczane;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.brinevo.eczane.entities.City;
import com.brinevo.eczane.f.AppState;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CitiesTest.AdminAreaGeocoder.class)
public class CitiesTest {

    /** Geocoder answers with an address in adminArea, or none while it is null. */
    @Implements(Geocoder.class)
    public static class AdminAreaGeocoder {
        /**
         * This field is static, so every geocoder instance sees it. Tests set it before the
         * activity starts, and tearDown clears it.
         */
        static String adminArea;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // A null area means no address is found, so the fix matches no city.
            if (adminArea == null) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            address.setAdminArea(adminArea);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        GoogleApiClient.failConnections = false;
        AppState.lastLocation = null;
        AdminAreaGeocoder.adminArea = null;
    }

    private static MainActivity loaded(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewCityList);
        // The adapter can be set while the list is still hidden during a location attempt. Waiting
        // for both conditions means the list is actually on screen.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the names through the adapter, so the result shows what the search filter
            // left, not the activity's full list.
            names.add(((City) list.getAdapter().getItem(i)).Name);
        }
        return names;
    }

    /** A server on 127.0.0.1 that gives json for every request; returns its base URL. */
    private static String answering(String json) throws Exception {
        // Port 0 gives a free port. The server answers every path, including the one
        // TestSupport.pointAt aims at.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Every request gets status 200, so only the JSON content decides how the app reacts.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // The base URL ends in a slash, like the URLs passed to pointAt in the other tests.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Test
    public void searchFiltersTheCitiesAndClearingBringsThemBack() throws Exception {
        // Failing the connection ends the location attempt, so loaded() sees the list.
        GoogleApiClient.failConnections = true;
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        ListView list = (ListView) activity.findViewById(R.id.listViewCityList);
        SearchView search = TestSupport.search(activity);

        // The query "usak" without the Turkish letter still matches "Uşak", and it leaves that
        // city as the only row.
        search.setQuery("usak", false);
        TestSupport.waitFor(() -> rows(list).equals(Arrays.asList("Uşak")));
        search.setQuery("", false);
        // Clearing the query brings back all four cities from the stub data.
        TestSupport.waitFor(() -> rows(list).size() == 4);
    }

    @Test
    public void tappedCityOpensItsRegionsOnceAFailedFixShowsTheList() throws Exception {
        GoogleApiClient.failConnections = true;
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        ListView list = (ListView) activity.findViewById(R.id.listViewCityList);
        assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBar).getVisibility());

        // Position 1 in the stub data is Ankara, with id 6. Both values go to RegionsListActivity
        // as extras.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegionsListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Ankara", started.getStringExtra("SELECTED_CITY_NAME"));
        assertEquals(6, started.getIntExtra("SELECTED_CITY_ID", 0));
    }

    @Test
    public void fixInACityOpensItsRegions() throws Exception {
        AdminAreaGeocoder.adminArea = "Çankırı";
        // With a city name set on the geocoder, the list stays hidden until the fix arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewCityList);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(View.GONE, list.getVisibility());

        // Any coordinates work here, because the geocoder reports Çankırı for all of them. The app
        // matches that name to city 18 in the list.
        TestSupport.fix(activity, 40.6, 33.61);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegionsListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Çankırı", started.getStringExtra("SELECTED_CITY_NAME"));
        assertEquals(18, started.getIntExtra("SELECTED_CITY_ID", 0));
    }

    @Test
    public void storedFixInNoCityShowsTheList() throws Exception {
        // Only the time is set, so latitude and longitude are 0. Since adminArea is null, the
        // geocoder returns no address.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        AppState.lastLocation = fix;
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        // No city matched, so nothing is started and the list is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchExtrasOpenTheLinkOrTheSmsDraft() {
        Intent web = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("WebLink", "http://127.0.0.1/kampanya");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, web).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/kampanya", started.getDataString());

        // The telephony feature is turned on before the second activity is built.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Intent sms = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SMS", "KATIL").putExtra("Number", "4440444");
        activity = Robolectric.buildActivity(MainActivity.class, sms).setup().get();
        started = shadowOf(activity).getNextStartedActivity();
        // The Number extra becomes an smsto: address, and the SMS extra becomes the draft text in
        // sms_body.
        assertEquals("smsto:4440444", started.getDataString());
        assertEquals("KATIL", started.getStringExtra("sms_body"));
    }

    @Test
    public void httpErrorShowsNoConnectionAndSearchStaysDisabled() throws Exception {
        // Adding "nope/" to the base URL points the app at a path the server does not serve, so
        // the city request fails with an HTTP error.
        TestSupport.pointAt(TestSupport.server.baseUrl() + "nope/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Without cities loaded, the search action stays disabled.
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isEnabled());
    }

    @Test
    public void failedAnswerShowsAnErrorAndKeepsTheCities() throws Exception {
        GoogleApiClient.failConnections = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = loaded(controller);
        // Points the app at a server that answers Success false with a message. The reload below
        // should reach it.
        TestSupport.pointAt(answering("{\"Success\":false,\"ErrorMessage\":\"down\"}"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BACKGROUNG_NOTIFY"));
        shadowOf(Looper.getMainLooper()).idle();
        // Together with the BACKGROUNG_NOTIFY broadcast, delivered by idling the main looper, this
        // pause and resume make the activity fetch the cities again.
        controller.pause().resume();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
        // The failed answer shows error_occured rather than no_connection, and the four cities
        // from the first load stay in place.
        assertEquals(4, activity.cities.size());
    }

    @Test
    public void emptyCityListShowsTheEmptyView() throws Exception {
        GoogleApiClient.failConnections = true;
        // An empty CityList that still has Success true should bring up the empty view rather than
        // an error toast.
        TestSupport.pointAt(answering("{\"Success\":true,\"CityList\":[]}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View empty = activity.findViewById(R.id.emptyView);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }
}
