// Stand-in for Google Maps' UiSettings (play-services-maps): keeps the map's control settings;
// nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mCompassEnabled;
    private boolean mZoomControlsEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
