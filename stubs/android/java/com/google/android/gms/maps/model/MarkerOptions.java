// Stand-in for Google Maps' MarkerOptions (play-services-maps): a marker handed to
// GoogleMap.addMarker. No map is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }
}
