/*
 * Runs the GPS trip meter and the smart-fare map on HomeActivity. A trip is started with a
 * simulated fix, the services the app asked for are created by hand, the fix is moved, and the
 * tests check the distance, the fare, the saved history and the posted history. CityGeocoder makes
 * every reverse lookup report the locality held in its static field, and that locality decides
 * whether the fix lies in the chosen city. Fares are compared through fare(day, night), which
 * picks the value for the current time of day, so the tests hold at any hour. drive only feeds
 * locations, so startTrip must run first to start the services that consume them.
 */
package com.evvatec.ahmedabadautometer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.bean.History;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.services.DrawPathService;
import com.evvatec.ahmedabadautometer.services.LocationService;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.evvatec.ahmedabadautometer.DrawerScreensTest.dialogButton;
import static com.evvatec.ahmedabadautometer.DrawerScreensTest.screen;
import static com.evvatec.ahmedabadautometer.DrawerScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripMeterTest extends AppTestBase {

    /**
     * The starting fix, placed in Ahmedabad, used by every trip.
     */
    private static final double LAT = 23.0225, LNG = 72.5714;

    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * This field is static and keeps its last value between starts, so each path sets it
         * before tapping Start.
         */
        static String locality;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(locality);
            return Collections.singletonList(address);
        }
    }

    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Sets the provider's enabled flag and its last known fix together; a null fix means no fix is
     * known.
     */
    private void gps(boolean on, Location fix) {
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current elapsed realtime, so each fix carries the time it was
        // made.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** GPS on with a fix in Ahmedabad, menu GPS tracking, Start; runs the services the app starts. */
    private View startTrip(HomeActivity home) {
        CityGeocoder.locality = "Ahmedabad";
        gps(true, at(LAT, LNG));
        shadowOf(home).clickMenuItem(R.id.action_gps_tracking);
        View meter = screen(home);
        // Clearing the queue here means runServices sees only the services the Start tap asked
        // for.
        shadowOf(app).clearStartedServices();
        tap(meter, R.id.tvStartGPS);
        // Started services are only queued here, so runServices builds and starts each one.
        runServices();
        return meter;
    }

    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each queued intent is taken once. Any service that is not DrawPathService is built
            // as LocationService.
            if (intent.getComponent().getClassName().equals(DrawPathService.class.getName())) {
                Robolectric.buildService(DrawPathService.class, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Drives north about km kilometres, letting the meter refresh. */
    private void drive(double km) {
        gps().simulateLocation(at(LAT, LNG));
        advance(3000);
        // One degree of latitude is taken as 111.2 km, so km / 111.2 degrees north covers about km
        // kilometres; for 1.5 that is about 0.0135°. The 3000 ms advances let the meter refresh
        // after each fix.
        gps().simulateLocation(at(LAT + km / 111.2, LNG));
        advance(3000);
    }

    private String fare(int day, int night) {
        // getDayNight returning 1 selects the night fare; any other value selects the day fare.
        return String.valueOf(Util.getDayNight(app) == 1 ? night : day);
    }

    @Test
    public void tripShowsDistanceAndFareThenStopSavesAndPostsIt() {
        HomeActivity home = signIn();
        View meter = startTrip(home);
        drive(1.5);
        assertEquals("(1.5 km)", text(meter, R.id.tvResultKMGPS));
        // 1.5 km on the default table costs 22 by day or 28 by night.
        assertEquals(fare(22, 28), text(meter, R.id.tvResultFareGPS));

        tap(meter, R.id.tvStopGPS);
        waitUntil(() -> server.getHistory("1").size() == 1);
        Map<String, String> posted = server.getHistory("1").get(0);
        // The posted record holds kilometer 1.6, though the screen showed 1.5, along with
        // meterpoint "7-9", the shown fare and the city slug. Joining them into one string checks
        // all four fields with a single assert.
        assertEquals("1.6 7-9 " + fare(22, 28) + " ahmedabad", posted.get("kilometer") + " " + posted.get("meterpoint")
                + " " + posted.get("fare") + " " + posted.get("city_slug"));
        // The trip is also saved in the local history table, and Start is shown again once the
        // trip has stopped.
        assertEquals(1, new DatabaseHelper(app).getAllHistory(Constant.TABLE_HISTORY).size());
        assertEquals(View.VISIBLE, meter.findViewById(R.id.tvStartGPS).getVisibility());
    }

    @Test
    public void shortTripIsChargedTheMinimumAndQueuedOffline() {
        List<Map<String, String>> rows = new ArrayList<>();
        // Each row gives kilometer, start and end meter points, day fare and night fare, in the
        // order of keys below.
        for (String[] fare : new String[][]{{"1.0", "1", "2", "15", "19"}, {"1.2", "3", "5", "18", "23"}, {"2", "6", "8", "27", "34"}}) {
            Map<String, String> row = new HashMap<>();
            String[] keys = {"kilometer", "start_meter_point", "end_meter_point", "day_fare", "night_fare"};
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], fare[i]);
            }
            rows.add(row);
        }
        // a first row under 1.2 km, which a short trip must not be charged
        server.setCityFares("ahmedabad", "3", rows);
        HomeActivity home = signIn();
        View meter = startTrip(home);
        drive(0.5);
        // A 0.5 km trip is charged the 1.2 km row's 18 or 23, not the 1.0 km row's 15 or 19.
        assertEquals(fare(18, 23), text(meter, R.id.tvResultFareGPS));
        // Stopping while offline queues the trip in TABLE_HISTORY_LOCAL at 1.2 km and sets
        // pref_isSetHistoryCall, and nothing reaches the server.
        setOffline();
        tap(meter, R.id.tvStopGPS);
        advance(1000);
        History queued = new DatabaseHelper(app).getAllHistory(Constant.TABLE_HISTORY_LOCAL).get(0);
        assertEquals(1.2f, queued.getKilometer(), 0.001);
        assertEquals(fare(18, 23), String.valueOf(queued.getFare()));
        assertTrue(Util.getPreferenceBoolean(app, app.getString(R.string.pref_isSetHistoryCall)));
        assertTrue(server.getHistory("1").isEmpty());
    }

    @Test
    public void startNeedsFixGpsAndTheChosenCity() {
        HomeActivity home = signIn();
        // With GPS off and no fix, opening the meter shows the "GPS is off" dialog, and Yes opens
        // the location settings.
        gps(false, null);
        shadowOf(home).clickMenuItem(R.id.action_gps_tracking);
        View meter = screen(home);
        Dialog gpsOff = ShadowDialog.getLatestDialog();
        assertTrue(text(gpsOff.getWindow().getDecorView(), R.id.txt_dia).startsWith("GPS is off"));
        dialogButton(gpsOff, R.id.btn_yes);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).clearStartedServices();

        // With GPS on but no fix known, Start starts no service.
        gps(true, null);
        tap(meter, R.id.tvStartGPS);
        assertNull(shadowOf(app).getNextStartedService());

        CityGeocoder.locality = "Surat";
        // A fix that geocodes to Surat while Ahmedabad is chosen gives a toast naming Surat and
        // starts no service.
        gps(true, at(21.1702, 72.8311));
        tap(meter, R.id.tvStartGPS);
        tap(meter, R.id.tvStartGPS);
        waitForToast(app.getString(R.string.error_change_city1) + " Surat. " + app.getString(R.string.error_change_city2));
        assertNull(shadowOf(app).getNextStartedService());

        CityGeocoder.locality = "Ahmedabad";
        // With a fix known but the provider off, Start asks through an alert, and its positive
        // button opens the location settings.
        gps(false, at(LAT, LNG));
        tap(meter, R.id.tvStartGPS);
        AlertDialog askGps = ShadowAlertDialog.getLatestAlertDialog();
        askGps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void drawerOrMenuDuringTripOffersToStopIt() {
        HomeActivity home = signIn();
        View meter = startTrip(home);
        // The drawer lives in the activity's private field "result", so it is read by reflection.
        Drawer.Result drawer = ReflectionHelpers.getField(home, "result");
        // Opening the drawer during a trip asks whether to stop it, and No keeps pref_isServiceOn
        // true.
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        advance(100);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("GPS tracking is running. Do you want to stop it?", text(ask.getWindow().getDecorView(), R.id.txt_dia));
        dialogButton(ask, R.id.btn_no);
        assertTrue(Util.getPreferenceBoolean(app, app.getString(R.string.pref_isServiceOn)));
        // Back on the question keeps the trip running, as No does
        drawer.getDrawerLayout().closeDrawer(drawer.getSlider(), false);
        drawer.getDrawerLayout().openDrawer(drawer.getSlider(), false);
        advance(100);
        ShadowDialog.getLatestDialog().onBackPressed();
        advance(100);
        assertTrue(Util.getPreferenceBoolean(app, app.getString(R.string.pref_isServiceOn)));

        shadowOf(home).clickMenuItem(R.id.action_gps_tracking);
        // Yes from the menu stops the trip: the flag clears, Start shows again and DrawPathService
        // is stopped.
        dialogButton(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        assertFalse(Util.getPreferenceBoolean(app, app.getString(R.string.pref_isServiceOn)));
        assertEquals(View.VISIBLE, meter.findViewById(R.id.tvStartGPS).getVisibility());
        assertEquals(DrawPathService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // a trip stopped before it moved saves nothing, now or during the next trip
        tap(meter, R.id.tvStartGPS);
        runServices();
        drive(1.5);
        assertTrue(server.getHistory("1").isEmpty());
        assertTrue(new DatabaseHelper(app).getAllHistory(Constant.TABLE_HISTORY).isEmpty());
    }

    @Test
    public void smartFareGivesDistanceAndFareForTappedDestinationOnlineOnly() {
        HomeActivity home = signIn();
        gps(true, null);
        shadowOf(home).clickMenuItem(R.id.action_smart_fare);
        advance(100);
        Fragment smart = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // A one-element array lets the lambda store the map it is handed.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) smart.getChildFragmentManager().findFragmentById(R.id.smart_fare_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // Gives the map callback time to run before the map is used.
        advance(100);
        // each tap measures from the fix the device has now
        gps(true, at(LAT, LNG));
        // The tap lies 0.02° north, about 0.02 × 111.2 = 2.2 km from the fix, so the fare shown is
        // 32 by day or 40 by night with the Rs prefix.
        map[0].performMapClick(new LatLng(LAT + 0.02, LNG));
        assertEquals("2.2 km", text(smart.getView(), R.id.tvSmartFareKM));
        assertEquals(app.getString(R.string.Rs) + " " + fare(32, 40), text(smart.getView(), R.id.tvSmartFare));
        gps(true, at(LAT + 0.02, LNG));
        map[0].performMapClick(new LatLng(LAT + 0.02, LNG));
        // Tapping at the fix itself shows 1.2 km rather than 0.
        assertEquals("1.2 km", text(smart.getView(), R.id.tvSmartFareKM));

        setOffline();
        shadowOf(home).clickMenuItem(R.id.action_smart_fare);
        waitForToast(app.getString(R.string.error_no_internet));
        // Offline, the menu only shows the no-internet toast and leaves the same fragment in
        // place.
        assertSame(smart, home.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }
}
