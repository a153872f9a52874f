/*
 * Request body for sendFeedback: a pharmacy id, a coordinate pair, free text and a device id.
 */
package com.brinevo.eczane.entities;

public class FeedbackRequestItem {
    public String PharmacyId;
    public double Latitude;
    public double Longitude;
    public String Description;
    public String DeviceId;

    /**
     * Every field is set once here; the class has no other constructor.
     */
    public FeedbackRequestItem(String pharmacyId, double latitude, double longitude, String description, String deviceId) {
        this.PharmacyId = pharmacyId;
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.Description = description;
        this.DeviceId = deviceId;
    }
}
