/*
 * Callback contract for reporting a received Location or a failed lookup.
 */
package com.brinevo.eczane.d;

import android.location.Location;

public interface LocationCallback {
    void onLocationReceived(Location location);
    void onLocationFailed();
}
