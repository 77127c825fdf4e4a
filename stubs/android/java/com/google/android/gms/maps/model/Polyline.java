// Stand-in for Google Maps' Polyline (play-services-maps): the handle GoogleMap.addPolyline returns.
package com.google.android.gms.maps.model;

public final class Polyline {
}
