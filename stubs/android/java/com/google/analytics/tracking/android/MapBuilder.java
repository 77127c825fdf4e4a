// Stand-in for Google Analytics' MapBuilder (Analytics SDK v3): builds the hit for EasyTracker.send,
// which drops it, so it keeps no parameters.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {

    private MapBuilder() {
    }

    public static MapBuilder createAppView() {
        return new MapBuilder();
    }

    public MapBuilder set(String paramName, String paramValue) {
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>();
    }
}
