/*
 * Reports whether a package with the given name is installed, treating the lookup's
 * NameNotFoundException as not installed; PharmacyFragment uses it to show only the map apps
 * present.
 */
package com.brinevo.eczane.utils;

import android.content.pm.PackageManager;

import com.brinevo.eczane.GoogleAnalyticsApplication;

public class PackageChecker {

    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = GoogleAnalyticsApplication.getInstance().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
