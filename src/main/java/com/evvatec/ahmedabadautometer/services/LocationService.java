/*
 * Records GPS fixes for a trip in static state that other classes read. onStartCommand registers a
 * listener on the GPS provider, and onDestroy removes it. Each fix adds the metres from the
 * previous fix, as km, to serDistance, appends the point to Mypath, and copies the coordinates
 * into Util.latitude and Util.longitude.
 */
package com.evvatec.ahmedabadautometer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.evvatec.ahmedabadautometer.utils.Util;

/**
 * Takes GPS fixes while a trip runs. The distance travelled (km) and the path ("lat,lng/lat,lng")
 * are kept in static fields that GPSTrackingFragment resets at Start and reads at Stop.
 */
public class LocationService extends Service {

    public static double serDistance;
    public static String Mypath = "";

    private LocationManager locManager;
    /**
     * Null until the first fix, so the first fix adds no distance.
     */
    private Location previousLocation;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (previousLocation != null) {
                // distanceTo returns metres; a 250 m step adds 0.25 km.
                serDistance += previousLocation.distanceTo(location) / 1000;
            }
            // For example, a first fix gives "a,b", and the next one makes it "a,b/c,d", the
            // format DrawPathService splits on "/" and ",".
            Mypath = (Mypath.length() > 0 ? Mypath + "/" : "") + location.getLatitude() + "," + location.getLongitude();
            // These static coordinates are also what SmartFareFragment reads.
            Util.latitude = location.getLatitude();
            Util.longitude = location.getLongitude();
            previousLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Removing first keeps a single registration when the service is started again on resume.
            locManager.removeUpdates(locationListener);
            // Asks for an update at most every 2000 ms, with no minimum distance between fixes.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locManager is null if onStartCommand never ran.
        if (locManager != null) {
            locManager.removeUpdates(locationListener);
        }
    }
}
