package com.evvatec.ahmedabadautometer.utils;

import android.graphics.Bitmap;

/**
 * State the screens share while the process lives; nothing here is stored.
 */
public class AppConfig {

    /**
     * The chosen city's name, also used as the name of its fare table.
     */
    public static String cityName = "";

    /**
     * The city marked on the change-city list and its position, applied by its Done menu.
     */
    public static String selectedCity = "";
    public static int city_position;

    /**
     * True while HomeFragment shows, so Back there asks to exit instead of going home.
     */
    public static boolean isHome;

    public static boolean killApp;
    public static boolean stop_click;

    /**
     * The avatar picked in this process, shown before the stored avatar file.
     */
    public static Bitmap profileImage;

    /**
     * Path of the avatar picked on the edit screen; empty until one is picked.
     */
    public static String ImgPath = "";
}
