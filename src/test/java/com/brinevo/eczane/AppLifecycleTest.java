/*
 * Drives the app under Robolectric against the local test server and checks what it sends and how
 * it reacts. The tests cover the start-up application log and analytics hits, the location log
 * filled from the geocoded address, the 500 ms background delay and the reload that follows it,
 * LocationFinder's single delivery or failure, the PharmacyApi calls with their headers, and
 * PinnedTrustManager's rejections. The tests share static state in AppState and GoogleApiClient,
 * and tearDown resets it after each one. The shadow geocoder gives the same İzmir address for any
 * coordinates.
 */
package com.brinevo.eczane;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brinevo.eczane.d.LocationCallback;
import com.brinevo.eczane.d.PharmacyApi;
import com.brinevo.eczane.e.UrlConstants;
import com.brinevo.eczane.entities.ApplicationLogRequestItem;
import com.brinevo.eczane.entities.CityListResultItem;
import com.brinevo.eczane.entities.FeedbackRequestItem;
import com.brinevo.eczane.entities.InfoItem;
import com.brinevo.eczane.entities.LocationLogRequestItem;
import com.brinevo.eczane.entities.Pharmacy;
import com.brinevo.eczane.entities.PushNotificationRequestItem;
import com.brinevo.eczane.entities.RegionListResultItem;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.f.AppState;
import com.brinevo.eczane.utils.LocationFinder;
import com.brinevo.eczane.utils.PinnedTrustManager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start and background (first, so that the ForegroundMonitor is its app's), location, the API client. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLifecycleTest.IzmirGeocoder.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppLifecycleTest {

    /** The platform geocoder answering one address in İzmir. */
    @Implements(Geocoder.class)
    public static class IzmirGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Whatever coordinates are asked about, this one address comes back. The location log
            // maps its fields as Country Türkiye, City İzmir from the admin area, District Konak
            // from the sub-admin area and Locality Cumhuriyet Bulvarı from the thoroughfare.
            Address address = new Address(new Locale("tr", "TR"));
            address.setCountryName("Türkiye");
            address.setAdminArea("İzmir");
            address.setSubAdminArea("Konak");
            address.setThoroughfare("Cumhuriyet Bulvarı");
            return Collections.singletonList(address);
        }
    }

    /**
     * Parses the JSON bodies the server recorded back into the app's request classes, so the tests
     * compare fields rather than raw strings.
     */
    private final Gson gson = new Gson();

    /**
     * AppState and GoogleApiClient keep these values in static fields that outlive a test in this
     * JVM. Without this reset, the next test would begin with a cached fix, a shown interstitial
     * or failing connections.
     */
    @After
    public void tearDown() {
        AppState.lastLocation = null;
        AppState.interstitialShown = false;
        GoogleApiClient.failConnections = false;
    }

    private static Application grantedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the permissions the manifest requests and grants all of them, so location requests
        // are not refused for lack of permission.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        return app;
    }

    /**
     * Builds a GPS fix at 38.4192, 27.1287, the coordinates the location log assertion expects.
     * Callers choose the accuracy and the timestamp, which decides whether the fix counts as
     * fresh.
     */
    private static Location fix(float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.4192);
        location.setLongitude(27.1287);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void a_startSendsLogsAndAnalyticsAndBackgroundReloadsCities() throws Exception {
        // The server has to be running before the activity is built, because the start-up log and
        // the city request go out during setup.
        TestSupport.startServer();
        Application app = grantedApp();
        // This device id is expected in both the application log and the location log.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The model is 25 characters long, and the log and the PhoneModel hit carry only its first
        // 20, "ABCDEFGHIJKLMNOPQRST". A shorter model would not show this cut.
        ShadowBuild.setModel("ABCDEFGHIJKLMNOPQRSTUVWXY");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        TestSupport.waitFor(() -> TestSupport.server.bodies("AppLogging").size() == 1);
        ApplicationLogRequestItem log = gson.fromJson(TestSupport.server.bodies("AppLogging").get(0), ApplicationLogRequestItem.class);
        // The logged values joined with spaces: the cut model, the OS release, platform id 2, the
        // app name followed by "Android1.0", and the device id.
        assertEquals("ABCDEFGHIJKLMNOPQRST " + Build.VERSION.RELEASE + " 2 " + app.getString(R.string.app_name) + "Android1.0 356938035643809",
                log.DeviceModel + " " + log.OSVersion + " " + log.PlatformId + " " + log.ApplicationName + " " + log.DeviceId);
        assertTrue(Tracker.sentHits.stream().anyMatch(h -> "Launch".equals(h.get("category")) && "Success".equals(h.get("action"))));
        assertTrue(Tracker.sentHits.stream().anyMatch(h -> "PhoneModel".equals(h.get("category")) && "ABCDEFGHIJKLMNOPQRST".equals(h.get("action"))));
        assertTrue(FirebaseAnalytics.loggedEvents.stream().anyMatch(e -> "app_open".equals(e.name)));

        // A fix just over three minutes old: it is logged now and dropped on the next foreground.
        shadowOf(Looper.getMainLooper()).idle();
        // 181000 ms is three minutes and one second before now.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(50f, System.currentTimeMillis() - 181000));
        TestSupport.waitFor(() -> TestSupport.server.bodies("LocationLogging").size() == 1);
        LocationLogRequestItem place = gson.fromJson(TestSupport.server.bodies("LocationLogging").get(0), LocationLogRequestItem.class);
        // The latitude and longitude come from fix(), and Accurate is true for an accuracy of 50.
        // The place names come from IzmirGeocoder.
        assertEquals("38.4192 27.1287 true Türkiye İzmir Konak Cumhuriyet Bulvarı 356938035643809", place.Latitude + " " + place.Longitude
                + " " + place.Accurate + " " + place.Country + " " + place.City + " " + place.District + " " + place.Locality + " " + place.DeviceId);

        // Background only after every activity stayed paused for 500 ms; a resume in between cancels it.
        AppState.interstitialShown = true;
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The first pause has waited only 400 ms. Resuming and pausing again starts the 500 ms
        // over, so the clear lands 500 ms after this line, not 100 ms later.
        controller.resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(AppState.interstitialShown);
        // 499 + 1 = 500 ms since the second pause. The background step runs now: it clears
        // interstitialShown and marks the activity for a refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(AppState.interstitialShown);
        assertTrue(controller.get().refreshNeeded);

        controller.resume();
        assertNull(AppState.lastLocation);
        // A second application log and a second /city request show that the next foreground logs
        // the start again and reloads the cities.
        TestSupport.waitFor(() -> TestSupport.server.bodies("AppLogging").size() == 2
                && TestSupport.server.requests().stream().filter(r -> r.path.endsWith("/city")).count() == 2);
    }

    /** What a started LocationFinder's callback got while the main looper ran for that time. */
    private static List<Object> find(Application app, Duration time) {
        // Collects a Location for each success and the string "failed" for each failure, so a test
        // can compare the whole history with a single list.
        List<Object> got = new ArrayList<>();
        new LocationFinder(app, new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                got.add(location);
            }

            @Override
            public void onLocationFailed() {
                got.add("failed");
            }
        }).start();
        // Advancing the main looper by the given time lets delayed callbacks run, such as the
        // finder's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return got;
    }

    @Test
    public void locationFinderDeliversOneFixAndKeepsIt() throws Exception {
        Application app = grantedApp();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With a duration of zero, the finder is only started here. The fixes below arrive while
        // it is waiting.
        List<Object> got = find(app, Duration.ZERO);
        shadowOf(manager).simulateLocation(fix(20f, System.currentTimeMillis()));
        shadowOf(manager).simulateLocation(fix(10f, System.currentTimeMillis()));
        // After eleven more seconds, any later delivery or timeout failure would have been
        // recorded. The list must still hold only the first fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(1, got.size());
        // The first fix, with accuracy 20, wins even though the second one is more accurate at 10.
        // The finder does not wait for a better fix.
        assertEquals(20f, ((Location) got.get(0)).getAccuracy(), 0f);
        assertEquals(20f, AppState.lastLocation.getAccuracy(), 0f);
    }

    @Test
    public void locationFinderReportsFailureOnceUnlessALocationIsCached() throws Exception {
        Application app = grantedApp();
        List<Object> failed = Collections.singletonList("failed");
        // At 9999 ms no failure has arrived yet.
        List<Object> noFix = find(app, Duration.ofMillis(9999));
        assertTrue(noFix.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 more seconds, exactly one failure has been recorded. The timeout fired once and
        // did not repeat.
        assertEquals(failed, noFix);

        GoogleApiClient.failConnections = true;
        // When the connection fails, the failure is reported within 11 seconds.
        assertEquals(failed, find(app, Duration.ofSeconds(11)));
        AppState.lastLocation = fix(20f, System.currentTimeMillis());
        // With a cached location and a failed connection, the callback receives the cached object
        // instead of a failure.
        assertEquals(Collections.singletonList(AppState.lastLocation), find(app, Duration.ofSeconds(11)));
        AppState.lastLocation = null;
        GoogleApiClient.failConnections = false;

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both GPS and network providers turned off, the callback also gets a single failure.
        assertEquals(failed, find(app, Duration.ofSeconds(11)));
    }

    @Test
    public void apiClientCallsReachTheServerWithHeadersAndParse() throws Exception {
        TestSupport.startServer();
        PharmacyApi api = ApiHolder.getApi();

        CityListResultItem cities = api.getCityList().execute().body();
        assertTrue(cities.Success);
        // These values come from the server's stub data. The fourth city has id 64, and region "6"
        // below is Ankara.
        assertEquals("64 Uşak", cities.CityList.get(3).Id + " " + cities.CityList.get(3).Name);
        RegionListResultItem ankara = api.getRegionList("6").execute().body();
        assertEquals("Çankaya", ankara.RegionList.get(0).Name);
        Pharmacy pharmacy = ankara.RegionList.get(0).PharmacyList.get(0);
        assertEquals("6001 Kızılay Eczanesi", pharmacy.Id + " " + pharmacy.Name);
        assertTrue(pharmacy.hasItemLocation() && pharmacy.PhoneNumber.length() == 10);
        // The third region has no pharmacies, so an empty list parses as empty rather than null.
        assertTrue(ankara.RegionList.get(2).PharmacyList.isEmpty());
        // Asking for an unknown city id returns Success false rather than an HTTP error.
        assertFalse(api.getRegionList("99").execute().body().Success);
        assertTrue(api.sendFeedback(new FeedbackRequestItem("6001", 39.92, 32.85, "Köşede", "d1")).execute().body().Success);
        // The logging and push endpoints reply with a bare boolean body, passed through as the
        // result.
        assertTrue(api.logApplication(UrlConstants.appLogUrl, new ApplicationLogRequestItem()).execute().body());
        assertTrue(api.logLocation(UrlConstants.locationLogUrl, new LocationLogRequestItem()).execute().body());
        PushNotificationRequestItem push = new PushNotificationRequestItem();
        push.NotificationToken = "token-1";
        push.ApplicationId = 15;
        assertTrue(api.sendPushNotification(UrlConstants.baseUrl + "notification/register", push).execute().body());
        assertEquals("token-1", gson.fromJson(TestSupport.server.bodies("notification/register").get(0),
                PushNotificationRequestItem.class).NotificationToken);
        InfoItem info = api.getInfo(UrlConstants.infoUrl).execute().body();
        assertEquals("com.example.app3", info.ApplicationList.get(2).PackageName);

        // The header checks cover every request this test recorded. A call made without the
        // headers would fail here.
        for (server.PharmacyApiServer.Recorded request : TestSupport.server.requests()) {
            assertEquals("2", request.header("platfomId"));
            assertEquals("1.0", request.header("version"));
            assertEquals("YOUR_API_TOKEN", request.header("MZE0p7ivL6"));
        }
    }

    @Test
    public void pinnedTrustManagerRejectsMissingChainsOtherAuthTypesAndUntrustedChains() throws Exception {
        PinnedTrustManager trust = new PinnedTrustManager();
        // A self-signed certificate, which no platform trust manager accepts.
        X509Certificate[] chain = {(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode("MIIBcTCCARugAwIBAgIUP8uqrNqO6OVUmYtM24EhAMFKbOswDQYJKoZIhvcNAQELBQAwDDEKMAgGA1UEAwwBdDAgFw0yNjEyMTYyMzM4NDZaGA8yMTI2MTEyMjIzMzg0NlowDDEKMAgGA1UEAwwBdDBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQC1XiB5TK8tXLTaJYodseqlCIXOZFT8Kc6FAPv2e7UaF8N2enp9tQVMcoDYGKBO6sagCoKRbgc+i+azryqBzV8lAgMBAAGjUzBRMB0GA1UdDgQWBBQzp3WXq5JEyMSwk6bUa7zqNC65+DAfBgNVHSMEGDAWgBQzp3WXq5JEyMSwk6bUa7zqNC65+DAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA0EAYUmKdgJV8Abw8tSP1qTQoKCXp/TpPsiVCPiEzCDSRAw6aeZev1BNaPKrqlasPXw6DOMTImH0sCG8EH3605/xkA==")))};

        // A null chain and an empty chain both fail with IllegalArgumentException before any trust
        // check runs.
        assertThrows(IllegalArgumentException.class, () -> trust.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> trust.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertEquals("checkServerTrusted: AuthType is not RSA", assertThrows(CertificateException.class,
                () -> trust.checkServerTrusted(chain, "ECDHE_ECDSA")).getMessage());
        // "ECDHE_RSA" gets past the auth-type check, so the failure here comes from checking the
        // chain. The test only asks that this exception carries a cause.
        assertNotNull(assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain, "ECDHE_RSA")).getCause());
    }
}
