// Stand-in for Google Maps' CameraUpdate (play-services-maps): where GoogleMap.animateCamera is
// asked to look. No map is drawn, so it keeps nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
