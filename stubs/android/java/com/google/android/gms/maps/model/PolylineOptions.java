// Stand-in for Google Maps' PolylineOptions (play-services-maps): a line handed to
// GoogleMap.addPolyline. No map is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions add(LatLng... points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
