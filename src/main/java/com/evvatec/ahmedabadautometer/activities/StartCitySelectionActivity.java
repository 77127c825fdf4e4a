/*
 * Lets the user pick a city from the locally stored list, first fetching the city list from the
 * server when the database has none, then downloads that city's fare rows and moves on to
 * HomeActivity. Cities flow from DatabaseHelper into cityList, which CustomListAdapter displays. A
 * tap records the choice in AppConfig.cityName, strSlug and the slug preference, and each time a
 * row is drawn the adapter marks the row whose slug matches the saved preference. The done button
 * needs both name and slug; it saves them, creates the fare table and posts the fare request,
 * whose callback replaces the stored fares and starts a 2.5 second timer that closes the progress
 * dialog and opens the home screen.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.AllCities;
import com.evvatec.ahmedabadautometer.bean.City;
import com.evvatec.ahmedabadautometer.bean.CityFares;
import com.evvatec.ahmedabadautometer.bean.ResponseCities;
import com.evvatec.ahmedabadautometer.bean.ResponseFares;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.DownloadFile;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * CLass used to show all cities list who has updated the fare calculation. and give chance it select one of them.
 */
public class StartCitySelectionActivity extends Activity {

    /**
     * Holds this activity; it is cast back to Activity wherever a toast is shown.
     */
    private Context mContext;

    /**
     * List of city data
     */
    private ArrayList<City> cityList;

    /**
     * Rebuilt on every init call, so after the city download the list view gets a new adapter over
     * the refreshed list.
     */
    private CustomListAdapter customListAdapter;

    /**
     * Get selected city slug
     */
    private String strSlug;

    /**
     * Variable of database class
     */
    private DatabaseHelper DBH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_city);
        mContext = StartCitySelectionActivity.this;
        cityList = new ArrayList<>();
        cityList.clear();
        // Must exist before init, because init reads the stored cities through it.
        DBH = new DatabaseHelper(mContext);
        init();
        // cityList here is the list init just loaded from the database, so the network fetch runs
        // only when no city is stored and a connection exists; otherwise the empty view stays
        // until a later launch.
        if (cityList.size() == 0 && Util.isInternetAvailable(mContext)) {
            getCitiesAPICall();
        }
    }

    /**
     * initialization of view, listiner of view and loading of the city list from the database.
     */
    private void init() {
        // Replaces the list created in onCreate; the adapter built below wraps this same list
        // object, so row positions in the click listener index into it.
        cityList = DBH.getAllCity(mContext);
        ListView lvCitiesList = (ListView) findViewById(R.id.lvCitiesList);
        // The list view shows this text view in place of rows whenever the adapter has no cities.
        lvCitiesList.setEmptyView(findViewById(R.id.tvEmptyCity1));
        TextView ivDone = (TextView) findViewById(R.id.ivDone);
        Util.setTypefaceDetail(mContext, ivDone);
        TextView tvCitySelectionTitle = (TextView) findViewById(R.id.tvCitySelectionTitle);
        Util.setTypefaceDetail(mContext, tvCitySelectionTitle);
        customListAdapter = new CustomListAdapter(mContext, cityList);
        lvCitiesList.setAdapter(customListAdapter);

        lvCitiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without connectivity a tap only shows a toast and leaves the previous selection,
                // name and slug, unchanged.
                if (Util.isInternetAvailable(mContext)) {
                    AppConfig.cityName = cityList.get(position).getCity_name();
                    strSlug = cityList.get(position).getCity_slug();
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strSlug), strSlug);
                    // Forces getView to run again, which moves the check mark because rows compare
                    // themselves against AppConfig.cityName and the saved slug.
                    customListAdapter.notifyDataSetChanged();
                } else {
                    Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                }
            }
        });

        ivDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are set either by a tap or by getView restoring the saved slug, so a
                // saved city lets done proceed without a new tap.
                if (!TextUtils.isEmpty(AppConfig.cityName) && !TextUtils.isEmpty(strSlug)) {
                    String strImagePath = null;
                    // The loop does not stop at the first hit, so when several names match
                    // case-insensitively the last one's image name is used.
                    for (int i = 0; i < cityList.size(); i++) {
                        if (cityList.get(i).getCity_name().equalsIgnoreCase(AppConfig.cityName)) {
                            strImagePath = cityList.get(i).getImage_name();
                        }
                    }

                    //tovalidate or download bg animation or not
                    String imgPath = Util.getPrefrencesString(mContext, getString(R.string.pref_strImageUrlPath)) + strImagePath;
                    // The download is skipped when a JPEG named from Constant.mainBG plus the city
                    // name already exists in the fixed images directory checked on the next line.
                    String fileName = Constant.mainBG + AppConfig.cityName;
                    File fileImg = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.mainBG + AppConfig.cityName + ".jpg");
                    if (!fileImg.exists()) {
                        new DownloadFile(mContext, imgPath, fileName).execute();
                    }

                    Util.setPrefrencesString(mContext, getString(R.string.pref_strCityName), AppConfig.cityName);
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strSlug), strSlug);
                    // The city's fare table is created before the request whose callback deletes
                    // from and inserts into it under the same city name.
                    DBH.CreateFareTable(AppConfig.cityName);
                    startGettingFaresProcess();
                } else {
                    Util.customToast((Activity) mContext, "Please choose your city.");
                }
            }
        });
    }

    /**
     * Start process of loding all fare as per given parameters of selected city.
     */
    private void startGettingFaresProcess() {
        // This dialog is dismissed in startTimer's onFinish after a success code, or in the
        // callback when the reply is not a success.
        Util.showProgressWithMessage(mContext, getString(R.string.message_please_wait));
        //create parameter for call webservice
        Map<String, String> params = new HashMap<>();
        // The slug is the only body parameter; the keys travel in the URL built below.
        params.put("city_slug", strSlug);

        //create map for prepare url from given parameters above
        Map<String, Object> map_URL = new HashMap<>();
        // The fares URL is formatted from the base URL, the API access key and the user access
        // key, unlike the city list URL, which has no user key.
        map_URL.put("url", getResources().getString(R.string.url_get_fares, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext)));
        map_URL.put("method_parameters", params);

        //call webservice
        new MyClientPost(mContext, "", onGetCityFaresCallComplete).execute(map_URL);

    }

    /**
     * Parses the fares reply with Gson and, on the success code, rewrites the city's fare rows in
     * the database before the delayed move to the home screen.
     */
    MyClientPost.OnPostCallComplete onGetCityFaresCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String response) {
            Gson gson = new Gson();
            ResponseFares responseFares = gson.fromJson(response, ResponseFares.class);
            // Success is decided by comparing the reply's code string with the success_code
            // resource.
            if (responseFares.getResponse_code().equals(getResources().getString(R.string.success_code))) {
                // An empty fare list leaves the stored rows untouched, yet still reaches
                // startTimer and the home screen.
                if (responseFares.getCity_fare().size() != 0) {
                    // Old rows are removed first so the table holds only the rows from this reply.
                    DBH.DeleteFaresData(AppConfig.cityName);
                    for (int i = 0; i < responseFares.getCity_fare().size(); i++) {
                        // The id and both meter points must be integer strings and the kilometer a
                        // float string for these parses to succeed; day and night fares are stored
                        // as returned.
                        DBH.InsertFaresData(AppConfig.cityName,
                                Integer.valueOf(responseFares.getCity_fare().get(i).getFare().getId()),
                                Float.valueOf(responseFares.getCity_fare().get(i).getFare().getKilometer()),
                                responseFares.getCity_fare().get(i).getFare().getDay_fare(),
                                responseFares.getCity_fare().get(i).getFare().getNight_fare(),
                                Integer.valueOf(responseFares.getCity_fare().get(i).getFare().getStart_meter_point()),
                                Integer.valueOf(responseFares.getCity_fare().get(i).getFare().getEnd_meter_point())
                        );

                        // The last row's kilometer and end meter point are saved as this city's
                        // maxima, under the city name plus a suffix. For example, a last row with
                        // kilometer "20" and end point "150" stores 20 and 150. Kilometer is
                        // inserted as a float, and a fractional one is rounded up here, so "12.5"
                        // stores 13.
                        if (i + 1 == responseFares.getCity_fare().size()) {
                            Util.setPrefrencesInteger(mContext, AppConfig.cityName + getString(R.string.pref_MaxKM),
                                    (int) Math.ceil(Float.parseFloat(responseFares.getCity_fare().get(i).getFare().getKilometer())));
                            Util.setPrefrencesInteger(mContext, AppConfig.cityName + mContext.getString(R.string.pref_MaxMP),
                                    Integer.parseInt(responseFares.getCity_fare().get(i).getFare().getEnd_meter_point()));
                        }
                    }
                }
                startTimer();

            } else {
                // On a non-success reply the dialog is closed here because startTimer, which would
                // close it, is not reached, and the user stays on this screen.
                Util.dialogProgressWithMsg.dismiss();
                Util.customToast((Activity) mContext, responseFares.getResponse_message());
            }
        }
    };

    /**
     * Start timer for delay in page to open new page.
     */
    private void startTimer() {
        // Total time and tick interval are both 2500 ms, so the timer is a single 2.5 second
        // delay; onTick does nothing.
        new CountDownTimer(2500, 2500) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Closes the dialog opened in startGettingFaresProcess.
                Util.dialogProgressWithMsg.dismiss();
                Intent i = new Intent(StartCitySelectionActivity.this, HomeActivity.class);
                startActivity(i);
                // Finishing removes this screen from the back stack, so Back from HomeActivity
                // does not return to city selection.
                finish();
            }


        }.start();

    }

    /**
     * Call to api to get list of all avilable cities from server.
     */
    private void getCitiesAPICall() {
        // The city list request sends no body parameters.
        HashMap<String, String> paraMap = new HashMap<>();

        Map<String, Object> URLparams = new HashMap<>();
        // The URL is formatted from the base URL and the API access key only.
        URLparams.put("url", getResources().getString(R.string.url_get_cities, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        URLparams.put("method_parameters", paraMap);

        new MyClientPost(mContext, "", onGetAllCitiesCallComplete).execute(URLparams);
    }

    /**
     * Stores every city from a successful reply, then reloads the list from the database.
     */
    MyClientPost.OnPostCallComplete onGetAllCitiesCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String response) {
            Gson gson = new Gson();
            ResponseCities responseCities = gson.fromJson(response, ResponseCities.class);
            // A non-success reply does nothing, so the list and empty view stay as they were.
            if (responseCities.getResponse_code().equals(getResources().getString(R.string.success_code))) {
                if (responseCities.getAll_cities().size() != 0) {
                    // The availability flag is set only when the reply holds at least one city.
                    Util.setPreferenceBoolean(mContext, getString(R.string.pref_isCityAvailable), true);
                    for (int i = 0; i < responseCities.getAll_cities().size(); i++) {
                        DBH.InsertCitiesData(responseCities.getAll_cities().get(i).getCity().getCity_name(),
                                responseCities.getAll_cities().get(i).getCity().getCity_slug(),
                                responseCities.getAll_cities().get(i).getCity().getUpdate_fares_id(),
                                responseCities.getAll_cities().get(i).getCity().getImage_name(),
                                responseCities.getAll_cities().get(i).getCity().getIcon_name()
                        );
                        // Each city's update_fares_id is saved as an integer under its name plus
                        // the postfix resource, so a value of "7" is stored as 7; a non-numeric id
                        // stops the parse here.
                        Util.setPrefrencesInteger(mContext, responseCities.getAll_cities().get(i).getCity().getCity_name() + getString(R.string.pref_postfix),
                                Integer.parseInt(responseCities.getAll_cities().get(i).getCity().getUpdate_fares_id()));
                    }
                }
                // Runs even for an empty list, reloading cityList from the database and attaching
                // a fresh adapter.
                init();
            }
        }
    };

    /**
     * Cuytom adapter class for showing list of cities.
     */
    public class CustomListAdapter extends BaseAdapter {

        private ArrayList<City> listData;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the caller's list reference, so rows always reflect the list that init loaded.
         */
        public CustomListAdapter(Context context, ArrayList<City> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            //initialization of data and functionality
            if (convertView == null) {
                // A new row is inflated only when no recycled view is offered; its holder is
                // cached in the tag so later calls skip the findViewById lookups.
                convertView = layoutInflater.inflate(R.layout.item_change_city, null);
                holder = new ViewHolder();
                holder.ivCityImage = (ImageView) convertView.findViewById(R.id.ivCityImage);
                holder.tvCityName = (TextView) convertView.findViewById(R.id.tvCityName);
                Util.setTypefaceDetail(mContext, holder.tvCityName);
                holder.ivSelected = (ImageView) convertView.findViewById(R.id.ivSelected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvCityName.setText(listData.get(position).getCity_name());
            // Besides marking the row, a match rewrites the slug preference with this city's slug,
            // keeping it in step with AppConfig.cityName.
            if (listData.get(position).getCity_name().equals(AppConfig.cityName)) {
                holder.ivSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                holder.tvCityName.setTextColor(getResources().getColor(R.color.color_green));
                Util.setPrefrencesString(mContext, getString(R.string.pref_strSlug), listData.get(position).getCity_slug());
            } else {
                // Clearing is needed because a recycled view may still show another row's check
                // mark and green text.
                holder.ivSelected.setImageDrawable(null);
                holder.tvCityName.setTextColor(getResources().getColor(R.color.color_secondary_text));
            }

            // Uses the thumbnail named from Constant.thumb plus the city name when it exists,
            // otherwise the bundled auto icon.
            File fileImg = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.thumb + listData.get(position).getCity_name() + ".jpg");
            if (fileImg.exists()) {
                Picasso.with(mContext).load(fileImg).placeholder(R.drawable.ic_placeholder).into(holder.ivCityImage);

            } else {
                Picasso.with(mContext).load(R.drawable.ic_auto).placeholder(R.drawable.ic_placeholder).into(holder.ivCityImage);
            }

            // Keep the city matching the saved slug marked as selected
            if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)))
                    && listData.get(position).getCity_slug().equals(Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)))) {
                // Restores strSlug and AppConfig.cityName from the saved slug as well, which is
                // what lets done work after a restart with no new tap.
                strSlug = listData.get(position).getCity_slug();
                holder.ivSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                AppConfig.cityName = listData.get(position).getCity_name();
                holder.tvCityName.setTextColor(getResources().getColor(R.color.color_green));
                Util.setPrefrencesString(mContext, getString(R.string.pref_strSlug), listData.get(position).getCity_slug());
            }

            return convertView;
        }

        class ViewHolder {
            ImageView ivCityImage, ivSelected;
            TextView tvCityName;
        }
    }

}
