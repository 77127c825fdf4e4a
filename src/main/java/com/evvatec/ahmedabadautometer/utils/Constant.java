package com.evvatec.ahmedabadautometer.utils;

/**
 * Names shared by the database and the image files: the database, its tables and columns, the
 * suffix of each city's fare table and the prefixes of the stored image names.
 */
public class Constant {

    public static final String DATABASE_NAME = "autometer.db";

    // Tables
    public static final String TABLE_CITIES = "cities";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_HISTORY_LOCAL = "history_local";

    // Columns of the cities table
    public static final String CITY_ID = "city_id";
    public static final String CITY_NAME = "city_name";
    public static final String CITY_SLUG = "city_slug";
    public static final String CITY_UPDATE_ID = "city_update_id";
    public static final String CITY_IMAGE_NAME = "city_image_name";
    public static final String CITY_ICON_NAME = "city_icon_name";

    // Columns of both history tables
    public static final String HISTORY_ID = "history_id";
    public static final String HISTORY_KM = "history_km";
    public static final String HISTORY_MP = "history_mp";
    public static final String HISTORY_FARE = "history_fare";
    public static final String HISTORY_TIME = "history_time";
    public static final String HISTORY_TYPE = "history_type";
    public static final String HISTORY_CITY = "history_city";

    // Columns of a city's fare table
    public static final String ID = "id";
    public static final String KILOMETER = "kilometer";
    public static final String DAY_FARE = "day_fare";
    public static final String NIGHT_FARE = "night_fare";
    public static final String START_METERPOINT = "start_meterpoint";
    public static final String END_METERPOINT = "end_meterpoint";

    /**
     * A city's fare table is named city + _FARES, e.g. "Pune_fares".
     */
    public static final String _FARES = "_fares";

    // Image names in the Images folder, each stored as name + ".jpg"
    public static final String thumb = "thumb_";
    public static final String mainBG = "mainBG_";
    public static final String img_avatar = "img_avatar";
}
