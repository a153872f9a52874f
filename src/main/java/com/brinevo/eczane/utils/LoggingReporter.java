/*
 * Reports an app launch to the backend and to analytics: an application log with device and app
 * details, a location log once a fix is found, and launch events for the classic tracker and
 * Firebase. reportAll runs all three. The location log waits on a LocationFinder, whose callback
 * sends the log and then stops the finder, which it also does on failure. Both logs go out through
 * Retrofit enqueue with empty callbacks, so results and errors are dropped. The context is held
 * through a weak reference.
 */
package com.brinevo.eczane.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;
import com.brinevo.eczane.d.LocationCallback;
import com.brinevo.eczane.e.UrlConstants;
import com.brinevo.eczane.entities.ApplicationLogRequestItem;
import com.brinevo.eczane.entities.LocationLogRequestItem;
import com.brinevo.eczane.f.ApiHolder;
import com.brinevo.eczane.f.AppState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggingReporter {

    /**
     * Kept in a field so the callback created in startLocationFinder can stop the same finder.
     */
    LocationFinder locationFinder;

    WeakReference<Context> contextRef;

    public LoggingReporter(Context c) {
        contextRef = new WeakReference<>(c);
    }

    public void reportAll() {
        sendApplicationLog();
        startLocationFinder();
        logLaunchAnalytics();
    }

    private void startLocationFinder() {
        Context c = contextRef.get();
        // If the context has already been collected, no finder is started and no location log is
        // sent.
        if (c != null) {
            locationFinder = new LocationFinder(c, new LocationCallback() {
                @Override
                public void onLocationReceived(Location location) {
                    // sendLocationLog reads AppState.lastLocation, which start or
                    // onLocationChanged set just before this call.
                    sendLocationLog();
                    locationFinder.stop();
                }

                @Override
                public void onLocationFailed() {
                    locationFinder.stop();
                }
            });
            locationFinder.start();
        }
    }

    private void logLaunchAnalytics() {
        String osVersion = Build.VERSION.RELEASE;
        // Values longer than 20 characters are cut to their first 20, so a 25 character value
        // keeps characters 0 to 19; null values pass through unchanged.
        if (osVersion != null && osVersion.length() > 20) {
            osVersion = osVersion.substring(0, 20);
        }
        String model = Build.MODEL;
        if (model != null && model.length() > 20) {
            model = model.substring(0, 20);
        }
        AnalyticsTracker.trackEvent("Launch", "Success", null, 0);
        AnalyticsTracker.trackEvent("OSVersion", osVersion, null, 0);
        AnalyticsTracker.trackEvent("PhoneModel", model, null, 0);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Launch");
        // Each value has its own key, named as its category above, so none overwrites another.
        bundle.putString("OSVersion", osVersion);
        bundle.putString("PhoneModel", model);
        FirebaseAnalytics.getInstance(GoogleAnalyticsApplication.getInstance()).logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    private void sendApplicationLog() {

        final Context c = contextRef.get();

        ApplicationLogRequestItem entity = new ApplicationLogRequestItem();

        String deviceModel = Build.MODEL;
        if (deviceModel != null && deviceModel.length() > 20) {
            deviceModel = deviceModel.substring(0, 20);
        }
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion != null && osVersion.length() > 20) {
            osVersion = osVersion.substring(0, 20);
        }
        entity.DeviceModel = deviceModel;
        entity.OSVersion = osVersion;
        // The same platform id as the one HeaderInterceptor adds as a header.
        entity.PlatformId = "2";

        PackageManager packageManager = c.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            // The name joins the app name string, the word Android and the version name; if the
            // package lookup fails the field is left unset.
            entity.ApplicationName = c.getResources().getString(R.string.app_name) + "Android" + packageInfo.versionName;
        } catch (Exception ignored) {
        }
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        entity.DeviceId = telephonyManager.getDeviceId();

        // The response is not used, as both callbacks are empty.
        Call<Boolean> request = ApiHolder.getApi().logApplication(UrlConstants.appLogUrl, entity);
        request.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
            }
        });
    }

    private void sendLocationLog() {
        final Context c = contextRef.get();

        LocationLogRequestItem entity = new LocationLogRequestItem();

        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        entity.DeviceId = telephonyManager.getDeviceId();

        PackageManager packageManager = c.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            entity.ApplicationName = c.getResources().getString(R.string.app_name) + "Android" + packageInfo.versionName;
        } catch (Exception ignored) {
        }

        entity.Latitude = (float) AppState.lastLocation.getLatitude();
        entity.Longitude = (float) AppState.lastLocation.getLongitude();
        // A fix counts as accurate when its accuracy radius is at most 50 meters; 35.0 is accurate
        // and 80.0 is not.
        entity.Accurate = AppState.lastLocation.getAccuracy() <= 50.0F;

        // The platform is known without the geocoder, so it is sent even when geocoding fails.
        entity.PlatformId = "2";
        Geocoder gcd = new Geocoder(c, Locale.getDefault());
        try {
            // Asks for at most one address near the stored point.
            List<Address> addresses = gcd.getFromLocation(AppState.lastLocation.getLatitude(), AppState.lastLocation.getLongitude(), 1);

            // If the geocoder returns no address, a blank Address is used, so the four fields
            // below end up null.
            Address address = new Address(new Locale("TR-tr"));
            if (addresses.size() > 0) {
                address = addresses.get(0);
            }

            entity.Locality = address.getThoroughfare();
            // The district falls back to the sub-locality when no sub-admin area is given.
            entity.District = address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getSubLocality();
            entity.City = address.getAdminArea();
            entity.Country = address.getCountryName();

        } catch (IOException e1) {
            // On an I/O error from the geocoder the address fields stay unset, and the log is
            // still sent with the coordinates.
            e1.printStackTrace();
        }

        Call<Boolean> request = ApiHolder.getApi().logLocation(UrlConstants.locationLogUrl, entity);
        request.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
            }
        });
    }
}
