/*
 * Runs the launch screen: it asks for account, storage and fine-location permissions, then
 * prepares the app folder, restores the chosen city from preferences and, when online, makes sure
 * an API access key and the city list are stored before routing onward. Control runs onCreate,
 * checkForPermissions, callMethodToRunTask, then through up to three network callbacks, and
 * startTimer is the only place that opens the next screen and finishes this one. The fields
 * mContext, mDatabaseHelper and slug are set before any callback reads them, and the static
 * AppConfig.cityName feeds the routing choice.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.ResponseCities;
import com.evvatec.ahmedabadautometer.client.MyClientGet;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.DownloadFile;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private Context mContext;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult, so
     * results for other requests are ignored.
     */
    private final int ARG_PERMISSIONS = 100;
    /**
     * Stored slug, read again in startTimer to route a logged-in user with no city name to
     * HomeActivity instead of city selection.
     */
    private String slug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        mContext = this;

        checkForPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // When the permissions are not all granted, nothing further runs here and the splash
        // screen stays open.
        if (requestCode == ARG_PERMISSIONS && grantResults.length > 0) {
            // Granted is 0 and denied is -1, so the sum is 0 only when all three are granted; one
            // denial gives -1, two give -2.
            if ((grantResults[0] +
                    grantResults[1] +
                    grantResults[2]) == PackageManager.PERMISSION_GRANTED) {

                callMethodToRunTask();

            }

        }
    }


    private void checkForPermissions(){
        // The order matters because the check below reads exactly indexes 0, 1 and 2.
        String[] ARG_ALL_PERMISSIONS = {
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
        };

        // Same sum test as the result callback: any denied permission makes the total negative and
        // triggers the request dialog.
        if ((ContextCompat.checkSelfPermission(mContext,ARG_ALL_PERMISSIONS[0])+
                ContextCompat.checkSelfPermission(mContext,ARG_ALL_PERMISSIONS[1])+
                ContextCompat.checkSelfPermission(mContext,ARG_ALL_PERMISSIONS[2])) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, ARG_ALL_PERMISSIONS, ARG_PERMISSIONS);

        } else callMethodToRunTask();
    }

    private void callMethodToRunTask() {
        // Created here, before any network call, because the city-list callback writes through
        // this helper.
        mDatabaseHelper = new DatabaseHelper(this);

        //Create folder directory here automatically
        Util.createFolderDirectory(mContext);
        // Starts from the stored city name; the slug lookup below replaces it when a slug is
        // present.
        AppConfig.cityName = Util.getPrefrencesString(mContext, getString(R.string.pref_strCityName));

        //get the slug from prefrences
        slug = Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug));

        // Only a null slug skips the lookup; an empty slug is still looked up.
        if (slug != null) {
            AppConfig.cityName = Util.getCityBySlug(mContext, slug);
        }
        //set on service false when user come here.
        Util.setPreferenceBoolean(mContext, getString(R.string.pref_isServiceOn), false);

        // Without internet no network call is made and routing uses only stored preferences after
        // one second.
        if (Util.isInternetAvailable(mContext)) {

            // A stored key equal to this marker means no key has been fetched yet, so the key
            // request runs first and its callback continues the flow.
            if (!Util.getAPIAccessKey(mContext).equalsIgnoreCase("access_key_not_defined")) {
                // The version update runs alongside routing; its reply only stores an id and never
                // delays or changes the next screen.
                if (!Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)).equalsIgnoreCase("")) {
                    updateAppVersion();
                }
                // Once a city list has been saved, it is not downloaded again and routing follows
                // after one second.
                if (Util.getPreferenceBoolean(mContext, getString(R.string.pref_isCityAvailable))) {
                    startTimer(1000);
                } else {
                    getCitiesAPICall();
                }
            } else {
                // get access key
                new MyClientGet(mContext, "", onAccessKeyCallComplete).execute(getResources().getString
                        (R.string.url_get_access, getResources().getString(R.string.base_url),
                                getResources().getString(R.string.public_key)));
            }
        } else {
            startTimer(1000);
        }

    }

    /**
     * To get the access key of the API
     */
    MyClientGet.OnGetCallComplete onAccessKeyCallComplete = new MyClientGet.OnGetCallComplete() {
        @Override
        public void response(String result) {
            try {
                JSONObject response = new JSONObject(result);
                // Only a success code stores the key; any other code or unparsable reply routes
                // from stored data.
                if (response.getString("response_code").equals
                        (getResources().getString(R.string.success_code))) {
                    Util.setAPIAccessKey(mContext, response.getString("access_key"));
                    // Fetched just now, so this is the first point where the cities request can
                    // carry a valid key in its URL.
                    if (!Util.getPreferenceBoolean(mContext, getString(R.string.pref_isCityAvailable))) {
                        getCitiesAPICall();
                    } else {
                        startTimer(1000);
                    }
                    /*
                     *if user already select city from get started or city selection screen
                     *then call APIs to send current version information for that city
                     **/
                    if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)))) {
                        updateAppVersion();
                    }
                } else {
                    // Without a key, routing uses only what is already stored, as offline.
                    startTimer(1000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                startTimer(1000);
            }
        }
    };

    /**
     * To get all the cities list from the API.
     */

    private void getCitiesAPICall() {
        Map<String, String> paramsmethodParameters = new HashMap<String, String>();

        Map<String, Object> params = new HashMap<String, Object>();
        // The access key is embedded in the URL, so this must run only after a key is stored; the
        // parameter map stays empty.
        params.put("url", getResources().getString(R.string.url_get_cities,
                getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        params.put("method_parameters", paramsmethodParameters);

        new MyClientPost(mContext, "", onGetAllCitiesCallComplete).execute(params);
    }

    /**
     * Http response to get the all available cities list.
     */
    MyClientPost.OnPostCallComplete onGetAllCitiesCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String result) {

            Gson obj_gson = new Gson();
            //convert string response to ResponseCities POJO
            ResponseCities obj_response_city_list = obj_gson.fromJson(result, ResponseCities.class);

            // A null parse or non-success code skips all storage and still routes below.
            if (obj_response_city_list != null && obj_response_city_list.getResponse_code().equals
                    (getResources().getString(R.string.success_code))) {
                // An empty list leaves pref_isCityAvailable unchanged here, so the next online
                // launch requests the cities again.
                if (obj_response_city_list.getAll_cities().size() != 0) {

                    Util.setPreferenceBoolean(mContext, getString(R.string.pref_isCityAvailable)
                            , true);

                    //getting the list of cities
                    for (int i = 0; i < obj_response_city_list.getAll_cities().size(); i++) {

                        //Insert single city data in database
                        mDatabaseHelper.InsertCitiesData(obj_response_city_list.getAll_cities().get(i).getCity().getCity_name(),
                                obj_response_city_list.getAll_cities().get(i).getCity().getCity_slug(),
                                obj_response_city_list.getAll_cities().get(i).getCity().getUpdate_fares_id(),
                                obj_response_city_list.getAll_cities().get(i).getCity().getImage_name(),
                                obj_response_city_list.getAll_cities().get(i).getCity().getIcon_name());

                        //store image base path and download city icon if not already present
                        String strThumbImageUrl = obj_response_city_list.getImage_path();
                        // The same base path is written on every loop pass; the last city's copy
                        // is the one kept.
                        Util.setPrefrencesString(mContext, getString(R.string.pref_strImageUrlPath), obj_response_city_list.getImage_path());
                        String strImageUrl = strThumbImageUrl + obj_response_city_list.getAll_cities().get(i).getCity().getIcon_name();

                        String strImageName = Constant.thumb + obj_response_city_list.getAll_cities().get(i).getCity().getCity_name();

                        // The icon is downloaded only when this file is absent, so existing icons
                        // are not fetched again.
                        File iconFile = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.thumb
                                + obj_response_city_list.getAll_cities().get(i).getCity().getCity_name() + ".jpg");
                        if (!iconFile.exists()) {
                            new DownloadFile(mContext, strImageUrl, strImageName).execute();
                        }

                        // Saves each city's fare-update id under the city name plus pref_postfix;
                        // a city named Pune with id "7" stores 7 under "Pune" plus that postfix.
                        Util.setPrefrencesInteger(mContext, obj_response_city_list.getAll_cities().get(i).getCity().getCity_name()
                                + getString(R.string.pref_postfix), Integer.parseInt
                                (obj_response_city_list.getAll_cities().get(i).getCity().getUpdate_fares_id()));

                        //store city slug agains city name in preferences.
                        Util.setPrefrencesString(mContext, obj_response_city_list.getAll_cities().get(i).getCity().getCity_name() + "_slug", obj_response_city_list.getAll_cities().get(i).getCity().getCity_slug());

                        //set City name for the slug
                        Util.setPrefrencesString(mContext, obj_response_city_list.getAll_cities().get(i).getCity().getCity_slug() + "_city", obj_response_city_list.getAll_cities().get(i).getCity().getCity_name());
                    }
                }
            }
            // Routing follows whatever the reply was; a failed or empty reply routes from what is
            // already stored, as offline.
            startTimer(1000);
        }
    };

    /**
     * Used to start delay timer
     */
    private void startTimer(int intTimeout) {
        // Posts to the main thread after the delay, so routing runs after any preference writes
        // already made in the calling callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent;
                // Checks run in order: the get-started hints first, then login, then city choice,
                // so a logged-out user never reaches the city screens.
                if (!Util.getPreferenceBoolean(mContext, getString(R.string.pref_isgetstarted))) {
                    intent = new Intent(mContext, StartHintShowActivity.class);
                } else {
                    if (!Util.getPreferenceBoolean(mContext, getString(R.string.pref_islogin))) {
                        intent = new Intent(mContext, LoginActivity.class);
                    } else {
                        // A user with no city name but a stored slug still goes home; only with
                        // neither set does city selection open.
                        if (TextUtils.isEmpty(AppConfig.cityName)) {
                            if (!TextUtils.isEmpty(slug)) {
                                intent = new Intent(mContext, HomeActivity.class);
                            } else {
                                intent = new Intent(mContext, StartCitySelectionActivity.class);
                            }
                        } else {
                            intent = new Intent(mContext, HomeActivity.class);
                        }
                    }
                }
                startActivity(intent);
                // Closing the splash screen keeps the back button from returning to it.
                finish();
            }
        }, intTimeout);
    }

    /**
     * To update app version of current city in API.
     */
    private void updateAppVersion() {
        // Sends the device id, a fixed device token, a fixed version value and the saved city
        // slug; the key goes in the URL as for the cities call.
        Map<String, String> paramsMethodParameters = new HashMap<String, String>();
        paramsMethodParameters.put("unique_id", Util.getUniqueId(mContext));
        paramsMethodParameters.put("device_token", "demo_testing");
        paramsMethodParameters.put("version", String.valueOf(30));

        paramsMethodParameters.put("city_slug", Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("url", getResources().getString(R.string.url_update_appversion, getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        params.put("method_parameters", paramsMethodParameters);

        new MyClientPost(mContext, "", onUpdateAppCallComplete).execute(params);
    }


    /**
     * Http response to update new app version.
     */
    MyClientPost.OnPostCallComplete onUpdateAppCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String result) {
            try {
                JSONObject response = new JSONObject(result);
                if (response.getString("response_code").equals(getResources().getString(R.string.success_code))) {
                    // Stores the fare-update id returned for the current city; a failed or
                    // unparsable reply leaves the stored value as it was.
                    Util.setPrefrencesInteger(mContext, getString(R.string.pref_current_updateId), Integer.parseInt(response.getString("updated_city_fares_id")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
