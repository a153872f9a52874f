package com.brinevo.eczane.entities;

/**
 * One of the other apps on the about screen; isInstalled is set on the device, not by the server.
 */
public class ApplicationItem {
    public String PackageName;
    public String ApplicationName;
    public String IconPath;
    public String StoreLink;
    public boolean isInstalled;
}
