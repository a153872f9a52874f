// Stand-in for Google Maps' BitmapDescriptor: holds the bitmap used as a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the bitmap this descriptor was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
