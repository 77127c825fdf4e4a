/*
 * Refreshes the stored city list as a started service. onStartCommand checks connectivity and
 * posts to the cities URL with an empty form. The callback parses the reply with Gson, empties and
 * refills the cities table, saves the image path and per-city preferences, and starts a download
 * for each city's missing icon. stopSelf ends the service on both paths, and START_NOT_STICKY
 * keeps the system from restarting it after it is killed.
 */
package com.evvatec.ahmedabadautometer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.City;
import com.evvatec.ahmedabadautometer.bean.ResponseCities;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.DownloadFile;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the city list again in the background and stores it the way ChangeCityFragment does
 * (cities table, image path, per-city preferences, missing icons), then stops itself.
 */
public class CityUpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Util.isInternetAvailable(this)) {
            getCitiesAPICall();
        } else {
            // With no connection, the service stops at once and leaves the table and preferences
            // untouched.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void getCitiesAPICall() {
        Map<String, Object> method_parameters = new HashMap<>();
        Map<String, Object> apiParams = new HashMap<>();

        apiParams.put("url", getResources()
                .getString(
                        R.string.url_get_cities,
                        getResources().getString(R.string.base_url),
                        Util.getAPIAccessKey(this))
        );
        // An empty parameter map produces an empty form body.
        apiParams.put("method_parameters", method_parameters);

        // No message, so no progress dialog is shown from the service.
        MyClientPost clientObject = new MyClientPost(this, "", onGetAllCitiesCallComplete);
        clientObject.execute(apiParams);
    }

    MyClientPost.OnPostCallComplete onGetAllCitiesCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String result) {
            try {
                // Gson yields null for a null reply. The table is then still cleared before the
                // null response object throws, and the exception is caught below.
                ResponseCities responseObj = new Gson().fromJson(result, ResponseCities.class);

                // As in ChangeCityFragment, the table is emptied before the code is checked.
                DatabaseHelper db = new DatabaseHelper(CityUpdateService.this);
                // A non-success code or an empty list therefore leaves the table empty, with
                // pref_isCityAvailable left as it was.
                db.clearTableData(Constant.TABLE_CITIES);

                if (responseObj.getResponse_code().equals(getString(R.string.success_code)) && responseObj.getAll_cities().size() != 0) {

                    Util.setPreferenceBoolean(CityUpdateService.this, getString(R.string.pref_isCityAvailable), true);
                    Util.setPrefrencesString(CityUpdateService.this, getString(R.string.pref_strImageUrlPath), responseObj.getImage_path());

                    for (int i = 0; i < responseObj.getAll_cities().size(); i++) {
                        City city = responseObj.getAll_cities().get(i).getCity();

                        db.InsertCitiesData(city.getCity_name(), city.getCity_slug(), city.getUpdate_fares_id(),
                                city.getImage_name(), city.getIcon_name());

                        // The icon is downloaded only when it is not on disk yet.
                        File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.thumb
                                + city.getCity_name() + ".jpg");
                        // The existence check uses the same name, Constant.thumb plus the city
                        // name, that DownloadFile is given as its target, so an icon already
                        // present is not fetched again.
                        if (!file.exists()) {
                            new DownloadFile(CityUpdateService.this, responseObj.getImage_path() + city.getIcon_name(),
                                    Constant.thumb + city.getCity_name()).execute();
                        }

                        // A non-numeric update_fares_id throws here. The catch below then skips
                        // the remaining cities, and the remaining preferences for this city are
                        // not written.
                        Util.setPrefrencesInteger(CityUpdateService.this, city.getCity_name() + getString(R.string.pref_postfix),
                                Integer.parseInt(city.getUpdate_fares_id()));
                        // Stores the mapping both ways: "<name>_slug" gives the slug and
                        // "<slug>_city" gives the name.
                        Util.setPrefrencesString(CityUpdateService.this, city.getCity_name() + "_slug", city.getCity_slug());
                        Util.setPrefrencesString(CityUpdateService.this, city.getCity_slug() + "_city", city.getCity_name());
                    }
                }
            } catch (Exception e) {
                // A missing or malformed reply only ends the service.
                e.printStackTrace();
            }
            // Runs after success, failure or any caught exception, so the service never outlives
            // one reply.
            stopSelf();
        }
    };
}
