/*
 * Request body pairing a notification token with application, device and platform ids.
 */
package com.brinevo.eczane.entities;

public class PushNotificationRequestItem {
    public String NotificationToken;
    public int ApplicationId;
    public String DeviceId;
    public String PlatformId;
}
