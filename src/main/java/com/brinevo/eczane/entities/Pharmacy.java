/*
 * Serializable pharmacy record with coordinates and a Distance in kilometres from the user's
 * location.
 */
package com.brinevo.eczane.entities;

import android.location.Location;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Pharmacy implements Serializable {
    public String Address;
    public float Distance;
    public float Latitude;
    public float Longitude;
    public String Name;
    public String PhoneNumber;
    public String Id;

    public void setDistance(Location userLocation) {
        if (userLocation != null) {
            Location itemLocation = new Location("item");
            itemLocation.setLatitude(this.Latitude);
            itemLocation.setLongitude(this.Longitude);
            // distanceTo gives metres, which are divided by 1000 and rounded half-up to one
            // decimal, so 1250 m becomes 1.3 km. A null location leaves Distance unchanged.
            float distance = userLocation.distanceTo(itemLocation) / 1000;
            BigDecimal bd = new BigDecimal(distance);
            bd = bd.setScale(1, RoundingMode.HALF_UP);
            this.Distance = bd.floatValue();
        }
    }

    /**
     * A zero latitude or longitude counts as missing coordinates.
     */
    public boolean hasItemLocation() {
        return this.Latitude != 0 && this.Longitude != 0;
    }
}
