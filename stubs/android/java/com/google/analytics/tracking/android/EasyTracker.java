// Stand-in for Google Analytics' EasyTracker (Analytics SDK v3). It keeps every hit sent in
// memory, in order; nothing leaves the device.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EasyTracker {

    private static EasyTracker sInstance;

    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void send(Map<String, String> params) {
        mSentHits.add(new HashMap<>(params));
    }
}
