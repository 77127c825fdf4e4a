// Stand-in for Google Analytics' MapBuilder (Analytics SDK v3): builds the parameter map of a hit
// for EasyTracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {

    private final Map<String, String> mParams = new HashMap<>();

    private MapBuilder() {
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public MapBuilder set(String paramName, String paramValue) {
        mParams.put(paramName, paramValue);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mParams);
    }
}
