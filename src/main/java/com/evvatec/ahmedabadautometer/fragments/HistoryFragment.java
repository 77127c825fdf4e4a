/*
 * Shows the user's trip history with totals of fare and distance, after first pushing any locally
 * queued trips to the server. onAttach stores the context, and onCreateView sends an analytics
 * screen view, loads a banner ad and starts a 1.5 second one-shot timer whose finish calls init.
 * init decides from connectivity and the isSetHistoryCall preference whether to upload the
 * TABLE_HISTORY_LOCAL rows through apiCallForUpdateData first. Either way, getAndSetDataToList
 * ends the flow: it binds the TABLE_HISTORY rows to CustomListAdapter, sums the totals and hides
 * the progress bar. The preference flag, the local table and the total fields are state shared
 * across these steps.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.History;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {
    private ListView lvHistory;
    private Context mContext;
    private TextView tvTotalFareHistory, tvTotalKMHistory;
    private DatabaseHelper mDatabaseHelper;
    private ProgressBar progressBarHistory;
    private int totalFare = 0;
    private float totalKM = 0;
    /**
     * Held in a field so that onDestroyView can reach and cancel it.
     */
    private CountDownTimer counter;

    public static HistoryFragment newInstance() {
        Bundle args = new Bundle();
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so mContext is ready for the analytics and ad calls
        // there and for the later callbacks.
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Clears keep-screen-on on the host window so the display may sleep on this screen.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        // send view name
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "History").build());

        //----interstitial load declaration---
        InterstitialAd interstitial = new InterstitialAd(mContext);
        interstitial.setAdUnitId(mContext.getString(R.string.adUnitId));
        //----interstitial load declaration---

        //-------------AdView----------------------
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("m2SMRwfa9xQU8TQsOV4StcQK7bA=")
                .build();
        mAdView.loadAd(adRequest);
        //-------------AdView----------------------

        progressBarHistory = (ProgressBar) view.findViewById(R.id.progressBarHistory);
        progressBarHistory.setVisibility(View.VISIBLE);
        // Same one-shot 1.5 second delay before init; the progress bar shows meanwhile. Leaving
        // the screen first cancels it in onDestroyView.
        counter = new CountDownTimer(1500, 1500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // view is the final local inflated above; init and every later step look up
                // children through it.
                init(view);
            }

        };
        counter.start();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, onFinish could still fire after the layout is gone, and init would bind
        // views, read the database or start an upload for a screen that is no longer shown.
        counter.cancel();
    }

    /**
     * Runs once after the delay. The total text views and lvHistory are kept in fields because
     * getAndSetDataToList writes to them, whether it is reached directly or from the upload
     * callback.
     */
    private void init(View view) {
        mDatabaseHelper = new DatabaseHelper(mContext);
        TextView tvTitleKMHistory = (TextView) view.findViewById(R.id.tvTitleKMHistory);
        TextView tvTitleMPHistory = (TextView) view.findViewById(R.id.tvTitleMPHistory);
        TextView tvTitleFareHistory = (TextView) view.findViewById(R.id.tvTitleFareHistory);
        Util.setTypefaceTitle(mContext, tvTitleKMHistory);
        Util.setTypefaceTitle(mContext, tvTitleMPHistory);
        Util.setTypefaceTitle(mContext, tvTitleFareHistory);

        tvTotalFareHistory = (TextView) view.findViewById(R.id.tvTotalFareHistory);
        tvTotalKMHistory = (TextView) view.findViewById(R.id.tvTotalKMHistory);
        TextView tvTotalMPHistory = (TextView) view.findViewById(R.id.tvTotalMPHistory);
        Util.setTypefaceDetail(mContext, tvTotalFareHistory);
        Util.setTypefaceDetail(mContext, tvTotalKMHistory);
        Util.setTypefaceDetail(mContext, tvTotalMPHistory);

        lvHistory = (ListView) view.findViewById(R.id.lvHistory);
        View empty = view.findViewById(R.id.tvEmptyHistory);

        // Upload happens only when online and the flag is true; otherwise the TABLE_HISTORY rows
        // are shown as they are. The flag stays true until an upload succeeds, so a failed upload
        // is retried the next time this screen opens online.
        if (Util.isInternetAvailable(mContext)) {
            // if 'isSetHistoryCall' contain true , We will call api
            if (Util.getPreferenceBoolean(mContext, mContext.getString(R.string.pref_isSetHistoryCall))) {
                // The local queue table is sent, while the list later shows TABLE_HISTORY; the
                // progress bar stays until the callback reaches getAndSetDataToList.
                apiCallForUpdateData(mDatabaseHelper.getAllHistory(Constant.TABLE_HISTORY_LOCAL));
            } else {
                getAndSetDataToList();
            }
        } else {
            getAndSetDataToList();
        }
        // Set after the data branch; whenever the adapter has no rows, tvEmptyHistory is shown.
        lvHistory.setEmptyView(empty);
    }

    /**
     * Serialises each queued trip into a JSON object and wraps them all as {"History": [...]}. For
     * two queued trips, fare_data is one string holding an array of two objects with the same
     * seven keys. An empty list still posts {"History":[]}.
     */
    private void apiCallForUpdateData(ArrayList<History> historyAllData) {
        JSONObject historyObject;
        JSONArray historyArray = new JSONArray();
        for (int i = 0; i < historyAllData.size(); i++) {
            historyObject = new JSONObject();
            try {
                String citySlug = historyAllData.get(i).getCity();
                // Every object gets the same fixed app_history_id string; the record's city value
                // goes under city_slug.
                historyObject.put("app_history_id", "3");
                historyObject.put("city_slug", citySlug);
                historyObject.put("time", historyAllData.get(i).getTime());
                historyObject.put("kilometer", historyAllData.get(i).getKilometer());
                historyObject.put("meterpoint", historyAllData.get(i).getMetrePoint());
                historyObject.put("type", historyAllData.get(i).getType());
                historyObject.put("fare", historyAllData.get(i).getFare());
            } catch (JSONException e) {
                // If a put fails, the partly filled object is still appended, so the array keeps
                // one entry per record.
                e.printStackTrace();
            }
            historyArray.put(historyObject);
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("History", historyArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole wrapper is sent as one string field, not as nested form parameters.
        String historyJson = wrapper.toString();

        Map<String, Object> methodParams;
        methodParams = new HashMap<>();
        // user_id is read from preferences; the URL is filled from url_set_history with the base
        // URL, API key and user key.
        methodParams.put("user_id", Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_strUserID)));
        methodParams.put("fare_data", historyJson);

        Map<String, Object> callerParams = new HashMap<>();
        callerParams.put("url", mContext.getString(R.string.url_set_history, mContext.getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext)));
        callerParams.put("method_parameters", methodParams);

        // The reply goes to onSetHistoryCallComplete, which decides whether the local queue is
        // dropped.
        MyClientPost myClientPostArray = new MyClientPost(mContext, "Please wait...", onSetHistoryCallComplete);
        myClientPostArray.execute(callerParams);
    }

    MyClientPost.OnPostCallComplete onSetHistoryCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String response) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                String responseCode = jsonObj.getString("response_code");
                if (responseCode != null && responseCode.equals(mContext.getString(R.string.success_code))) {
                    // Clearing the flag and emptying TABLE_HISTORY_LOCAL means the next init skips
                    // the upload and the same trips are not sent twice. On an error reply neither
                    // happens, so the queue is kept for a later retry.
                    Util.setPreferenceBoolean(mContext, mContext.getString(R.string.pref_isSetHistoryCall), false);
                    mDatabaseHelper.clearTableData(Constant.TABLE_HISTORY_LOCAL);
                } else {
                    JSONArray jArray = jsonObj.getJSONArray("error");
                    // Only the first server error message is toasted; a missing or empty error
                    // array throws and ends in the catch instead.
                    Util.customToast((Activity) mContext, jArray.get(0).toString());
                }
                // The list is refreshed after success, after an error reply and after a reply
                // that cannot be parsed.
                getAndSetDataToList();
            } catch (JSONException e) {
                e.printStackTrace();
                getAndSetDataToList();
            }
        }
    };

    private void getAndSetDataToList() {
        // Reads the full history table each time; the new adapter replaces any earlier one.
        ArrayList<History> historyAllData = mDatabaseHelper.getAllHistory(Constant.TABLE_HISTORY);
        CustomListAdapter customListAdapter = new CustomListAdapter(mContext, historyAllData);
        lvHistory.setAdapter(customListAdapter);
        // Calculate Fare And KM, from zero each time the list is loaded
        totalFare = 0;
        totalKM = 0;
        for (int i = 0; i < historyAllData.size(); i++) {
            totalFare += historyAllData.get(i).getFare();
            totalKM += historyAllData.get(i).getKilometer();
            // Rounds the running distance to two decimals after every addition; Locale.US forces a
            // '.' separator so parseFloat can read the string back. Example: 0.333 + 0.333 rounds
            // to 0.67, and adding 0.333 again gives 1.003, stored as 1.0.
            String result = String.format(Locale.US, "%.2f", totalKM);
            totalKM = Float.parseFloat(result);
        }
        // The fare text is the currency string, a space and the integer sum; e.g. trips of 40 and
        // 25 show the sum 65.
        tvTotalFareHistory.setText(mContext.getString(R.string.Rs) + " " + String.valueOf(totalFare));
        // String.valueOf on a float prints the shortest form, so 1.0 shows as "1.0 km" and 3.75 as
        // "3.75 km".
        tvTotalKMHistory.setText(String.valueOf(totalKM) + " km");
        // Hiding the bar here covers both paths, since this method ends both direct loads and
        // upload callbacks.
        progressBarHistory.setVisibility(View.GONE);
    }

    /**
     * Same recycling adapter pattern as the fare card, for history rows showing date, distance,
     * category, meter point and fare.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<History> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context context, ArrayList<History> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Typefaces are applied only on inflate; recycled rows keep them.
                convertView = layoutInflater.inflate(R.layout.item_history, null);
                holder = new ViewHolder();
                //----------------Date
                holder.tvValueDateDetail = (TextView) convertView.findViewById(R.id.tvValueDateDetail);
                Util.setTypefaceDetail(mContext, holder.tvValueDateDetail);
                //---------------KM
                holder.tvValueKilometer = (TextView) convertView.findViewById(R.id.tvValueKilometer);
                Util.setTypefaceDetail(mContext, holder.tvValueKilometer);
                //-----------------Category-----
                holder.tvValueCategory = (TextView) convertView.findViewById(R.id.tvValueCategory);
                Util.setTypefaceDetail(mContext, holder.tvValueCategory);
                //-----------------Meter Point-----
                holder.tvValueMeterPoint = (TextView) convertView.findViewById(R.id.tvValueMeterPoint);
                Util.setTypefaceDetail(mContext, holder.tvValueMeterPoint);
                //-----------------Rupees-----
                holder.tvValueRupees = (TextView) convertView.findViewById(R.id.tvValueRupees);
                Util.setTypefaceDetail(mContext, holder.tvValueRupees);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The time value is shown through String.valueOf, with no date formatting.
            holder.tvValueDateDetail.setText(String.valueOf(listData.get(position).getTime()));
            holder.tvValueKilometer.setText(String.valueOf(listData.get(position).getKilometer()));
            holder.tvValueCategory.setText(listData.get(position).getType());
            holder.tvValueMeterPoint.setText(listData.get(position).getMetrePoint());
            holder.tvValueRupees.setText(String.valueOf(listData.get(position).getFare()));
            // The background is set on every bind, not only on inflate, because a recycled row
            // keeps the colour of its previous position; odd positions (1, 3, ...) get row_color
            // and even ones white.
            if (position % 2 == 1) {
                convertView.setBackgroundColor(getResources().getColor(R.color.row_color));
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvValueDateDetail, tvValueKilometer, tvValueCategory, tvValueMeterPoint, tvValueRupees;
        }

    }

}
