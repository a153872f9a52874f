/*
 * Checks one pharmacy page in MapActivity's pager and the location report screen it opens. setUp
 * grants the location, phone state and call permissions and gives the telephony service a device
 * id, which the report must send as DeviceId. openMap taps row 1 of the Ankara region list and
 * builds the map from the intent that tap starts, and page returns the current page's view. The
 * report tests post to the test server and read what it kept, or point requests elsewhere to force
 * a failure.
 */
package com.brinevo.eczane;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinevo.eczane.entities.FontEnum;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.FontCache;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PharmacyPageTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        AppState.lastLocation = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
        // This fixed device id is what reportSendsTheFixAndThanks expects in the posted JSON.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @Test
    public void pageShowsThePharmacyAndStartsCallRoutesAndReport() throws Exception {
        // Registering both navigation app packages makes their route buttons show;
        // routeButtonsAreHiddenWithoutTheMapApps covers the case without them.
        install("com.google.android.apps.maps");
        install("ru.yandex.yandexmaps");
        MapActivity map = openMap();
        View page = page(map);
        // The position text is 1-based, so row 1 shows "2".
        assertEquals("2", text(page, R.id.textViewPharmacyPosition));
        assertEquals("Tunalı Eczanesi", text(page, R.id.textViewPharmacyName));
        assertEquals("Kavaklıdere Mah. Tunalı Hilmi Cad. No:64 Çankaya", text(page, R.id.textViewPharmacyAddress));
        assertEquals("0(312) 427 33 44", text(page, R.id.textViewPharmacyNumber));

        page.findViewById(R.id.call_pharmacy_button).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI keeps only the digits of the formatted number.
        assertEquals("tel:03124273344", call.getDataString());

        page.findViewById(R.id.google_maps_button).performClick();
        Intent google = shadowOf(map).getNextStartedActivity();
        // Each route intent carries the pharmacy's coordinates and names its app's package
        // explicitly.
        assertEquals("google.navigation:q=39.9045,32.8606", google.getDataString());
        assertEquals("com.google.android.apps.maps", google.getPackage());

        page.findViewById(R.id.yandex_maps_button).performClick();
        Intent yandex = shadowOf(map).getNextStartedActivity();
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~39.9045,32.8606", yandex.getDataString());
        assertEquals("ru.yandex.yandexmaps", yandex.getPackage());

        page.findViewById(R.id.location_wrong_button).performClick();
        Intent report = shadowOf(map).getNextStartedActivity();
        assertEquals(NewLocationActivity.class.getName(), report.getComponent().getClassName());
        // The report screen receives the whole pharmacy as PHARMACY_ITEM, here 6002.
        assertEquals("6002", ((Pharmacy) report.getSerializableExtra("PHARMACY_ITEM")).Id);
    }

    @Test
    public void routeButtonsAreHiddenWithoutTheMapApps() throws Exception {
        View page = page(openMap());
        assertEquals(View.GONE, page.findViewById(R.id.google_maps_button).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.yandex_maps_button).getVisibility());
    }

    @Test
    public void reportSendsTheFixAndThanks() throws Exception {
        MapActivity map = openMap();
        page(map).findViewById(R.id.location_wrong_button).performClick();
        NewLocationActivity report = startReport(shadowOf(map).getNextStartedActivity());
        // TestSupport.fix gives the report a location, and the posted JSON must carry these
        // coordinates.
        TestSupport.fix(report, 39.91, 32.86);
        EditText description = (EditText) report.findViewById(R.id.descriptionEditText);
        assertEquals(FontCache.getInstance().getTypeface(report, FontEnum.ROBOTO_REGULAR), description.getTypeface());
        description.setText("Köşede");
        report.findViewById(R.id.send_button).performClick();
        // Finishing marks that the post went through, so only then are the toast and body checked.
        TestSupport.waitFor(report::isFinishing);

        assertEquals(report.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        // Parse the last feedback body the server kept and check each field the report sends.
        JsonObject sent = new JsonParser().parse(last(TestSupport.server.feedback())).getAsJsonObject();
        assertEquals("6002", sent.get("PharmacyId").getAsString());
        assertEquals(39.91, sent.get("Latitude").getAsDouble(), 1e-9);
        assertEquals(32.86, sent.get("Longitude").getAsDouble(), 1e-9);
        assertEquals("Köşede", sent.get("Description").getAsString());
        assertEquals("356938035643809", sent.get("DeviceId").getAsString());
    }

    @Test
    public void reportFailuresAreToldAndTheScreenStays() throws Exception {
        Pharmacy unknown = new Pharmacy();
        // The test server answers this id with an error, so the second send shows error_occured.
        unknown.Id = "99999";
        unknown.Name = "Yok Eczanesi";
        Activity origin = Robolectric.buildActivity(Activity.class).get();
        NewLocationActivity report = startReport(NewLocationActivity.newIntent(origin, unknown));
        int posted = TestSupport.server.bodies("feedback").size();
        int kept = TestSupport.server.feedback().size();
        View send = report.findViewById(R.id.send_button);
        // With no location, nothing is posted: the toast says the location was not found and the
        // feedback post count is unchanged.
        send.performClick();
        assertEquals(report.getString(R.string.location_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(posted, TestSupport.server.bodies("feedback").size());

        TestSupport.fix(report, 39.91, 32.86);
        send.performClick();
        // Toast counts separate the attempts, since each send adds exactly one toast.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(report.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());

        // Bind a free port and close it at once, leaving an address that no one listens on, so the
        // third send fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            TestSupport.pointAt("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        send.performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(report.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
        // None of the three failed attempts added a kept report.
        assertEquals(kept, TestSupport.server.feedback().size());
    }

    private static String last(List<String> bodies) {
        return bodies.get(bodies.size() - 1);
    }

    private static NewLocationActivity startReport(Intent intent) {
        NewLocationActivity report = Robolectric.buildActivity(NewLocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return report;
    }

    private static MapActivity openMap() throws Exception {
        PharmaciesListActivity list = TestSupport.pharmacies("Ankara", 6, 0);
        shadowOf((ListView) list.findViewById(R.id.listViewPharmacyList)).performItemClick(1);
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    private static View page(MapActivity map) {
        ViewPager pager = (ViewPager) map.findViewById(R.id.map_viewpager);
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void install(String packageName) {
        // An empty PackageInfo with only a package name is enough for Robolectric's package
        // manager to report the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
