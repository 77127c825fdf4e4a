/*
 * Lets the user look up an auto fare for the current city (AppConfig.cityName) from a local fare
 * table, either by kilometer distance or by meter-point. Calculate buttons run a database lookup,
 * show the day and night fares plus the matching meter-point range or kilometer, then save a
 * history row. The row is posted to the server when online, or stored as a pending copy with a
 * preference flag set when offline. On creation the fragment loads a banner ad and sends an
 * analytics screen view. When online it also refreshes the city's fares if a newer update id is
 * stored, and downloads server history until one call succeeds. The pref_last_historyid preference
 * links the history download, the upload and the upload reply, which together keep the next
 * app_history_id one above the last known id.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.bean.ResponseFares;
import com.evvatec.ahmedabadautometer.bean.ResponseHistoryGet;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Panel for meter-point entry; onClick shows it and sets the kilometer panel GONE, so at most
     * one panel is visible after any toggle.
     */
    private LinearLayout llMeterPoint;
    private LinearLayout llKilometer;
    /**
     * Mode toggle buttons: the disabled one, drawn in white, marks the active mode, and the
     * enabled one is drawn in the green colour resource.
     */
    private Button btnKiloMeter;
    private Button btnMeter;
    private EditText etMeterPoint;
    private EditText etKilometer;
    /**
     * Shows the meter-point range "start-end" after a kilometer lookup, or the kilometer value
     * after a meter-point lookup; tvTitleResultKmMeterPoint labels which one it is.
     */
    private TextView tvResultKmMeterPoint;
    private TextView tvResultNightFare;
    private TextView tvResultDayFare;
    private TextView tvTitleResultKmMeterPoint;
    private MessageDigest md;
    /**
     * Clear icon set as the right compound drawable of a field while that field has text; its
     * intrinsic width also sizes the touch zone that clears the field.
     */
    private Drawable imgCloseButton;
    /**
     * Host activity, captured in onCreateView; preferences, toasts (cast to Activity), the
     * database helper and the network callbacks all use it.
     */
    private Context mContext;
    /**
     * Database helper used for fare lookups, fare table replacement and history inserts.
     */
    private DatabaseHelper DBH;

    public HomeFragment() {
    }


    /**
     * The Bundle is empty, so the fragment reads no arguments.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // mContext must be set before DatabaseHelper and init, which both depend on it.
        mContext = getActivity();
        DBH = new DatabaseHelper(mContext);

        InterstitialAd ad = new InterstitialAd(mContext);
        ad.setAdUnitId(getString(R.string.adUnitId));

        AdView adView = (AdView) view.findViewById(R.id.adView);
        // addTestDevice marks the given device hash so that device gets test ads instead of live
        // ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("m2SMRwfa9xQU8TQsOV4StcQK7bA=").build();
        adView.loadAd(adRequest);

        // Sends an app-view hit named "Home screen" through the EasyTracker singleton.
        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        easyTracker.send(MapBuilder.createAppView()
                .set(Fields.SCREEN_NAME, "Home screen")
                .build());
        init(view);
        return view;
    }

    // set customized font to text
    // set listener to field.
    private void init(View v) {
        // Lets the host window turn the screen off again, and keeps the soft keyboard hidden when
        // this screen appears.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Loaded once and shared by both fields as their clear icon.
        imgCloseButton = getResources().getDrawable(R.drawable.ic_cross);

        etMeterPoint = (EditText) v.findViewById(R.id.etMeterPoint);
        etKilometer = (EditText) v.findViewById(R.id.etKilometer);
        Util.setTypeface(mContext, etMeterPoint);
        Util.setTypeface(mContext, etKilometer);

        btnKiloMeter = (Button) v.findViewById(R.id.btnKiloMeter);
        btnKiloMeter.setOnClickListener(this);
        Util.setTypeface(mContext, btnKiloMeter);
        btnKiloMeter.setEnabled(true);

        btnMeter = (Button) v.findViewById(R.id.btnMeter);
        btnMeter.setOnClickListener(this);
        Util.setTypeface(mContext, btnMeter);
        // Start-up state matches the btnMeter branch of onClick: meter-point mode active, so its
        // button is disabled and white while the kilometer button stays enabled. Panel visibility
        // is not set here.
        btnMeter.setEnabled(false);

        btnMeter.setTextColor(getResources().getColor(android.R.color.white));

        Button btnMeterPointCalculate = (Button) v.findViewById(R.id.btnMeterPointCalculate);
        btnMeterPointCalculate.setOnClickListener(this);
        Util.setTypeface(mContext, btnMeterPointCalculate);

        Button btnKilometerCalculate = (Button) v.findViewById(R.id.btnKilometerCalculate);
        btnKilometerCalculate.setOnClickListener(this);
        Util.setTypeface(mContext, btnKilometerCalculate);

        llMeterPoint = (LinearLayout) v.findViewById(R.id.llMeterPoint);
        llKilometer = (LinearLayout) v.findViewById(R.id.llKilometer);


        TextView tvTitleDay = (TextView) v.findViewById(R.id.tvTitleDay);
        TextView tvTitleNight = (TextView) v.findViewById(R.id.tvTitleNight);
        TextView tvRs1 = (TextView) v.findViewById(R.id.tvRs1);
        TextView tvRs2 = (TextView) v.findViewById(R.id.tvRs2);

        Util.setTypefaceDetail(mContext, tvTitleDay);
        Util.setTypefaceDetail(mContext, tvTitleNight);
        Util.setTypefaceDetail(mContext, tvRs1);
        Util.setTypefaceDetail(mContext, tvRs2);


        tvResultKmMeterPoint = (TextView) v.findViewById(R.id.tvResultKmMeterPoint);
        tvResultNightFare = (TextView) v.findViewById(R.id.tvResultNightFare);
        tvResultDayFare = (TextView) v.findViewById(R.id.tvResultDayFare);
        tvTitleResultKmMeterPoint = (TextView) v.findViewById(R.id.tvTitleResultKmMeterPoint);

        Util.setTypefaceDetail(mContext, tvTitleResultKmMeterPoint);

        Util.setTypefaceTitle(mContext, tvResultKmMeterPoint);
        Util.setTypefaceTitle(mContext, tvResultNightFare);
        Util.setTypefaceTitle(mContext, tvResultDayFare);


        // setCompoundDrawables uses the drawable's current bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds are set once here or the icon would draw with no size.
        imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());

        // Treats a tap on the right edge of the meter-point field as a press of its clear icon.
        etMeterPoint.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right drawable; handleClearButton removes it when the field is
                // empty, so an empty field has nothing to clear.
                if (etMeterPoint.getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // Hit test for the icon area. Example: width 600, right padding 20, icon width 48
                // means a lift with x above 532 clears the field.
                if (event.getX() > etMeterPoint.getWidth() - etMeterPoint.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
                    // Clearing fires the text watcher too; setDefaultData(2) then resets the
                    // results to meter-point mode ("Km", "00.0") and empties both fields.
                    etMeterPoint.setText("");
                    handleClearButton(1);
                    setDefaultData(2);

                }
                // Returns false even after clearing, so the EditText still handles the touch for
                // focus and cursor placement.
                return false;
            }
        });

        etMeterPoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the clear icon appears with the first character and goes
                // when the text is emptied.
                handleClearButton(1);
                etMeterPoint.setError(null);

                // Example with a stored maximum of 25: typing "3" then "0" shows the toast at
                // "30", while "1234" shows it on length alone without being parsed.
                if (etMeterPoint.getText().length() != 0 && !etMeterPoint.getText().toString().equals(".")) {
                    // A lone decimal point is not checked until more is typed. The length test
                    // runs first, so the number is parsed only for inputs of up to three
                    // characters. The limit is read from a per-city preference key.
                    // Exceeding it only shows a toast and does not block entry or calculation.
                    if (etMeterPoint.getText().length() > 3 || Float.parseFloat(etMeterPoint.getText().toString()) > Util.getPreferenceInteger(mContext, AppConfig.cityName + getString(R.string.pref_MaxMP))) {
                        Util.customToast((Activity) mContext, "Please enter valid meter-point.");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same right-edge clear handling as the meter-point field; it resets the results to
        // kilometer mode instead.
        etKilometer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (etKilometer.getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                if (event.getX() > etKilometer.getWidth() - etKilometer.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
                    etKilometer.setText("");
                    handleClearButton(2);
                    // Kilometer-mode defaults: title "Points" and placeholder "0-0".
                    setDefaultData(1);
                }
                return false;
            }
        });

        etKilometer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handleClearButton(2);
                etKilometer.setError(null);
                // Example with a stored maximum of 30: "30" passes, "30.5" shows the toast.
                if (etKilometer.getText().length() != 0 && !etKilometer.getText().toString().equals(".")) {
                    // This parses the whole kilometer text, once it is more than a lone decimal
                    // point. The limit is the per-city pref_MaxKM value, and going over it only
                    // shows a toast.
                    if (Float.parseFloat(etKilometer.getText().toString()) > Util.getPreferenceInteger(mContext, AppConfig.cityName + getString(R.string.pref_MaxKM))) {
                        Util.customToast((Activity) mContext, "Please enter valid kilometer.");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Both background refreshes need the network; offline they are simply skipped until a
        // later init.
        if (Util.isInternetAvailable(mContext)) {

            // Each city keeps its own fare update id under the key cityName + pref_postfix.
            int cityUpdateId = Util.getPreferenceInteger(mContext, AppConfig.cityName + getString(R.string.pref_postfix));

            // Fares are downloaded again only when the global current update id is higher than the
            // city's. Example: current 5 and city 4 triggers the download; equal values do not.
            if (Util.getPreferenceInteger(mContext, getString(R.string.pref_current_updateId)) > cityUpdateId) {
                startGettingFaresProcess(Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)));
            }

            // The flag is set only by a successful reply in onGetHistoryCallComplete, so a failed
            // or unanswered call is retried on later inits.
            boolean isAPICallForGetHistory = Util.getPreferenceBoolean(mContext, getString(R.string.pref_isGetHistoryCall));
            if (!isAPICallForGetHistory) {
                apiCallForGettingHistoryData();
            }
        }
    }


    /**
     * Builds the map that MyClientPost reads: "url" holds the get-history URL filled from a format
     * resource with the base URL and both access keys, and "method_parameters" holds the posted
     * user_id.
     */
    private void apiCallForGettingHistoryData() {
        Map<String, Object> mapPostParam = new HashMap<String, Object>();
        mapPostParam.put("user_id", Util.getPrefrencesString(mContext, getString(R.string.pref_strUserID)));

        Map<String, Object> mapValues = new HashMap<String, Object>();
        String strUrl = getResources().getString(R.string.url_get_history, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext));
        mapValues.put("url", strUrl);
        mapValues.put("method_parameters", mapPostParam);

        // Runs asynchronously and passes an empty string where the fares call passes a please-wait
        // message. The reply goes to onGetHistoryCallComplete.
        new MyClientPost(mContext, "", onGetHistoryCallComplete).execute(mapValues);
    }


    /**
     * Saves downloaded server history into the local history table and records the last server
     * history id.
     */
    MyClientPost.OnPostCallComplete onGetHistoryCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            // getResources and getString throw once the fragment is detached, so a late reply is
            // dropped.
            if (isAdded()) {
                ResponseHistoryGet objResponse = new Gson().fromJson(response, ResponseHistoryGet.class);

                // Any response code other than the success code is ignored silently, and the flag
                // stays false.
                if (objResponse.getResponse_code().equals(getResources().getString(R.string.success_code))) {
                    Util.setPreferenceBoolean(mContext, getString(R.string.pref_isGetHistoryCall), true);
                    if (objResponse.getHistory().size() > 0) {
                        for (int i = 0; i < objResponse.getHistory().size(); i++) {
                            // Kilometer and fare come as strings; the fare must parse as a whole
                            // number for Integer.valueOf.
                            float km = Float.valueOf(objResponse.getHistory().get(i).getKilometer());
                            String meterpoint = objResponse.getHistory().get(i).getMeterpoint();
                            int fare = Integer.valueOf(objResponse.getHistory().get(i).getFare());
                            String time = objResponse.getHistory().get(i).getTime();
                            String type = objResponse.getHistory().get(i).getType();
                            String citySlug = objResponse.getHistory().get(i).getCity_slug();
                            // The row's city slug is mapped back to a city name, because the local
                            // history table is keyed by city name, as the insert calls in the
                            // lookup methods show.
                            DBH.InsertHistoryData(km, meterpoint, fare, time, type, Util.getCityBySlug(mContext, citySlug));
                            // Overwritten on each iteration, so the last row in the list wins.
                            // Example: ids 7, 8, 9 leave "9", and the next upload then sends
                            // app_history_id 10.
                            Util.setPrefrencesString(mContext, getString(R.string.pref_last_historyid), objResponse.getHistory().get(i).getId());
                        }
                    }
                }
            }
        }


    };

    // set field is empty or not and show close button
    private void handleClearButton(int val) {
        // val 1 handles the meter-point field and val 2 the kilometer field; any other value
        // changes nothing. Left, top and bottom drawables are kept, and only the right one is
        // swapped.
        if (val == 1) {
            if (etMeterPoint.getText().toString().equals("")) {
                etMeterPoint.setCompoundDrawables(etMeterPoint.getCompoundDrawables()[0],
                        etMeterPoint.getCompoundDrawables()[1], null,
                        etMeterPoint.getCompoundDrawables()[3]);

            } else {
                etMeterPoint.setCompoundDrawables(etMeterPoint.getCompoundDrawables()[0],
                        etMeterPoint.getCompoundDrawables()[1], imgCloseButton,
                        etMeterPoint.getCompoundDrawables()[3]);
            }
        }

        if (val == 2) {
            if (etKilometer.getText().toString().equals("")) {
                etKilometer.setCompoundDrawables(etKilometer.getCompoundDrawables()[0],
                        etKilometer.getCompoundDrawables()[1], null,
                        etKilometer.getCompoundDrawables()[3]);
            } else {
                etKilometer.setCompoundDrawables(etKilometer.getCompoundDrawables()[0],
                        etKilometer.getCompoundDrawables()[1], imgCloseButton,
                        etKilometer.getCompoundDrawables()[3]);
            }
        }
    }

    /**
     * Handles the two mode toggles and the two calculate buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Switches to kilometer mode: the kilometer panel is shown, its own button is disabled
            // so it can't be pressed again, and the results are reset to kilometer-mode
            // placeholders.
            case R.id.btnKiloMeter:
                llKilometer.setVisibility(View.VISIBLE);
                llMeterPoint.setVisibility(View.GONE);
                btnMeter.setEnabled(true);
                btnKiloMeter.setEnabled(false);
                btnKiloMeter.setTextColor(getResources().getColor(android.R.color.white));
                btnMeter.setTextColor(getResources().getColor(R.color.color_green));

                setDefaultData(1);

                break;

            case R.id.btnKilometerCalculate:
                // The keyboard is closed before either the lookup or the empty-field toast.
                Util.closeKeyboard(mContext, v);
                if (!Util.isEmptyEditText(etKilometer)) {
                    getFaresByKilometer(etKilometer.getText().toString());
                } else {
                    Util.customToast((Activity) mContext, getString(R.string.error_empty_kilometer));
                }
                break;

            // Mirror of the kilometer toggle for meter-point mode, resetting to "Km" and "00.0".
            case R.id.btnMeter:
                llKilometer.setVisibility(View.GONE);
                llMeterPoint.setVisibility(View.VISIBLE);
                btnMeter.setEnabled(false);
                btnKiloMeter.setEnabled(true);
                btnMeter.setTextColor(getResources().getColor(android.R.color.white));
                btnKiloMeter.setTextColor(getResources().getColor(R.color.color_green));

                setDefaultData(2);
                break;

            case R.id.btnMeterPointCalculate:
                Util.closeKeyboard(mContext, v);
                // Only non-empty text reaches the lookup; text over the watcher's limit is still
                // calculated.
                if (!Util.isEmptyEditText(etMeterPoint)) {
                    getFaresByMeterPoint(etMeterPoint.getText().toString());
                } else {
                    Util.customToast((Activity) mContext, getString(R.string.error_empty_meterpoint));
                }
                break;
        }
    }

    // sets zero to all controls
    private void setDefaultData(int type) {
        // Restores the normal result size, which getFaresByKilometer may have shrunk for a long
        // range.
        tvResultKmMeterPoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_result));

        // Type 1 is kilometer mode, where the result is a meter-point range; type 2 is meter-point
        // mode, where the result is a kilometer value. Other values only reset fields and fares.
        if (type == 1) {
            tvTitleResultKmMeterPoint.setText("Points");
            tvResultKmMeterPoint.setText("0-0");
        }
        if (type == 2) {
            tvTitleResultKmMeterPoint.setText("Km");
            tvResultKmMeterPoint.setText("00.0");
        }
        // Clearing both fields fires their watchers, which remove the clear icons; no toast
        // appears because the text is empty.
        etKilometer.setText("");
        etMeterPoint.setText("");
        tvResultDayFare.setText("00");
        tvResultNightFare.setText("00");
    }

    /**
     * get fares by entered kilometer
     * @param kilometer
     */
    private void getFaresByKilometer(String kilometer) {
        try {

            String resultDayFare = "";
            String resultNightFare = "";
            String resultKmMeterPoint = "";
            String currentTime = "";

            // Uses only the first row the helper returns for this city and kilometer text.
            Cursor cursor = DBH.getFareByKilometer(AppConfig.cityName, kilometer);
            if (cursor != null && cursor.getCount() > 0) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                resultDayFare = cursor.getString(cursor.getColumnIndex(Constant.DAY_FARE));
                resultNightFare = cursor.getString(cursor.getColumnIndex(Constant.NIGHT_FARE));

                int iStartMP = cursor.getInt(cursor.getColumnIndex(Constant.START_METERPOINT));
                int iEndMP = cursor.getInt(cursor.getColumnIndex(Constant.END_METERPOINT));
                // Example: start 10 and end 12 give "10-12".
                resultKmMeterPoint = iStartMP + "-" + iEndMP;
                // 12-hour timestamp with AM/PM marker; the same string goes into local history and
                // the upload.
                currentTime = DateFormat.format("dd/MM/yyyy hh:mm a", System.currentTimeMillis()).toString();
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                // No matching row reuses the empty-kilometer message and leaves the previous
                // results on screen.
                Util.customToast((Activity) mContext, getString(R.string.error_empty_kilometer));
                return;
            }

            tvResultDayFare.setText(resultDayFare);
            tvResultNightFare.setText(resultNightFare);

            tvResultKmMeterPoint.setText(resultKmMeterPoint);
            // Ranges longer than five characters use the smaller size. Example: "10-12" (5) keeps
            // the normal size, "100-105" (7) is shrunk.
            if (resultKmMeterPoint.length() > 5) {
                tvResultKmMeterPoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_meterpoint_result));
            } else {
                tvResultKmMeterPoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_result));
            }

            String fare = resultDayFare;
            // Util.getDayNight returning 1 records the night fare; any other value records the day
            // fare. Both fares are displayed either way.
            if (Util.getDayNight(mContext) == 1) {
                fare = resultNightFare;
            }

            // Every successful lookup is saved locally first, keyed by city name, with a type
            // label of "In ", the city and the by-kilometer string.
            DBH.InsertHistoryData(Float.valueOf(kilometer), resultKmMeterPoint, Integer.valueOf(fare), currentTime, "In " + AppConfig.cityName + " " + getString(R.string.by_kilometer), AppConfig.cityName);


            // Offline, the flag records that history is waiting and a second copy goes to the
            // local pending table keyed by city slug. Online, the record is posted straight away
            // instead.
            if (!Util.isInternetAvailable(mContext)) {
                Util.setPreferenceBoolean(mContext, getString(R.string.pref_isSetHistoryCall), true);
                DBH.InsertLocalHistoryData(Float.valueOf(kilometer), resultKmMeterPoint, Integer.valueOf(fare), currentTime, "In " + AppConfig.cityName + " " + getString(R.string.by_kilometer), Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)));
            } else {
                updateHistoryApiCall(kilometer, resultKmMeterPoint, fare, currentTime, "In " + AppConfig.cityName + " " + getString(R.string.by_kilometer), Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of getFaresByKilometer for a meter-point: it shows the row's kilometer, and keeps the
     * meter-point range only for history.
     */
    private void getFaresByMeterPoint(String meterPoint) {

        try {

            String resultDayFare = "";
            String resultNightFare = "";
            float resultKilometer = 0;
            String resultKMP = "";
            String currentTime = "";

            Cursor cursor = DBH.getFareByMeterPoint(AppConfig.cityName, meterPoint);
            if (cursor != null && cursor.getCount() > 0) {
                if (!cursor.moveToFirst()) {
                    return;
                }
                resultDayFare = cursor.getString(cursor.getColumnIndex(Constant.DAY_FARE));
                resultNightFare = cursor.getString(cursor.getColumnIndex(Constant.NIGHT_FARE));

                resultKilometer = cursor.getFloat(cursor.getColumnIndex(Constant.KILOMETER));

                int iStartMP = cursor.getInt(cursor.getColumnIndex(Constant.START_METERPOINT));
                int iEndMP = cursor.getInt(cursor.getColumnIndex(Constant.END_METERPOINT));
                resultKMP = iStartMP + "-" + iEndMP;
                currentTime = DateFormat.format("dd/MM/yyyy hh:mm a", System.currentTimeMillis()).toString();
                cursor.close();
            } else {
                if (cursor != null) cursor.close();
                Util.customToast((Activity) mContext, "Please enter valid meter-point.");
                return;
            }

            tvResultDayFare.setText(resultDayFare);
            tvResultNightFare.setText(resultNightFare);
            // A float is shown as text. Example: 2.5 shows "2.5" and 3 shows "3.0". The text size
            // is not adjusted here.
            tvResultKmMeterPoint.setText(String.valueOf(resultKilometer));

            String fare = resultDayFare;
            if (Util.getDayNight(mContext) == 1) {
                fare = resultNightFare;
            }

            DBH.InsertHistoryData(resultKilometer, resultKMP, Integer.valueOf(fare), currentTime, "In " + AppConfig.cityName + " " + getString(R.string.by_meterpoint), AppConfig.cityName);


            if (!Util.isInternetAvailable(mContext)) {
                Util.setPreferenceBoolean(mContext, getString(R.string.pref_isSetHistoryCall), true);
                DBH.InsertLocalHistoryData(resultKilometer, resultKMP, Integer.valueOf(fare), currentTime, "In " + AppConfig.cityName + " " + getString(R.string.by_meterpoint), Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)));
            } else {
                // The kilometer is sent as the float's text form, not as the user's input.
                updateHistoryApiCall(String.valueOf(resultKilometer), resultKMP, fare, currentTime, "In " + AppConfig.cityName + " " + getString(R.string.by_meterpoint), Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug)));
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the current city's local fare table with the downloaded fare list.
     */
    MyClientPost.OnPostCallComplete onGetCityFaresCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            // As with the history reply, this can arrive after the fragment is detached, when
            // getResources throws.
            if (!isAdded()) {
                return;
            }
            ResponseFares objResponseFares = new Gson().fromJson(response, ResponseFares.class);
            if (objResponseFares.getResponse_code().equals(getResources().getString(R.string.success_code))) {
                // An empty list on success keeps the existing fares, so a city is never left with
                // no rows by this path.
                if (!(objResponseFares.getCity_fare().size() == 0)) {
                    // Old rows for the city are deleted before the loop, so after a full run the
                    // table holds exactly the server's list.
                    DBH.DeleteFaresData(AppConfig.cityName);
                    for (int i = 0; i < objResponseFares.getCity_fare().size(); i++) {
                        // Each entry's id and meter points are parsed as integers and its
                        // kilometer as a float; day and night fares are stored as strings.
                        DBH.InsertFaresData(AppConfig.cityName, Integer.valueOf(objResponseFares.getCity_fare().get(i).getFare().getId()), Float.valueOf(objResponseFares.getCity_fare().get(i).getFare().getKilometer()), objResponseFares.getCity_fare().get(i).getFare().getDay_fare(), objResponseFares.getCity_fare().get(i).getFare().getNight_fare(), Integer.valueOf(objResponseFares.getCity_fare().get(i).getFare().getStart_meter_point()), Integer.valueOf(objResponseFares.getCity_fare().get(i).getFare().getEnd_meter_point()));
                    }
                }
            } else {
                // The server's own message is shown when the code is not the success code.
                Util.customToast((Activity) mContext, objResponseFares.getResponse_message());
            }
        }

    };

    /**
     * Posts the city slug to the fares URL and shows the please-wait message resource while
     * waiting; the reply goes to onGetCityFaresCallComplete.
     */
    private void startGettingFaresProcess(String citySlug) {
        Map<String, Object> mapPostParam = new HashMap<String, Object>();
        mapPostParam.put("city_slug", citySlug);
        Map<String, Object> value = new HashMap<String, Object>();
        String strUrl = getResources().getString(R.string.url_get_fares, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext));
        value.put("url", strUrl);
        value.put("method_parameters", mapPostParam);
        new MyClientPost(mContext, getString(R.string.message_please_wait), onGetCityFaresCallComplete).execute(value);
    }

    /**
     * Uploads one history record as {"History":[{...}]} in the fare_data field, together with
     * user_id.
     */
    private void updateHistoryApiCall(String kilometer, String meterpoint, String fare, String time, String type, String city_slug) {

        JSONObject jsonObj = new JSONObject();
        try {
            String pre_historyId = Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid));
            // Next id is the stored last id plus one, with an empty preference counting as 0.
            // Example: stored "9" sends 10, and nothing stored sends 1.
            int histroyId = Integer.parseInt(TextUtils.isEmpty(pre_historyId) ? "0" : pre_historyId) + 1;
            jsonObj.put("app_history_id", histroyId);
            jsonObj.put("city_slug", city_slug);
            jsonObj.put("time", time);
            jsonObj.put("kilometer", kilometer);
            jsonObj.put("meterpoint", meterpoint);
            jsonObj.put("type", type);
            jsonObj.put("fare", fare);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server format takes an array even though only one record is sent here.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObj);

        JSONObject objHistory = new JSONObject();
        try {
            objHistory.put("History", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The nested JSON is serialized and sent as a single string parameter, not as structured
        // fields.
        String fare_data = objHistory.toString();

        Map<String, Object> mapPostParam = new HashMap<String, Object>();
        mapPostParam.put("user_id", Util.getPrefrencesString(mContext, getString(R.string.pref_strUserID)));
        mapPostParam.put("fare_data", fare_data);

        Map<String, Object> value = new HashMap<String, Object>();
        String strUrl = getResources().getString(R.string.url_set_history, getResources().getString(R.string.base_url),Util.getAPIAccessKey(mContext),Util.getUserAccessKey(mContext));
        value.put("url", strUrl);
        value.put("method_parameters", mapPostParam);

        new MyClientPost(mContext, "Please wait...",onGetHistoryUpdateCallComplete).execute(value);
    }

    /**
     * Handles the upload reply and moves the stored last history id forward on success.
     */
    MyClientPost.OnPostCallComplete onGetHistoryUpdateCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // mContext, not the fragment, gives the resources, since the reply can arrive after
                // the fragment is detached, e.g. after a rotation.
                if (jsonObject.getString("response_code").equals(mContext.getResources().getString(R.string.success_code))) {
                    String pre_historyId = Util.getPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid));
                    // The stored id is advanced only here, after success, so a failed upload sends
                    // the same app_history_id next time. Example: "9" becomes "10", matching the
                    // id just sent.
                    int histroyId = Integer.parseInt(TextUtils.isEmpty(pre_historyId) ? "0" : pre_historyId) + 1;
                    Util.setPrefrencesString(mContext, mContext.getString(R.string.pref_last_historyid), String.valueOf(histroyId));
                } else {
                    // Any other response code shows the server's response_message; unparseable
                    // JSON only prints a stack trace.
                    Util.customToast((Activity) mContext, jsonObject.getString("response_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };


}
