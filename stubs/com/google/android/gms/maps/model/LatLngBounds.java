// Stand-in for Google Maps' LatLngBounds: a latitude/longitude rectangle given by its corners.
package com.google.android.gms.maps.model;

/**
 * A rectangle given by two corners, whose contains() treats a west edge greater than the east edge
 * as crossing the 180th meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        // The bounds cross the 180th meridian.
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Collects points and builds the smallest bounds holding all of them. */
    public static final class Builder {
        private boolean empty = true;
        private double south;
        private double west;
        private double north;
        private double east;

        public Builder include(LatLng point) {
            if (empty) {
                south = north = point.latitude;
                west = east = point.longitude;
                empty = false;
            } else {
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                // Longitudes take a plain min and max, unlike the Maps builder, which picks the
                // narrower way round: 170 and -170 give west -170, east 170 here, not a 20-degree
                // span across the 180th meridian.
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
