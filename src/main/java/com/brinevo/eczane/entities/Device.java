/*
 * Holds a notification token, a numeric platform id and a device identifier.
 */
package com.brinevo.eczane.entities;

public class Device {
    public String NotificationToken;
    public int PlatformId;
    public String DeviceIdentifier;
}
