// Stand-in for Play services' FusedLocationProviderApi: passes requests on to the framework
// LocationManager's GPS provider and forwards its fixes to the fused-location listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    /** The framework listener registered for each fused-location listener. */
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    /**
     * Registers on the GPS provider of the client's context, with the request's interval as the
     * minimum time and no minimum distance, delivering on the main looper. A listener already
     * registered is re-registered with the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        removeForwarder(listener);
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Forwarder forwarder = new Forwarder(client, locationManager, listener, request.numUpdates);
        forwarders.put(listener, forwarder);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, forwarder,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        removeForwarder(listener);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private void removeForwarder(LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.locationManager.removeUpdates(forwarder);
        }
    }

    /**
     * Passes fixes on to one fused-location listener, at most numUpdates of them, and unregisters
     * itself after the last one or once its client is no longer connected.
     */
    private final class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager locationManager;
        final LocationListener target;
        int remaining;

        Forwarder(GoogleApiClient client, LocationManager locationManager, LocationListener target, int numUpdates) {
            this.client = client;
            this.locationManager = locationManager;
            this.target = target;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) {
                return;
            }
            if (!client.isConnected()) {
                unregister();
                return;
            }
            remaining--;
            if (remaining == 0) {
                unregister();
            }
            target.onLocationChanged(location);
        }

        private void unregister() {
            remaining = 0;
            if (forwarders.get(target) == this) {
                forwarders.remove(target);
            }
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
