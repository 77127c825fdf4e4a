/*
 * Shows a map and prices a tapped destination by straight-line distance. onCreateView binds the
 * views and asks the child map fragment for the map. onMapReady stores the map, registers this
 * fragment for taps and centres the camera. Each tap reads Util's static latitude and longitude,
 * measures the distance and clamps it to a minimum. It then looks up a fare row through
 * DatabaseHelper for AppConfig.cityName and shows the night or day column according to
 * Util.getDayNight.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.sql.SQLException;
import java.util.Locale;

/**
 * A map centred on the current location. Tapping a destination shows the straight-line distance
 * to it and the chosen city's day or night fare for that distance.
 */
public class SmartFareFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    private Context mContext;
    /**
     * Null until onMapReady. Taps can only arrive afterwards, because the click listener is
     * registered there.
     */
    private GoogleMap mMap;
    private TextView tvSmartFareKM;
    private TextView tvSmartFare;
    private ImageView ivSmartDayNight;

    public SmartFareFragment() {
        // Required empty public constructor
    }

    public static SmartFareFragment newInstance() {
        Bundle args = new Bundle();
        SmartFareFragment fragment = new SmartFareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_fare, container, false);
        mContext = getActivity();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Smart Fare").build());

        tvSmartFareKM = (TextView) view.findViewById(R.id.tvSmartFareKM);
        tvSmartFare = (TextView) view.findViewById(R.id.tvSmartFare);
        ivSmartDayNight = (ImageView) view.findViewById(R.id.ivSmartDayNight);
        Util.setTypefaceDetail(mContext, tvSmartFareKM);
        Util.setTypefaceDetail(mContext, tvSmartFare);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.smart_fare_map);
        // Without the child map fragment, no map is requested and no tap is ever handled.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
        // Refreshed before Util.latitude and Util.longitude are read.
        Util.getCurrentLocation(mContext);
        // A latitude or longitude of exactly 0 means no fix yet, so the camera stays where it is.
        if (Util.latitude != 0 && Util.longitude != 0) {
            // Zoom level 15, animated from the map's current camera.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Util.latitude, Util.longitude), 15));
        }
    }

    @Override
    public void onMapClick(LatLng dest) {
        Util.getCurrentLocation(mContext);
        if (Util.latitude == 0 || Util.longitude == 0) {
            Util.customToast((Activity) mContext, getString(R.string.error_no_location));
            return;
        }
        // distanceBetween writes the straight-line distance in metres into results[0].
        float[] results = new float[1];
        Location.distanceBetween(Util.latitude, Util.longitude, dest.latitude, dest.longitude, results);
        // Short distances are charged as the minimum, like the trip meter.
        double km = results[0] / 1000d;
        // For example, 850 m gives 0.85 km, which becomes 1.2. A distance of 3400 m gives 3.4 km,
        // which is kept.
        if (km < 1.2) {
            km = 1.2;
        }

        Cursor cursor = null;
        try {
            // The distance is passed as String.valueOf(km), so unrounded values such as 3.456789
            // reach the lookup as they are.
            cursor = new DatabaseHelper(mContext).getFareByKilometer(AppConfig.cityName, String.valueOf(km));
            // Only the first returned row is used.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                String fare;
                // A value of 1 selects the night fare and icon; any other value selects the day
                // ones.
                if (Util.getDayNight(mContext) == 1) {
                    fare = cursor.getString(cursor.getColumnIndex(Constant.NIGHT_FARE));
                    ivSmartDayNight.setImageResource(R.drawable.ic_smart_night);
                } else {
                    fare = cursor.getString(cursor.getColumnIndex(Constant.DAY_FARE));
                    ivSmartDayNight.setImageResource(R.drawable.ic_smart_day);
                }
                // Locale.US keeps a dot as the decimal mark; for example, 3.46 shows as "3.5 km".
                tvSmartFareKM.setText(String.format(Locale.US, "%.1f km", km));
                tvSmartFare.setText(getString(R.string.Rs) + " " + fare);
                // The earlier marker is cleared, so only the latest destination is marked.
                mMap.clear();
                mMap.addMarker(new MarkerOptions().position(dest));
            } else {
                // With no matching row, the previous distance, fare and marker stay on screen.
                Util.customToast((Activity) mContext, getString(R.string.error_empty_kilometer));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
