/*
 * Request body of application, platform, device, OS and model strings for logging.
 */
package com.brinevo.eczane.entities;

public class ApplicationLogRequestItem {
    public String ApplicationName;
    public String PlatformId;
    public String DeviceId;
    public String OSVersion;
    public String DeviceModel;
}
