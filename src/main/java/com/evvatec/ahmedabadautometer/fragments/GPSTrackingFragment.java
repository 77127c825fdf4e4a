/*
 * Shows a map and runs GPS trip metering: Start launches DrawPathService, LocationService and a
 * timer on Global.mHandler, and Stop halts them and turns the distance that LocationService
 * accumulated into a fare. GetKmRs looks that distance up in the local fare table and displays the
 * fare. When called on a stop, it also stores a history row and either posts it to the server or
 * keeps a local copy with a preference flag when offline. saveAsync then parses the recorded path
 * and stored timestamps in the background to derive duration, calories and pace. Views, context,
 * database helper, map and trip results live in static fields shared by instance and static
 * methods. So doActionOnStop and stopClick need onCreateView to have run first.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.LocationBean;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.services.DrawPathService;
import com.evvatec.ahmedabadautometer.services.LocationService;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Global;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.evvatec.ahmedabadautometer.views.CustomDialog;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class GPSTrackingFragment extends Fragment implements LocationListener, GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    /**
     * Trip results filled in by saveAsync on its background thread: calories, parsed time parts,
     * duration parts and the formatted pace.
     */
    static double calBurned;
    static double TotalDistance = 0;
    static String WalkType = "walking";
    static String[] timeArr;
    static long diffSeconds;
    static long diffHours;
    static long diffMinutes;
    static String lSeconds;
    static String lMinutes;
    static String lHours;
    static String avgPace;
    /**
     * Map and result views are static so the static stop and fare methods can reach them; they
     * point at the views of the most recently created instance.
     */
    public static GoogleMap mMap;
    public static TextView tvResultFareGPS;
    public static TextView tvResultKMGPS;
    public static TextView tvStartGPS;
    public static TextView tvStopGPS;
    static Cursor mCursorKM;
    /**
     * Kept across fragment instances so onCreateView can detach a previously inflated layout from
     * its old parent.
     */
    private static View view;
    private static DatabaseHelper sDatabaseHelper;
    /**
     * Distance text handed to GetKmRs on stop, taken from LocationService.serDistance.
     */
    private static String distance = "0.0";
    /**
     * Set by doActionOnStop so that GetKmRs saves history; GetKmRs clears it again after saving or
     * when the distance is exactly "0.0".
     */
    private static boolean isStop;
    private static Context mContext;
    /**
     * Becomes false after the first stop, so later starts clear the map of the previous route.
     */
    private static boolean isFirstTime = true;
    /**
     * Server reply handler for the history post: on the success code it increments the stored last
     * history id, so the next post sends the following app_history_id.
     */
    static MyClientPost.OnPostCallComplete onGetHistoryUpdateCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String responseCode = jsonObject.getString("response_code");
                if (responseCode.equals(mContext.getResources().getString(R.string.success_code))) {
                    String last_staredLocalId = Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid));
                    // An empty stored id counts as 0, so the first success stores "1".
                    int id = Integer.parseInt(TextUtils.isEmpty(last_staredLocalId) ? "0" : last_staredLocalId) + 1;
                    Util.setPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid), String.valueOf(id));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Snapshot of LocationService.Mypath taken in stopClick for saveAsync to parse.
     */
    private static String mypath;
    /**
     * Last "time" extra delivered to the receiver, parsed as hours:minutes:seconds in saveAsync.
     */
    private static String lastUpdatedTime = "";

    private GoogleApiClient mGoogleApiClient;
    /**
     * High-accuracy fused location request used once the API client connects.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(3000)         // 3 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private LocationManager locManager;
    private ImageView ivDayNightGPS;
    private SupportMapFragment mapFragment;
    public TextView tvRsGPS;
    /**
     * Offset in milliseconds subtracted from the start time when a trip starts; "0" makes the
     * timer start from now.
     */
    private String seconds = "0";
    /**
     * Zoom level used whenever the camera is moved to the current location.
     */
    private float zoomRatio = 15;
    /**
     * Forwards each received intent to updateUI, which keeps only its "time" extra.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };

    public GPSTrackingFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static GPSTrackingFragment newInstance() {
        Bundle args = new Bundle();
        GPSTrackingFragment fragment = new GPSTrackingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored statically so static methods and the saveAsync task can use this activity as
        // their context.
        mContext = getActivity();
        Util.getCurrentLocation(mContext);

        // Removes the earlier view from its parent before a new layout is inflated into the same
        // static field.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // An InflateException is only printed, leaving view null, and init would then fail on
            // it.
            view = inflater.inflate(R.layout.fragment_gps_tracking, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // A fresh helper replaces any earlier one each time the view is created.
        sDatabaseHelper = new DatabaseHelper(mContext);
        init(view);
        // Below Lollipop the map fragment is found through the fragment manager; from Lollipop on,
        // through the child fragment manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.gps_meter_map);
        } else {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.gps_meter_map);
        }
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // The client is only built here; onResume connects it and onPause disconnects it, and
        // onConnected starts location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Asks for the map again when Play services are reported installed, so onMapReady may run
        // twice and applies the same setup each time.
        if (Global.isGooglePlayServicesIsInstalled(mContext) && mapFragment != null)
            mapFragment.getMapAsync(this);
        return view;
    }

    private void init(View view) {
        // Keeps the screen on while the meter is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        EasyTracker.getInstance(mContext).send(MapBuilder
                .createAppView()
                .set(Fields.SCREEN_NAME, "GPSTracking")
                .build());

        locManager = (LocationManager) mContext.getSystemService(getActivity().LOCATION_SERVICE);

        // Binds annotated fields, then looks up the views by id into the static fields that static
        // methods use.
        ButterKnife.bind(this, view);
        tvRsGPS = (TextView) view.findViewById(R.id.tvRsGPS);
        tvResultFareGPS = (TextView) view.findViewById(R.id.tvResultFareGPS);
        tvResultKMGPS = (TextView) view.findViewById(R.id.tvResultKMGPS);
        tvStartGPS = (TextView) view.findViewById(R.id.tvStartGPS);
        tvStopGPS = (TextView) view.findViewById(R.id.tvStopGPS);

        tvStartGPS.setOnClickListener(this);
        tvStopGPS.setOnClickListener(this);

        Util.setTypefaceDetail(mContext, tvRsGPS);
        Util.setTypefaceDetail(mContext, tvResultFareGPS);
        Util.setTypefaceDetail(mContext, tvResultKMGPS);
        Util.setTypefaceDetail(mContext, tvStartGPS);
        Util.setTypefaceDetail(mContext, tvStopGPS);
        ivDayNightGPS = (ImageView) view.findViewById(R.id.ivDayNightGPS);
        // Called here because ivDayNightGPS has just been found; setDayNightIcon needs it.
        setDayNightIcon();


    }

    @Override
    public void onStart() {
        super.onStart();
        Util.getCurrentLocation(mContext);
        setDayNightIcon();
        // A latitude or longitude of exactly 0 is treated as no fix yet, so the camera is left
        // alone.
        if (Util.latitude != 0 && Util.longitude != 0 && mMap != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Util.latitude, Util.longitude), zoomRatio));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connecting leads to onConnected, which requests fused updates.
        mGoogleApiClient.connect();
        Util.getCurrentLocation(mContext);
        setDayNightIcon();
        // If a trip was already running, the services and timer are restarted so tracking
        // continues after the fragment returns.
        if (Global.FlagStartFinish) {
            super.onResume();
            // a trip is running: restart the timer and the tracking services
            Global.startTime = System.currentTimeMillis() - Global.elapsedTimeActi;
            Global.mHandler.removeCallbacks(Global.startTimer);
            Global.mHandler.postDelayed(Global.startTimer, 0);
            Intent serviceIntent = new Intent(mContext, DrawPathService.class);
            // Passes the elapsed time as the "stage" extra, where a new trip in startClick passes
            // "0".
            serviceIntent.putExtra("stage", "" + Global.elapsedTimeActi);
            mContext.startService(serviceIntent);
            Intent serviceIntentLOC = new Intent(mContext, LocationService.class);
            mContext.startService(serviceIntentLOC);
        }

    }

    private void setDayNightIcon() {
        // A day/night value of 1 selects the night icon; any other value selects the day icon.
        int isNightMode = Util.getDayNight(mContext);
        if (isNightMode == 1) {
            ivDayNightGPS.setImageResource(R.drawable.ic_smart_night);
        } else {
            ivDayNightGPS.setImageResource(R.drawable.ic_smart_day);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setDayNightIcon();
        // Pairs with the connect in onResume.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map statically so startClick can clear it; the location layer is enabled only
        // when fine or coarse permission is granted.
        if (googleMap != null) {
            mMap = googleMap;
            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);

            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
            // With a known fix the camera zooms there. With GPS disabled a CustomDialog is shown.
            // Otherwise a new location lookup is started.
            if (Util.latitude != 0 && Util.longitude != 0) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Util.latitude, Util.longitude), zoomRatio));
            } else if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CustomDialog customDialog = new CustomDialog(mContext);
                customDialog.show();
                return;
            } else
                Util.getCurrentLocation(mContext);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {

        // Returning false leaves the map's default handling of the my-location button in place.
        return false;
    }

    /**
     * Fused updates arrive here every few seconds but are ignored; trip distance and path come
     * from LocationService.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission no updates are requested.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvStartGPS:
                // Start needs a known location and an enabled GPS provider; without a fix it
                // either shows CustomDialog when GPS is off or asks for a location again, and the
                // user must tap again.
                if (Util.latitude != 0 && Util.longitude != 0) {
                    locManager = (LocationManager) mContext.getSystemService(getActivity().LOCATION_SERVICE);
                    if (locManager.isProviderEnabled(locManager.GPS_PROVIDER)) {
                        startClick(v);
                    } else {
                        // Offers a dialog whose OK button opens the system location settings.
                        showGPSDisabledAlertToUser("Let the app use GPS to track your travel root.");
                    }
                } else if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CustomDialog customDialog = new CustomDialog(mContext);
                    customDialog.show();
                    return;
                } else
                    Util.getCurrentLocation(mContext);
                break;

            case R.id.tvStopGPS:
                doActionOnStop(v);
                break;
        }
    }

    /**
     * this method for perform action on click button for stop *
     *
     * @param v
     */
    public static void doActionOnStop(View v) {
        // Reads the distance that LocationService accumulated; isStop makes GetKmRs store a
        // history entry.
        distance = Double.toString(LocationService.serDistance);
        isStop = true;
        try {
            // Fare lookup runs before stopClick, which sends the path to saveAsync.
            GetKmRs(distance);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        stopClick(v);
        tvStopGPS.setEnabled(false);
        tvStartGPS.setEnabled(true);
    }

    public void startClick(View v) {
        // Without internet nothing starts and an error toast is shown.
        if (Util.isInternetAvailable(mContext)) {
            Util.getCurrentLocation(mContext);
            String currentCity = Util.getCurrentCityName(mContext);
            // A trip only starts when the city name from the current location matches the
            // configured city, compared without case.
            if (!currentCity.equalsIgnoreCase(AppConfig.cityName)) {
                String error = getResources().getString(R.string.error_change_city1) + " " + currentCity + ". " + getResources().getString(R.string.error_change_city2);
                Util.customToast((Activity) mContext, error);
            } else {
                tvStopGPS.setEnabled(true);
                tvStartGPS.setEnabled(false);
                Util.setPreferenceBoolean(mContext, getString(R.string.pref_isServiceOn), true);
                int isNightMode = Util.getDayNight(mContext);
                // Day mode shows the fare text "13" and night mode "20" before any distance is
                // counted.
                if (isNightMode == 0) {
                    tvResultFareGPS.setText("13");
                } else {
                    tvResultFareGPS.setText("20");
                }
                tvResultKMGPS.setText("(00.0 km)");
                // Clears the path and distance kept in LocationService so the new trip starts
                // empty.
                LocationService.Mypath = "";
                LocationService.serDistance = 0.0d;
                if (!Util.isInternetAvailable(mContext)) {
                    Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                }
                tvStopGPS.setVisibility(View.VISIBLE);
                tvStartGPS.setVisibility(View.GONE);
                // The map is cleared only after an earlier stop, removing the previous route.
                if (!isFirstTime) {
                    if (mMap != null)
                        mMap.clear();
                }
                // Guards against a second start while a trip runs, so services and timer are not
                // restarted.
                if (!Global.FlagStartFinish) {
                    Global.FlagStartFinish = true;
                    Global.startTime = System.currentTimeMillis() - Integer.parseInt(seconds);

                    Global.mHandler.removeCallbacks(Global.startTimer);
                    Global.mHandler.postDelayed(Global.startTimer, 0);

                    Intent serviceIntent = new Intent(mContext, DrawPathService.class);
                    serviceIntent.putExtra("stage", "0");
                    mContext.startService(serviceIntent);
                    Intent serviceIntentLOC = new Intent(mContext, LocationService.class);
                    mContext.startService(serviceIntentLOC);
                }
            }
        } else {
            Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
        }
    }

    /**
     * this method for perform action on click on stop button *
     *
     * @param v
     */
    public static void stopClick(View v) {
        // Clears the service-on preference and the running flag. It then stops the timer and both
        // services before copying the path for saveAsync.
        Util.setPreferenceBoolean(mContext, mContext.getString(R.string.pref_isServiceOn), false);
        isFirstTime = false;
        tvStopGPS.setVisibility(View.GONE);
        tvStartGPS.setVisibility(View.VISIBLE);
        Global.FlagStartFinish = false;
        Global.mHandler.removeCallbacks(Global.startTimer);
        Intent serviceIntent = new Intent(mContext, DrawPathService.class);
        mContext.stopService(serviceIntent);
        Intent serviceIntentLOC = new Intent(mContext, LocationService.class);
        mContext.stopService(serviceIntentLOC);
        // Must come before saveAsync runs, because the background task splits mypath on "/".
        mypath = LocationService.Mypath;
        new saveAsync().execute();
        AppConfig.stop_click = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resolves to the private unregisterReceiver declared in this class, not to a Context
        // method.
        unregisterReceiver(broadcastReceiver);
        try {
            // Removes the map fragment; any exception, such as from a detached activity, is caught
            // and printed.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mapFragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void updateUI(Intent intent) {
        // Keeps the "time" extra that saveAsync later splits on ":" to compute pace.
        lastUpdatedTime = intent.getStringExtra("time");
    }

    /**
     * Looks up the fare for a distance given as text and shows the day or night fare. When isStop
     * is set it also writes history. The SQLException is only declared and comes from no shown
     * call.
     */
    public static void GetKmRs(String mKm) throws SQLException {

        int startMeterPoint = 0;
        int endMeterPoint = 0;
        float kilometer = 0;
        if (isStop) {
            // On a stop with exactly "0.0" km nothing is looked up or saved, and isStop is
            // cleared.
            if (mKm.equals("0.0")) {
                isStop = false;
                return;
            }
        }

        // short trips are charged as the minimum distance
        if (Double.valueOf(mKm) >= 0.0 && Double.valueOf(mKm) < 1.2) {
            mKm = "1.2";
        }

        mCursorKM = sDatabaseHelper.getFareByKilometer(AppConfig.cityName, mKm);

        // Only the first row of the cursor is used; an empty or null cursor means nothing is shown
        // or stored.
        if (mCursorKM != null && mCursorKM.getCount() > 0 && mCursorKM.moveToFirst()) {

            String dayFare = mCursorKM.getString(mCursorKM.getColumnIndex(Constant.DAY_FARE));
            String nightFare = mCursorKM.getString(mCursorKM.getColumnIndex(Constant.NIGHT_FARE));
            startMeterPoint = mCursorKM.getInt(mCursorKM.getColumnIndex(Constant.START_METERPOINT));
            endMeterPoint = mCursorKM.getInt(mCursorKM.getColumnIndex(Constant.END_METERPOINT));
            kilometer = mCursorKM.getFloat(mCursorKM.getColumnIndex(Constant.KILOMETER));

            // Range text built from the row, for example start 3 and end 5 gives "3-5".
            String MeterPoint = startMeterPoint + "-" + endMeterPoint;

            // Timestamp in 12-hour form with an AM/PM marker, stored with the history row and sent
            // to the server.
            CharSequence date = DateFormat.format("dd/MM/yyyy hh:mm a", System.currentTimeMillis());

            int isNightMode = Util.getDayNight(mContext);
            if (isNightMode == 0) {
                tvResultFareGPS.setText(dayFare);
            } else {
                tvResultFareGPS.setText(nightFare);
            }

            // History is written only when the call came from a stop; other calls just update the
            // fare text.
            if (isStop) {
                if (Util.getDayNight(mContext) == 0) {
                    // The fare text must parse as a whole number; otherwise a
                    // NumberFormatException propagates out of this method.
                    sDatabaseHelper.InsertHistoryData(kilometer, MeterPoint, Integer.valueOf(dayFare), date.toString(), "In " + AppConfig.cityName + " " + mContext.getString(R.string.by_gps), AppConfig.cityName);
                    // When offline, a preference flag is set and the row is also stored in the
                    // local history table with the city slug; when online, the row is posted
                    // instead.
                    if (!Util.isInternetAvailable(mContext)) {
                        Util.setPreferenceBoolean(mContext, mContext.getString(R.string.pref_isSetHistoryCall), true);
                        sDatabaseHelper.InsertLocalHistoryData(kilometer, MeterPoint, Integer.valueOf(dayFare), date.toString(), "In " + AppConfig.cityName + " " + mContext.getString(R.string.by_gps), Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_strSlug)));

                    } else {
                        updateHistoryApiCall(String.valueOf(kilometer), MeterPoint, dayFare, date.toString(), "In " + AppConfig.cityName + " " + mContext.getString(R.string.by_gps), Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_strSlug)));
                    }
                } else {
                    sDatabaseHelper.InsertHistoryData(kilometer, MeterPoint, Integer.valueOf(nightFare), date.toString(), "In " + AppConfig.cityName + " " + mContext.getString(R.string.by_gps), AppConfig.cityName);
                    if (!Util.isInternetAvailable(mContext)) {
                        Util.setPreferenceBoolean(mContext, mContext.getString(R.string.pref_isSetHistoryCall), true);
                        sDatabaseHelper.InsertLocalHistoryData(kilometer, MeterPoint, Integer.valueOf(nightFare), date.toString(), "In " + AppConfig.cityName + " " + mContext.getString(R.string.by_gps), Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_strSlug)));
                    } else {
                        updateHistoryApiCall(String.valueOf(kilometer), MeterPoint, nightFare, date.toString(), "In " + AppConfig.cityName + " " + mContext.getString(R.string.by_gps), Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_strSlug)));
                    }
                }
                // Cleared so a later call without a stop does not save again.
                isStop = false;
            }

        }
        // The cursor is closed whether or not a row matched.
        if (mCursorKM != null) {
            mCursorKM.close();
        }

    }

    /**
     * The OK button is the only way to dismiss the dialog, since it is not cancelable.
     */
    private void showGPSDisabledAlertToUser(String string) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        String message = "<font color = 'red'>" + string + "</font>";
        alertDialogBuilder
                .setMessage(string)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    /**
     * Wraps one history record in {"History":[...]} and posts it with the user id.
     */
    private static void updateHistoryApiCall(String totalKilometer, String meterpoint, String totalFare, String time, String type, String citySlug) {
        JSONObject jsonObjectWrapper;
        JSONObject jsonObject = new JSONObject();
        try {

            // Sends the stored last id plus one, for example "4" gives 5; an empty stored value
            // sends 1.
            jsonObject.put("app_history_id", (!Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid)).equals("")) ? Integer.parseInt(Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid))) + 1 : 1);
            jsonObject.put("city_slug", citySlug);
            jsonObject.put("time", time);
            jsonObject.put("kilometer", totalKilometer);
            jsonObject.put("meterpoint", meterpoint);
            jsonObject.put("type", type);
            jsonObject.put("fare", totalFare);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);

        jsonObjectWrapper = new JSONObject();
        try {
            jsonObjectWrapper.put("History", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String historyParams = jsonObjectWrapper.toString();

        Map<String, String> getParams = new HashMap<>();
        getParams.put("user_id", Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_strUserID)));
        getParams.put("fare_data", historyParams);

        Map<String, Object> params = new HashMap<>();
        // The URL template is filled with the base URL and the API and user access keys.
        String url = mContext.getResources().getString(R.string.url_set_history, mContext.getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext));
        params.put("url", url);
        params.put("method_parameters", getParams);

        // The reply goes to onGetHistoryUpdateCallComplete, which advances the stored id only on
        // success.
        new MyClientPost(mContext, "", onGetHistoryUpdateCallComplete).execute(params);

    }

    private ContentResolver getContentResolver() {
        return null;
    }

    private LocationManager getSystemService(String name) {
        return null;
    }

    private void sendBroadcast(Intent intent) {
    }

    /**
     * Has an empty body; onDestroy calls this method.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
    }


    /**
     * Runs after a stop to derive trip duration, path points, calories and average pace from
     * static state, writing results into the static fields.
     */
    static class saveAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads a '#'-separated list of timestamps; the last two entries are taken as
                // start and end of the span.
                SharedPreferences prefs = mContext.getSharedPreferences("prefrences", Context.MODE_PRIVATE);
                String pathInString = prefs.getString("CurrPaceInCalc", "");

                long duration = 0;
                if (pathInString.length() != 0) {
                    String[] path = pathInString.split("#");
                    if (path.length >= 2) {
                        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
                        Date endTime = null;
                        Date startTime = null;
                        try {
                            endTime = format.parse(path[path.length - 1]);
                            startTime = format.parse(path[path.length - 2]);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                        // If a parse fails the dates stay null, the NullPointerException reaches
                        // the outer catch, and the rest of the task is skipped.
                        duration = endTime.getTime() - startTime.getTime();
                        // For example 3725000 ms gives 1 hour, 2 minutes and 5 seconds; hours wrap
                        // at 24.
                        diffSeconds = duration / 1000 % 60;
                        diffMinutes = duration / (60 * 1000) % 60;
                        diffHours = duration / (60 * 60 * 1000) % 24;
                    }
                }

                ArrayList<LocationBean> beanArrayList = new ArrayList<LocationBean>();

                // The path holds points separated by "/", each "lat,lng"; for example
                // "1.5,2.5/3.0,4.0" gives two beans. The first value sets latitude and any later
                // value sets longitude.
                String[] tokenizeArr = mypath.split("/");

                for (int i = 0; i < tokenizeArr.length; i++) {

                    String[] latLog = tokenizeArr[i].split(",");

                    LocationBean bean = new LocationBean();

                    for (int h = 0; h < latLog.length; h++) {
                        if (h == 0) {
                            bean.setLati(Double.parseDouble(latLog[h]));
                        } else {
                            bean.setLongi(Double.parseDouble(latLog[h]));
                        }
                    }
                    beanArrayList.add(bean);
                }

                // Calories use a fixed walk type, a weight of 70 in kilograms and TotalDistance in
                // miles.
                calBurned = Global.CalCaleryBurned(mContext, WalkType, "kilo gram", "70", "mile", GPSTrackingFragment.TotalDistance);


                // Pace is computed only after a time string has been received from the broadcast.
                if ((lastUpdatedTime.length() != 0) & (lastUpdatedTime != null)) {
                    timeArr = lastUpdatedTime.split(":");
                    // The first part is hours, the second minutes, and any further part is stored
                    // as seconds.
                    for (int i = 0; i < timeArr.length; i++) {
                        if (i == 0) {
                            lHours = timeArr[i];
                        } else if (i == 1) {

                            lMinutes = timeArr[i];
                        } else {
                            lSeconds = timeArr[i];
                        }
                    }

                    // For example, "00:10:30" is 630 s. Divided by a TotalDistance of 2, that
                    // gives 315 s per kilometre, which is then split into hours, minutes and
                    // seconds.
                    double paceSeconds = Double.parseDouble("" + (Integer.parseInt(lHours) * 3600 +
                            Integer.parseInt(lMinutes) * 60 + Integer.parseInt(lSeconds)));
                    paceSeconds = paceSeconds / GPSTrackingFragment.TotalDistance;
                    avgPace = "" + Global.decimTime.format(paceSeconds / 3600) + ":" + Global.decimTime.format((paceSeconds / 60) % 60) + ":" +
                            Global.decimTime.format((paceSeconds % 60));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // This local shadows the static distance field, so the static value stays as
            // doActionOnStop set it.
            String distance = Double.toString(LocationService.serDistance);
        }
    }
}
