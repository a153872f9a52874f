/*
 * Obtains a location fix through the Google Play services fused provider and reports it, or a
 * failure, to a LocationCallback. start connects the API client and hands over any location
 * already cached in AppState. Once connected, a single high-accuracy update is requested, and a 10
 * second timer reports failure if no fix has arrived. The locationReceived flag stops a fix from
 * reaching onLocationReceived after one was delivered, while every fix is still stored in
 * AppState. stop cancels the timer, removes the updates and disconnects.
 */
package com.brinevo.eczane.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brinevo.eczane.d.LocationCallback;
import com.brinevo.eczane.f.AppState;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationFinder implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    GoogleApiClient apiClient;
    Context context;
    LocationCallback listener;
    AtomicBoolean locationReceived;
    Handler timeoutHandler;
    Runnable timeoutRunnable;

    public LocationFinder(Context context, LocationCallback listener) {
        this.context = context;
        this.listener = listener;
        this.apiClient = new GoogleApiClient.Builder(this.context, this, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        locationReceived = new AtomicBoolean(false);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on; with both off, requestUpdates
        // reports failure at once.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A cached AppState.lastLocation is delivered at once. The client starts connecting first, so
     * a callback that stops the finder also ends the connection, and a fresh fix after that only
     * updates AppState.
     */
    public void start() {
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }

        if (AppState.lastLocation!=null){
            locationReceived.set(true);
            listener.onLocationReceived(AppState.lastLocation);
        }
    }

    public void stop() {
        // The timer is cleared first so it cannot report a failure after the finder has been
        // stopped.
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        // Updates can only be removed through a connected client, so removal is skipped while
        // still connecting, but disconnect runs in every case.
        if (apiClient.isConnected()) {
            removeUpdates();
        }
        apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void requestUpdates() {
        if (isLocationEnabled(context)) {
            locationReceived.compareAndSet(false, false);

            LocationRequest request = LocationRequest.create();
            // One update only, at high accuracy, with the interval values in milliseconds: 5 s
            // normally, 1 s at the fastest.
            request.setNumUpdates(1);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(5 * 1000);
            request.setFastestInterval(1000);

            if (this.apiClient != null && this.apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            }

            // The timer is scheduled even when the request above was skipped; after 10000 ms it
            // reports failure only if no fix was delivered meanwhile.
            timeoutHandler = new Handler();
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!locationReceived.get()) {
                        listener.onLocationFailed();
                    }
                }
            };
            timeoutHandler.postDelayed(timeoutRunnable, 10000);
        } else {
            // With no provider on, failure is reported at once unless start has already delivered
            // a cached fix.
            if (listener != null && !locationReceived.get()) {
                listener.onLocationFailed();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is reported the same way, and also not after a fix was delivered.
        if (listener != null && !locationReceived.get()) {
            listener.onLocationFailed();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is stored, including later ones, so readers of AppState see the newest
        // location.
        AppState.lastLocation=location;
        if (!locationReceived.get()) {
            locationReceived.set(true);
            listener.onLocationReceived(location);
        }
    }

    public void removeUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }
}
