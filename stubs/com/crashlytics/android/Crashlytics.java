// Stand-in for Crashlytics' Crashlytics kit: an empty object to pass to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
