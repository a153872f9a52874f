// Stand-in for Google Maps' GoogleMap: keeps markers, camera, padding and listeners in memory
// instead of drawing a map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0f;
    /** Set by a bounds update, cleared by a target update. */
    private LatLngBounds cameraBounds;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;

    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Applies the update at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    private void apply(CameraUpdate update) {
        LatLngBounds bounds = update.getBounds();
        if (bounds != null) {
            cameraBounds = bounds;
            cameraTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            cameraZoom = zoomToFit(bounds);
        } else {
            cameraBounds = null;
            cameraTarget = update.getTarget();
            if (!Float.isNaN(update.getZoom())) {
                cameraZoom = update.getZoom();
            }
        }
    }

    /** The largest zoom whose visible span (see getProjection) still holds the bounds. */
    private static float zoomToFit(LatLngBounds bounds) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360; // the bounds cross the 180th meridian
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double zoom = Math.min(log2(360 / lngSpan), log2(180 / latSpan));
        return (float) Math.max(0, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Calls callback.onMapLoaded on the main looper, as the map counts as loaded at once. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * After a bounds update the visible region is those bounds. Otherwise it is centred on the
     * target and spans 360 / 2^zoom degrees of longitude and half that of latitude (latitude
     * kept within -90..90). Padding is not taken into account.
     */
    public Projection getProjection() {
        LatLngBounds visible = cameraBounds;
        if (visible == null) {
            double lngSpan = 360 / Math.pow(2, cameraZoom);
            double latSpan = lngSpan / 2;
            double south = Math.max(-90, cameraTarget.latitude - latSpan / 2);
            double north = Math.min(90, cameraTarget.latitude + latSpan / 2);
            visible = new LatLngBounds(new LatLng(south, cameraTarget.longitude - lngSpan / 2),
                    new LatLng(north, cameraTarget.longitude + lngSpan / 2));
        }
        return new Projection(new VisibleRegion(visible));
    }

    // ---- For tests ----

    /** The markers added since the last clear(), in order of adding. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /** The bounds of the last camera update if it was a bounds update, otherwise null. */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    /** {left, top, right, bottom} as last given to setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }
}
