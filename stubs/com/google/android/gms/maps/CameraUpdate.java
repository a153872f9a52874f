// Stand-in for Google Maps' CameraUpdate: a camera change, either to a target (with or without
// a new zoom) or to fit a bounds with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** For tests: the new camera target, or null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** For tests: the new zoom, or NaN when the update keeps the current zoom. */
    public float getZoom() {
        return zoom;
    }

    /** For tests: the bounds to fit, or null for a target update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** For tests: the padding in pixels around the bounds (0 for a target update). */
    public int getPadding() {
        return padding;
    }
}
