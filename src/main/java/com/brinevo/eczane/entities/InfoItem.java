/*
 * Holds an app name, short description, store link and its list of other applications.
 */
package com.brinevo.eczane.entities;

import java.util.ArrayList;

public class InfoItem {
    public String ApplicationName;
    public String ShortDescription;
    public String StoreLink;
    public ArrayList<ApplicationItem> ApplicationList;
}
