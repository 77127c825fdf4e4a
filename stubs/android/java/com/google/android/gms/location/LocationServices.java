// Stand-in for Google Play services' LocationServices (play-services-location). API lets a
// GoogleApiClient connect for location; FusedLocationApi hands the request on to the framework
// LocationManager (GPS provider), which does the work, and forwards its fixes to the app's
// listener while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> mForwarders =
                new HashMap<>();

        private FusedLocationProviderApi() {
        }

        /**
         * Asks the GPS provider for fixes at the request's interval. Needs a location permission,
         * as the framework call does. A fix that arrives after the client disconnected is dropped
         * and ends the updates.
         */
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            final LocationManager locationManager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // A listener asking again (a fragment resumed) replaces its earlier request.
            android.location.LocationListener previous = mForwarders.remove(listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!client.isConnected()) {
                        locationManager.removeUpdates(this);
                        if (mForwarders.get(listener) == this) {
                            mForwarders.remove(listener);
                        }
                        return;
                    }
                    listener.onLocationChanged(location);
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
            mForwarders.put(listener, forwarder);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval,
                    0, forwarder, Looper.getMainLooper());
        }
    }
}
