package com.evvatec.ahmedabadautometer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers the screens share: preferences, network, keyboard, fonts, location and sign-out.
 */
public class Util {

    /**
     * The SharedPreferences file every preference lives in; GPSTrackingFragment opens it by this
     * name too.
     */
    private static final String PREFERENCES_NAME = "prefrences";

    private static final String KEY_API_ACCESS_KEY = "api_access_key";
    private static final String KEY_USER_ACCESS_KEY = "user_access_key";

    /**
     * Read by SplashActivity and HomeActivity as "no API access key stored yet".
     */
    private static final String ACCESS_KEY_NOT_DEFINED = "access_key_not_defined";

    /**
     * The last known location, set by getCurrentLocation and kept current by LocationService. 0
     * means no fix yet.
     */
    public static double latitude;
    public static double longitude;

    /**
     * The dialog shown by showProgressWithMessage; its callers dismiss it.
     */
    public static Dialog dialogProgressWithMsg;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unset key reads "".
     */
    public static String getPrefrencesString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setPrefrencesString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * An unset key reads false.
     */
    public static boolean getPreferenceBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * An unset key reads 0.
     */
    public static int getPreferenceInteger(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setPrefrencesInteger(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    /**
     * Reads "access_key_not_defined" until a key is stored.
     */
    public static String getAPIAccessKey(Context context) {
        return getPreferences(context).getString(KEY_API_ACCESS_KEY, ACCESS_KEY_NOT_DEFINED);
    }

    public static void setAPIAccessKey(Context context, String accessKey) {
        setPrefrencesString(context, KEY_API_ACCESS_KEY, accessKey);
    }

    /**
     * Reads "" while no user is signed in.
     */
    public static String getUserAccessKey(Context context) {
        return getPrefrencesString(context, KEY_USER_ACCESS_KEY);
    }

    public static void setUserAccessKey(Context context, String userKey) {
        setPrefrencesString(context, KEY_USER_ACCESS_KEY, userKey);
    }

    /**
     * The city name stored under slug + "_city" by the city-list callbacks; "" for an unknown
     * slug.
     */
    public static String getCityBySlug(Context context, String slug) {
        return getPrefrencesString(context, slug + "_city");
    }

    /**
     * The slug stored under city + "_slug" by the city-list callbacks; "" for an unknown city.
     */
    public static String getSlugByCity(Context context, String city) {
        return getPrefrencesString(context, city + "_slug");
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The manifest's versionName, or "" if the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Makes the Images folder that the city icons, backgrounds and the avatar are stored in.
     */
    public static void createFolderDirectory(Context context) {
        File folder = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static void customToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the same progress dialog as MyClientGet and keeps it in dialogProgressWithMsg. The
     * caller dismisses it.
     */
    public static void showProgressWithMessage(Context context, String message) {
        dialogProgressWithMsg = createProgressDialog(context, message);
        dialogProgressWithMsg.setCancelable(false);
        dialogProgressWithMsg.show();
    }

    /**
     * The dialog_api_progress dialog with message, as MyClientGet builds it; MyClientPost uses it
     * too.
     */
    public static Dialog createProgressDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_api_progress);
        TextView tvProgressTitle = (TextView) dialog.findViewById(R.id.tvProgressTitle);
        tvProgressTitle.setText(message);
        ProgressBar apiProgressBar = (ProgressBar) dialog.findViewById(R.id.apiProgressBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        apiProgressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.MULTIPLY);
        return dialog;
    }

    public static void closeKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the field holds nothing but blanks.
     */
    public static boolean isEmptyEditText(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The app's three text faces are system fonts: regular for input and buttons, light for
     * details and medium for titles.
     */
    public static void setTypeface(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public static void setTypefaceDetail(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public static void setTypefaceTitle(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * 1 in the night-fare hours, from midnight up to 5 am by the device clock, else 0.
     */
    public static int getDayNight(Context context) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour < 5) {
            return 1;
        }
        return 0;
    }

    /**
     * A GET of url; returns the reply body (the error body for an HTTP error status), or null
     * when the request fails. Runs on the calling thread.
     */
    public static String NetworkOperation(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            return readReply(connection);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body of connection's reply, the error body for an HTTP error status, or null when there
     * is none. MyClientPost reads its replies with it too.
     */
    public static String readReply(HttpURLConnection connection) throws IOException {
        InputStream inputStream = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (inputStream == null) {
            return null;
        }
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        StringBuilder body = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            body.append(buffer, 0, count);
        }
        reader.close();
        return body.toString();
    }

    /**
     * The file path of a picked image from the MediaStore DATA column, or null when the uri has
     * no row.
     */
    public static String getPath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
        cursor.close();
        return path;
    }

    /**
     * Forgets the signed-in user and the user's history. The API access key, the cities, fares
     * and chosen city, the get-started flag and pref_isloginGoogle (which HomeActivity reads and
     * clears itself right after) are kept.
     */
    public static void signOut(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_islogin));
        editor.remove(context.getString(R.string.pref_strUserID));
        editor.remove(context.getString(R.string.pref_strUserName));
        editor.remove(context.getString(R.string.pref_strUserEmail));
        editor.remove(context.getString(R.string.pref_strUserMobile));
        editor.remove(context.getString(R.string.pref_strAvatarURL));
        editor.remove(KEY_USER_ACCESS_KEY);
        editor.remove(context.getString(R.string.pref_intSocial));
        editor.remove(context.getString(R.string.pref_isloginFb));
        editor.remove(context.getString(R.string.pref_isGetHistoryCall));
        editor.remove(context.getString(R.string.pref_isSetHistoryCall));
        editor.remove(context.getString(R.string.pref_last_historyid));
        editor.commit();

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.clearTableData(Constant.TABLE_HISTORY);
        databaseHelper.clearTableData(Constant.TABLE_HISTORY_LOCAL);
    }

    /**
     * Sets latitude and longitude from the last known GPS location, else the last known network
     * location. Without a location permission, or without any last location, they keep their
     * values.
     */
    public static void getCurrentLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * The locality of (latitude, longitude), or "" when the geocoder knows none.
     */
    public static String getCurrentCityName(Context context) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null) {
                return addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
