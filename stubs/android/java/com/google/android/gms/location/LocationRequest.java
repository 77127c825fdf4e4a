// Stand-in for Google Play services' LocationRequest (play-services-location): how often fixes are
// wanted. The stand-in FusedLocationApi passes the interval on to the framework LocationManager;
// the fastest interval and the priority it takes are not handed on, so they are not kept.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
