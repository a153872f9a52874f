/*
 * Request body for location logging: app, platform and device ids, float coordinates with an
 * accuracy flag, and address parts.
 */
package com.brinevo.eczane.entities;

public class LocationLogRequestItem {
    public String ApplicationName;
    public String PlatformId;
    public String DeviceId;
    public float Latitude;
    public float Longitude;
    public boolean Accurate;
    public String Country;
    public String Locality;
    public String District;
    public String City;
}
