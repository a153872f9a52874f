// Stand-in for Google Analytics' Tracker: sent hits are kept in memory for tests instead of going out.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /**
     * Every hit sent by any tracker, oldest first, each a copy of the map passed to send. Screen hits
     * also carry "screenName" when one was set. A test may clear this.
     */
    public static final List<Map<String, String>> sentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (HitBuilders.SCREEN_VIEW.equals(copy.get(HitBuilders.HIT_TYPE)) && screenName != null) {
            copy.put("screenName", screenName);
        }
        sentHits.add(copy);
    }
}
