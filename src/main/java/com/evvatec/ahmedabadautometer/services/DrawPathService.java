package com.evvatec.ahmedabadautometer.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evvatec.ahmedabadautometer.fragments.GPSTrackingFragment;

import java.sql.SQLException;
import java.util.Locale;

/**
 * While a trip runs, refreshes the trip screen every 3 seconds: the distance so far, the fare for
 * it (display only) and the path drawn on the map. The data comes from LocationService.
 */
public class DrawPathService extends Service {

    private static final long INTERVAL = 3000;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable drawPath = new Runnable() {
        @Override
        public void run() {
            if (GPSTrackingFragment.tvResultKMGPS != null) {
                GPSTrackingFragment.tvResultKMGPS.setText(String.format(Locale.US, "(%.1f km)", LocationService.serDistance));
            }
            try {
                GPSTrackingFragment.GetKmRs(String.valueOf(LocationService.serDistance));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            String path = LocationService.Mypath;
            if (GPSTrackingFragment.mMap != null && path != null && path.length() > 0) {
                String[] points = path.split("/");
                LatLng[] latLngs = new LatLng[points.length];
                for (int i = 0; i < points.length; i++) {
                    String[] latLng = points[i].split(",");
                    latLngs[i] = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                }
                GPSTrackingFragment.mMap.addPolyline(new PolylineOptions().add(latLngs).width(8).color(Color.BLUE));
            }
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "stage" extra holds the elapsed trip time; the timer itself is kept by Global.startTimer.
        // Removing first keeps a single runnable queued when the service is started again on resume.
        mHandler.removeCallbacks(drawPath);
        mHandler.post(drawPath);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(drawPath);
    }
}
