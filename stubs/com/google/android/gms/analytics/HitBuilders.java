// Stand-in for Google Analytics' HitBuilders: builds hits as plain maps with readable keys.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys: "hitType" ("screenview" or "event"); for events also "category", "action", "label" (left
 * out when null or never set) and "value" (decimal text).
 */
public class HitBuilders {
    static final String HIT_TYPE = "hitType";
    static final String SCREEN_VIEW = "screenview";

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(HIT_TYPE, SCREEN_VIEW);
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put(HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            return put("category", category);
        }

        public EventBuilder setAction(String action) {
            return put("action", action);
        }

        public EventBuilder setLabel(String label) {
            return put("label", label);
        }

        public EventBuilder setValue(long value) {
            return put("value", Long.toString(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }

        private EventBuilder put(String key, String value) {
            if (value == null) {
                hit.remove(key);
            } else {
                hit.put(key, value);
            }
            return this;
        }
    }
}
