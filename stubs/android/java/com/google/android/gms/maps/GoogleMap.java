// Stand-in for Google Maps' GoogleMap (play-services-maps). No map is rendered: it keeps what it
// is told (settings, listeners, camera target, polylines and markers). A tap comes only from the
// host (a test, the start example) through performMapClick, and reaches the listener the app set.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private boolean mMyLocationEnabled;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
    private OnMapClickListener mOnMapClickListener;
    private LatLng mCameraTarget;
    private float mCameraZoom;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        mCameraZoom = update.mZoom;
    }

    /**
     * Removes the polylines and markers.
     */
    public void clear() {
        mPolylines.clear();
        mMarkers.clear();
    }

    public Polyline addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        return new Polyline();
    }

    public Marker addMarker(MarkerOptions options) {
        mMarkers.add(options);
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
