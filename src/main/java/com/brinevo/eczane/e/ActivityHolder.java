/*
 * Holds one Activity reference, which starts null and is set through setActivity.
 */
package com.brinevo.eczane.e;

import android.app.Activity;

public class ActivityHolder {

    Activity activity;

    public static ActivityHolder newInstance() {
        return new ActivityHolder();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
