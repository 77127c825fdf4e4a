// Stand-in for Google Maps' MarkerOptions (play-services-maps): the position and title of a
// marker handed to GoogleMap.addMarker, which keeps it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
