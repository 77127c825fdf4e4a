// Stand-in for Google Maps' Marker (play-services-maps): the handle GoogleMap.addMarker returns.
package com.google.android.gms.maps.model;

public final class Marker {
}
