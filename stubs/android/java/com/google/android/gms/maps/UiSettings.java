// Stand-in for Google Maps' UiSettings (play-services-maps): takes the map's control settings;
// nothing is drawn, so it keeps none.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
