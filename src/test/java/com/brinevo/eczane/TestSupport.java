package com.brinevo.eczane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.brinevo.eczane.e.UrlConstants;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.f.RetrofitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.PharmacyApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Points the app at a server of this machine and waits for its answers on the main looper. */
public class TestSupport {

    static PharmacyApiServer server;

    /** The stand-in server on stubs/data, started once and shared by the tests. */
    static PharmacyApiServer startServer() {
        if (server == null) {
            server = new PharmacyApiServer(0, new File("stubs/data"));
            server.start();
        }
        pointAt(server.baseUrl());
        return server;
    }

    /** Sets every URL of UrlConstants under base and drops the cached Retrofit built for another. */
    static void pointAt(String base) {
        UrlConstants.baseUrl = base;
        UrlConstants.infoUrl = base + "InfoViewWebAPI/InfoView/15";
        UrlConstants.appLogUrl = base + "applogging/AppLoggingService.svc/AppLogging";
        UrlConstants.locationLogUrl = base + "applogging/AppLoggingService.svc/LocationLogging";
        try {
            for (Class<?> c : new Class<?>[]{RetrofitProvider.class, ApiHolder.class}) {
                Field f = c.getDeclaredFields()[0];
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The region list of a city as a city tap opens it, once its regions have loaded. */
    static RegionsListActivity regions(String city, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegionsListActivity.class)
                .putExtra("SELECTED_CITY_NAME", city).putExtra("SELECTED_CITY_ID", id);
        RegionsListActivity regions = Robolectric.buildActivity(RegionsListActivity.class, intent).setup().get();
        ListView list = (ListView) regions.findViewById(R.id.listViewRegionList);
        waitFor(() -> list.getAdapter() != null);
        return regions;
    }

    /** Taps the region at index region of the city's region list and opens what it started. */
    static PharmaciesListActivity pharmacies(String city, int id, int region) throws Exception {
        RegionsListActivity regions = regions(city, id);
        shadowOf((ListView) regions.findViewById(R.id.listViewRegionList)).performItemClick(region);
        Intent started = shadowOf(regions).getNextStartedActivityForResult().intent;
        assertEquals(PharmaciesListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PharmaciesListActivity.class, started).setup().get();
    }

    /** Hands the activity's LocationManager a GPS fix at this time and runs the main looper. */
    static void fix(Activity activity, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the search item of the activity's toolbar and returns its SearchView. */
    static SearchView search(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_search, 0);
        MenuItem item = menu.findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
