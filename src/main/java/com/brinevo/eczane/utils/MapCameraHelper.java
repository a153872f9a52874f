/*
 * Builds a camera update that fits the map to a list of points. It takes the bounding box of the
 * points, widens it when it is too narrow, and frames it with about 66 dp of padding converted to
 * pixels.
 */
package com.brinevo.eczane.utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class MapCameraHelper
{
    public MapCameraHelper()
    {
    }

    public CameraUpdate getCameraUpdate(ArrayList<LatLng> latLngs)
    {
        return buildCameraUpdate(latLngs);
    }

    private CameraUpdate buildCameraUpdate(ArrayList<LatLng> latLngs)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // An empty list makes build() throw IllegalStateException, since LatLngBounds.Builder
        // needs at least one point.
        for (LatLng latLng : latLngs)
        {
            builder.include(latLng);
        }
        LatLngBounds latLngBounds = builder.build();
        latLngBounds = ensureMinimumSpan(latLngBounds);
        // dpToPx adds 0.5 before this cast truncates, which rounds to the nearest pixel: at
        // density 2, 66.25 dp gives 133.0, cast to 133.
        int padding = (int) UiUtils.dpToPx(66.25f);
        return CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
    }

    // Widens bounds that are too narrow in latitude or longitude around their edges.
    private LatLngBounds ensureMinimumSpan(LatLngBounds latLngBounds)
    {
        // The span is measured in degrees. A span under eps grows to exactly 2 * eps, since each
        // edge moves out by eps minus half the span. A single point at latitude 41.0 gives south
        // 40.995 and north 41.005. Only one axis is widened per call: when both spans are narrow,
        // as for a single point, latitude is widened and longitude stays as it is.
        final double eps = 0.005d;
        LatLng southwest = latLngBounds.southwest;
        LatLng northeast = latLngBounds.northeast;
        double southNorth = Math.abs(southwest.latitude - northeast.latitude);
        double eastWest = Math.abs(southwest.longitude - northeast.longitude);
        if (southNorth < eps)
        {
            southwest = new LatLng(southwest.latitude - (eps - southNorth / 2d), southwest.longitude);
            northeast = new LatLng(northeast.latitude + (eps - southNorth / 2d), northeast.longitude);
            latLngBounds = new LatLngBounds(southwest, northeast);
        } else if (eastWest < eps)
        {
            southwest = new LatLng(southwest.latitude, southwest.longitude - (eps - eastWest / 2d));
            northeast = new LatLng(northeast.latitude, northeast.longitude + (eps - eastWest / 2d));
            latLngBounds = new LatLngBounds(southwest, northeast);
        }
        return latLngBounds;
    }
}
