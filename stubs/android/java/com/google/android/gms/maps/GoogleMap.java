// Stand-in for Google Maps' GoogleMap (play-services-maps). No map is rendered, so it keeps only
// the map-click listener the app sets. A tap comes only from the host (a test, the start example)
// through performMapClick, and reaches that listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private OnMapClickListener mOnMapClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
    }

    /**
     * Removes the polylines and markers; none are kept.
     */
    public void clear() {
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    /**
     * Host hook: delivers a tap at point to the OnMapClickListener the app set, if any.
     */
    public void performMapClick(LatLng point) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }
}
