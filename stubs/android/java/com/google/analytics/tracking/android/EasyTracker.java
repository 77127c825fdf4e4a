// Stand-in for Google Analytics' EasyTracker (Analytics SDK v3). It takes the hits sent and drops
// them; nothing leaves the device.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public final class EasyTracker {

    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void send(Map<String, String> params) {
    }
}
