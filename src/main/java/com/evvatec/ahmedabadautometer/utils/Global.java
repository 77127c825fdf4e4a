package com.evvatec.ahmedabadautometer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The GPS trip meter's shared state: whether a trip runs, its clock, and the helpers it uses.
 */
public class Global {

    /**
     * True from Start to Stop of a trip.
     */
    public static boolean FlagStartFinish = false;

    /**
     * When the trip started, moved back on resume so that now - startTime stays the trip's time.
     */
    public static long startTime;

    /**
     * The trip's elapsed time in milliseconds, kept current by startTimer.
     */
    public static long elapsedTimeActi;

    public static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Updates elapsedTimeActi and posts itself again a second later while a trip runs. Callers
     * remove it from mHandler before posting it, and at Stop.
     */
    public static Runnable startTimer = new Runnable() {
        @Override
        public void run() {
            elapsedTimeActi = System.currentTimeMillis() - startTime;
            if (FlagStartFinish) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Two-digit format for the hours, minutes and seconds of a pace, e.g. 5 gives "05".
     */
    public static DecimalFormat decimTime = new DecimalFormat("00");

    public static boolean isGooglePlayServicesIsInstalled(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The calories burned over distance for a body of weight. The weight is in kilograms unless
     * weightUnit names pounds; the distance is in kilometres unless distanceUnit is "mile".
     * Moving one kilogram of body weight over one kilometre burns about 1 kcal running and about
     * 0.5 kcal walking, so calories = factor * kg * km; e.g. 70 kg walking 2 km gives 70.
     */
    public static double CalCaleryBurned(Context context, String walkType, String weightUnit, String weight,
                                         String distanceUnit, double distance) {
        double kilograms = Double.parseDouble(weight);
        String unit = weightUnit.toLowerCase(Locale.US);
        if (unit.contains("pound") || unit.contains("lb")) {
            kilograms = kilograms * 0.45359237;
        }

        double kilometres = distance;
        if (distanceUnit.equalsIgnoreCase("mile")) {
            kilometres = distance * 1.609344;
        }

        double kcalPerKgPerKm = walkType.equalsIgnoreCase("running") ? 1.0 : 0.5;
        return kcalPerKgPerKm * kilograms * kilometres;
    }
}
