/*
 * Lets the user pick a city from a list stored in the local database, and loads that city's fare
 * table before returning to HomeActivity. onCreateView fills the static cityList and adapter, and
 * asks the server for cities when the database holds none. A tap while online only marks a row. A
 * tap while offline commits the city, but only if its fares table already exists. The public
 * static doApplyChangeCity takes a list position, saves the city and slug, gets its background
 * image if missing, and either downloads fares or opens HomeActivity. All of these share static
 * fields, so onCreateView must run first to set mContext, DBH, cityList and the adapter.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.bean.City;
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

public class ChangeCityFragment extends Fragment {


    /**
     * Assigned only true in this class, by a tap or by doApplyChangeCity; it starts false.
     */
    private static boolean isSelected = false;
    /**
     * These fields are static so that the static doApplyChangeCity and the static fares callback
     * can reach the adapter, database helper, list and context last set by onCreateView.
     */
    private static CustomListAdapter customListAdapter;
    private static DatabaseHelper DBH;
    private static ArrayList<City> cityList;
    private static Context mContext;
    /**
     * Slug of the last tapped or applied city; it is sent as city_slug to the fares service and
     * saved under pref_strSlug.
     */
    private static String strSlug;


    public ChangeCityFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument Bundle, since nothing in this class reads arguments.
     */
    public static ChangeCityFragment newInstance() {
        ChangeCityFragment fragment = new ChangeCityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_city, container, false);
        // Later static code casts this to Activity for toasts, so it must be the hosting activity.
        mContext = getActivity();
        // Lets the screen turn off normally while the city list is shown.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Get the Google Analytics tracker from the EasyTracker singleton
        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        // Sends a screen-view hit named Change City.
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Change City").build());

        DBH = new DatabaseHelper(mContext);
        // Reads the cached cities; an empty result triggers the server fetch at the end of this
        // method.
        cityList = DBH.getAllCity(mContext);

        ListView lvCities = (ListView) view.findViewById(R.id.lvCities);


        // tvEmptyCity is shown while the list has no rows, for example until the cities download
        // fills it.
        lvCities.setEmptyView(view.findViewById(R.id.tvEmptyCity));

        // The adapter holds this same list object, so the addAll in the cities callback appears
        // after notifyDataSetChanged.
        customListAdapter = new CustomListAdapter(mContext, cityList);
        lvCities.setAdapter(customListAdapter);

        // Starts with the current city checked, because getView compares each row name with
        // selectedCity.
        AppConfig.selectedCity = AppConfig.cityName;

        lvCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Online, a tap only marks the row and records its position and slug;
                // AppConfig.cityName and the preferences are left for doApplyChangeCity.
                if (Util.isInternetAvailable(mContext)) {



                    AppConfig.city_position = position;
                    AppConfig.selectedCity = cityList.get(position).getCity_name();

                    isSelected = true;
                    strSlug = cityList.get(position).getCity_slug();

                    // Redraws the rows so the check mark moves to the tapped city.
                    customListAdapter.notifyDataSetChanged();

                } else {

                    // Offline, a city can be chosen only if its fares table already exists,
                    // because no fares can be downloaded. The table name is the city name plus
                    // Constant._FARES.
                    if (DBH.isTableExists( cityList.get(position).getCity_name() + Constant._FARES)) {


                        // Unlike the online path, this commits the city at once:
                        // AppConfig.cityName and both preferences change without any download.
                        AppConfig.cityName = cityList.get(position).getCity_name();
                        // Marks the row, and lets Done apply this city rather than an earlier one.
                        AppConfig.selectedCity = AppConfig.cityName;
                        AppConfig.city_position = position;
                        isSelected = true;
                        strSlug = cityList.get(position).getCity_slug();

                        customListAdapter.notifyDataSetChanged();

                        //Set Prefrences for City
                        Util.setPrefrencesString(mContext, getString(R.string.pref_strCityName), AppConfig.cityName);
                        Util.setPrefrencesString(mContext, (getString(R.string.pref_strSlug)), strSlug);

                    } else {
                        // Offline, with no stored fares for the tapped city, nothing changes
                        // except this toast.
                        Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                    }

                }

            }
        });

        //Call service to get all cities
        if (cityList.size() == 0) {
            // The server is asked only when the database holds no cities, so a non-empty cache is
            // not refreshed here.
            if (Util.isInternetAvailable(mContext))
                getCitiesAPICall();
            else {
                Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
            }
        }

        return view;
    }

    /**
     * Builds the map MyClientPost is given: a url formatted from base_url and the API access key,
     * and an empty method_parameters map. The reply goes to onGetAllCitiesCallComplete.
     */
    private void getCitiesAPICall() {

        Map<String, Object> method_parameters = new HashMap<>();
        Map<String, Object> apiParams = new HashMap<>();

        apiParams.put("url", getResources()
                .getString(
                        R.string.url_get_cities,
                        getResources().getString(R.string.base_url),
                        Util.getAPIAccessKey(mContext))
        );
        apiParams.put("method_parameters", method_parameters);

        // Passes an empty message string, where the fares request passes a please-wait message.
        MyClientPost clientObject = new MyClientPost(mContext, "", onGetAllCitiesCallComplete);
        clientObject.execute(apiParams);

    }


    //------------------------------------------------------------------------------------------------
    // ON GET ALL CTIES CALLBACK AND IT'S METHODS
    //------------------------------------------------------------------------------------------------
    MyClientPost.OnPostCallComplete onGetAllCitiesCallComplete = new MyClientPost.OnPostCallComplete() {


        // Parses the reply into ResponseCities, rewrites the cities table, downloads each missing
        // thumbnail, saves per-city preferences, then appends the stored cities to the shown list.
        @Override
        public void response(String result) {

            // convert json string to object
            ResponseCities responseObj = new Gson().fromJson(
                    result, ResponseCities.class);

            // The cities table is cleared before the response code is checked. Any code other than
            // success_code therefore leaves it empty.
            DatabaseHelper db = new DatabaseHelper(mContext);

            //Clear All Tables Data
            db.clearTableData(Constant.TABLE_CITIES);

            // The response code is compared as text with the success_code string resource.
            if (responseObj.getResponse_code().equals(mContext.getString(R.string.success_code))) {


                // An empty all_cities leaves the table empty and the shown list unchanged.
                if (responseObj.getAll_cities().size() != 0) {


                    //Set city available condition true
                    Util.setPreferenceBoolean(mContext, mContext.getString(R.string.pref_isCityAvailable), true);

                    // For each city, this inserts its row, saves the shared image path, downloads
                    // its thumbnail if absent, and saves three preferences. Those are the update
                    // id under name + pref_postfix, the slug under name + "_slug", and the name
                    // under slug + "_city".
                    for (int i = 0; i < responseObj.getAll_cities().size(); i++) {

                        //Store change city data to database
                        db.InsertCitiesData(responseObj.getAll_cities().get(i).getCity().getCity_name()
                                , responseObj.getAll_cities().get(i).getCity().getCity_slug()
                                , responseObj.getAll_cities().get(i).getCity().getUpdate_fares_id()
                                , responseObj.getAll_cities().get(i).getCity().getImage_name()
                                , responseObj.getAll_cities().get(i).getCity().getIcon_name());


                        //Set City image path to storepreference
                        Util.setPrefrencesString(mContext, mContext.getString(R.string.pref_strImageUrlPath), responseObj.getImage_path());

                        // The thumbnail URL is image_path followed by icon_name; for example,
                        // image_path "p/" and icon_name "a.png" give "p/a.png".
                        String strURL = responseObj.getImage_path() + responseObj.getAll_cities().get(i).getCity().getIcon_name();
                        // The name given to DownloadFile is Constant.thumb plus the city name; the
                        // file checked below is that name with .jpg in the Images folder.
                        String strImageName = (Constant.thumb + responseObj.getAll_cities().get(i).getCity().getCity_name());

                        File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.thumb
                                + responseObj.getAll_cities().get(i).getCity().getCity_name() + ".jpg");


                        // Skips the download when the thumbnail is already on disk, so repeated
                        // fetches reuse saved images.
                        if (!file.exists()) {
                            new DownloadFile(mContext, strURL, strImageName).execute();
                        }


                        //Set preferences
                        Util.setPrefrencesInteger(mContext, responseObj.getAll_cities().get(i).getCity()
                                .getCity_name() + mContext.getString(R.string.pref_postfix), Integer.parseInt(responseObj.getAll_cities().get(i).getCity().getUpdate_fares_id()));

                        //Set preferences
                        Util.setPrefrencesString(mContext
                                , responseObj.getAll_cities().get(i).getCity().getCity_name() + "_slug",
                                responseObj.getAll_cities().get(i).getCity().getCity_slug());

                        //Set preferences
                        Util.setPrefrencesString(mContext
                                , responseObj.getAll_cities().get(i).getCity().getCity_slug() + "_city",
                                responseObj.getAll_cities().get(i).getCity().getCity_name());

                    }

                    // The list was empty, so it now shows the cities just stored.
                    cityList.addAll(db.getAllCity(mContext));
                    // Redraws the list with the new rows, which hides the empty view.
                    customListAdapter.notifyDataSetChanged();
                }

            }

        }
    };


    @Override
    public void onPause() {
        super.onPause();

        // Finishes the host activity whenever AppConfig.killApp is set when this screen pauses.
        if (AppConfig.killApp)
            getActivity().finish();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked again on resume, so a flag set while this screen was in the background takes
        // effect when it returns.
        if (AppConfig.killApp)
            getActivity().finish();


    }

    /**
     * Applies the city at pos: it saves it as the current city and slug, and fetches its
     * background image if missing. Then it downloads fares if the table is absent or outdated, or
     * otherwise opens HomeActivity. pos must be a valid index into cityList, and nothing happens
     * when the list is null or empty.
     */
    public static void doApplyChangeCity(int pos) {


        if (cityList != null && cityList.size() > 0) {

            // Unlike an online tap, this sets cityName, which the fares callback later uses to
            // choose the table that rows go into.
            AppConfig.cityName = cityList.get(pos).getCity_name();
            isSelected = true;
            strSlug = cityList.get(pos).getCity_slug();

            // The background image name is Constant.mainBG plus the city name.
            String strBackgroundImagePath = Constant.mainBG + AppConfig.cityName;
            String strImagePathName = null;

            // This always matches at least row pos, since cityName came from it; with duplicate
            // names, the last matching row's image_name is used.
            for (int i = 0; i < cityList.size(); i++) {
                if (cityList.get(i).getCity_name().equalsIgnoreCase(AppConfig.cityName)) {
                    strImagePathName = cityList.get(i).getImage_name();
                }
            }


            String strSelectedCityImageUrl;
            strSelectedCityImageUrl = Util.getPrefrencesString
                    (mContext, mContext.getString(R.string.pref_strImageUrlPath));

            // The URL is the image base path saved by the cities callback, followed by this city's
            // image_name.
            strSelectedCityImageUrl = strSelectedCityImageUrl + strImagePathName;

            File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.mainBG
                    + AppConfig.cityName + ".jpg");


            // Downloads the background only when no file with that name exists yet.
            if (!file.exists()) {
                new DownloadFile(mContext, strSelectedCityImageUrl, strBackgroundImagePath).execute();
            }

            // Redraws the rows so the check mark reflects the current selection.
            customListAdapter.notifyDataSetChanged();

            //Set Prefrences for City
            Util.setPrefrencesString(mContext, mContext.getString(R.string.pref_strCityName), AppConfig.cityName);
            Util.setPrefrencesString(mContext, (mContext.getString(R.string.pref_strSlug)), strSlug);

            // The fares work needs the network; offline, only the preferences above have changed.
            if (Util.isInternetAvailable(mContext)) {

                // With no fares table yet, the table is created and a download starts.
                if (!DBH.isTableExists(AppConfig.cityName + Constant._FARES)) {

                    // isSelected was set true just above, so in practice this checks only that the
                    // city name is not empty.
                    if (!"".equals(AppConfig.cityName) && isSelected) {

                        //Call service to get fare data
                        DBH.CreateFareTable(AppConfig.cityName);
                        startGettingFaresProcess(strSlug);

                    }
                } else {


                    //Get city prefrences
                    int currentVersion = Util.getPreferenceInteger(mContext, AppConfig.cityName + mContext.getString(R.string.pref_postfix));
                    // currentVersion is the update_fares_id saved for this city by the cities
                    // callback. For example, saved 3 with latest 4 re-downloads fares, while 4 and
                    // 4 goes straight to HomeActivity.
                    int latestVersion = Util.getPreferenceInteger(mContext, mContext.getString(R.string.pref_current_updateId));

                    //----------------------------------------------------------------------------------
                    //CHECK CITY PREFERENCES IF YES AND VERSION IS LESS THEN LATEST THEN CALL FARE SERVICE
                    //----------------------------------------------------------------------------------
                    if (latestVersion > currentVersion) {

                        // The table is dropped and recreated, so the new download fills an empty
                        // table.
                        DBH.deleteTable(AppConfig.cityName + Constant._FARES);
                        DBH.CreateFareTable(AppConfig.cityName);

                        startGettingFaresProcess(strSlug);

                    } else {

                        // CLEAR_TOP removes any activities above an existing HomeActivity in the
                        // task before showing it.
                        Intent intent = new Intent(mContext, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    }
                }

            } else {
                // Shown when offline; the city and slug preferences have already been saved.
                Util.customToast((Activity) mContext, mContext.getString(R.string.error_no_internet));
            }

        }

    }

    //--------------------------------------------------------------------------------------------
    // Function For call fare service to download data and pass it to the fares callback
    //--------------------------------------------------------------------------------------------
    private static void startGettingFaresProcess(String citySlug) {

        // Uses the same request shape as the cities call, but the URL also carries the user access
        // key and the body sends city_slug.
        Map<String, Object> method_parameters = new HashMap<>();
        Map<String, Object> apiParams = new HashMap<>();

        method_parameters.put("city_slug", citySlug);

        apiParams.put("url", mContext.getResources()
                .getString(
                        R.string.url_get_fares,
                        mContext.getResources().getString(R.string.base_url),
                        Util.getAPIAccessKey(mContext),
                        Util.getUserAccessKey(mContext))
        );
        apiParams.put("method_parameters", method_parameters);
        // Passes the please-wait message to MyClientPost, and the reply goes to
        // onGetCityFaresCallComplete.
        MyClientPost clientObject = new MyClientPost(mContext, mContext.getString(R.string.message_please_wait), onGetCityFaresCallComplete);
        clientObject.execute(apiParams);

    }

    //------------------------------------------------------------------------------------------------
    // ON GET FARE DATA DOWNLOAD COMPLETE METHOD
    //------------------------------------------------------------------------------------------------
    static MyClientPost.OnPostCallComplete onGetCityFaresCallComplete = new MyClientPost.OnPostCallComplete() {

        // Replaces the current city's fare rows with the server list, saves MaxKM and MaxMP from
        // the last row, then opens HomeActivity. The table is chosen from AppConfig.cityName when
        // the reply arrives, so it must not change while the request runs.
        @Override
        public void response(String result) {

            // convert json string to object
            ResponseFares responseObj = new Gson().fromJson(
                    result, ResponseFares.class);


            if (responseObj.getResponse_code().equals(mContext.getResources().getString(R.string.success_code))) {

                // An empty fare list keeps the existing rows, but still goes on to HomeActivity.
                if (responseObj.getCity_fare().size() != 0) {

                    //Empty the city's fare table
                    DBH.DeleteFaresData(AppConfig.cityName);

                    // id and the meter points are parsed as integers and kilometer as a float; day
                    // and night fares are passed as they arrive.
                    for (int i = 0; i < responseObj.getCity_fare().size(); i++) {

                        //INSERT DATA TO FARE TABLE
                        DBH.InsertFaresData(AppConfig.cityName
                                , Integer.valueOf(responseObj.getCity_fare().get(i).getFare().getId())
                                , Float.valueOf(responseObj.getCity_fare().get(i).getFare().getKilometer())
                                , responseObj.getCity_fare().get(i).getFare().getDay_fare()
                                , responseObj.getCity_fare().get(i).getFare().getNight_fare()
                                , Integer.valueOf(responseObj.getCity_fare().get(i).getFare().getStart_meter_point())
                                , Integer.valueOf(responseObj.getCity_fare().get(i).getFare().getEnd_meter_point()));

                        //MAX KM AND MAX MP
                        if (((i + 1) == responseObj.getCity_fare().size())) {
                            // The last row's kilometer and end meter point become the city's MaxKM
                            // and MaxMP. The kilometer is rounded up to a whole number, so 12.5
                            // gives 13.
                            Util.setPrefrencesInteger(mContext, AppConfig.cityName + mContext.getString(R.string.pref_MaxKM), (int) Math.ceil(Float.parseFloat(responseObj.getCity_fare().get(i).getFare().getKilometer())));
                            Util.setPrefrencesInteger(mContext, AppConfig.cityName + mContext.getString(R.string.pref_MaxMP), Integer.parseInt(responseObj.getCity_fare().get(i).getFare().getEnd_meter_point()));
                        }

                    }
                }

                // Reached on every success code, even when city_fare is empty.
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);


            } else {

                // Any other code shows the server's own response_message and stays on this screen.
                Util.customToast((Activity) mContext, responseObj.getResponse_message());

            }

        }
    };


    //--------------------------------------------------------------------------------------------
    // CUSTOM LIST ADAPTER CLASS FOR CITY LIST VIEW
    //--------------------------------------------------------------------------------------------
    public class CustomListAdapter extends BaseAdapter {

        /**
         * This is the same list instance as cityList, so changes to cityList show after
         * notifyDataSetChanged.
         */
        private ArrayList<City> listData;
        private LayoutInflater layoutInflater;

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
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }


        /**
         * Reuses convertView through its ViewHolder tag. Each call rebinds the name, check mark
         * and image, because a recycled view still shows the previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.item_change_city, null);

                holder = new ViewHolder();

                holder.ivCityImage = (ImageView) convertView.findViewById(R.id.ivCityImage);
                holder.tvCityName = (TextView) convertView.findViewById(R.id.tvCityName);
                // The typeface is set only when a row view is first inflated, and recycled views
                // keep it.
                Util.setTypefaceDetail(mContext, holder.tvCityName);
                holder.ivSelected = (ImageView) convertView.findViewById(R.id.ivSelected);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }


            holder.tvCityName.setText(listData.get(position).getCity_name());

            // This is an exact, case-sensitive match with selectedCity. Non-matching rows are
            // cleared explicitly so recycled views drop an old check mark.
            if (listData.get(position).getCity_name().equals(AppConfig.selectedCity)) {
                holder.ivSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                holder.tvCityName.setTextColor(getResources().getColor(R.color.color_green));
            } else {
                holder.ivSelected.setImageDrawable(null);
                holder.tvCityName.setTextColor(getResources().getColor(R.color.color_secondary_text));
            }


            // This is the same thumbnail path the cities callback checks before downloading.
            File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.thumb
                    + listData.get(position).getCity_name() + ".jpg");


            // Shows the saved thumbnail if present, or else the default ic_auto image.
            if (file.exists()) {

                Picasso.with(mContext)
                        .load(file)
                        .placeholder(R.drawable.ic_placeholder)   // optional
                        .into(holder.ivCityImage);

            } else {

                Picasso.with(mContext)
                        .load(R.drawable.ic_auto)
                        .placeholder(R.drawable.ic_placeholder)   // optional
                        .into(holder.ivCityImage);


            }


            return convertView;
        }

        /**
         * Keeps a row's three child views, so findViewById runs only when the row view is
         * inflated.
         */
        class ViewHolder {

            ImageView ivCityImage, ivSelected;
            TextView tvCityName;

        }
    }

}
