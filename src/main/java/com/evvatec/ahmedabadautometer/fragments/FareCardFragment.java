/*
 * Shows the fare chart for the current city as a list of rows giving distance, start-to-end point
 * range, day fare and night fare. onCreateView sends an analytics screen view, requests a banner
 * ad, shows a progress bar and starts a one-shot 1.5 second timer. Only when that timer finishes
 * does init read the fares for AppConfig.cityName from the local database and bind them through
 * CustomListAdapter. If no city name is set, a retry button reloads the name from preferences and
 * repeats the query. The shared AppConfig.cityName is both read and written here.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.evvatec.ahmedabadautometer.bean.FareData;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.util.ArrayList;

public class FareCardFragment extends Fragment {
    private ListView lvFareCard;
    private Context mContext;
    private View rootView;
    private DatabaseHelper DBH;
    private ArrayList<FareData> fareList;
    private CustomListAdapter customListAdapter;
    private ProgressBar progressBarFares;
    private Button btnTryAgain;

    public static FareCardFragment newInstance() {
        Bundle args = new Bundle();
        FareCardFragment fragment = new FareCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_farecard, container, false);
        // mContext is the host activity; init, the retry listener and the adapter all use it, so
        // they depend on onCreateView having run first.
        mContext = getActivity();
        // Clears the keep-screen-on flag on the host activity window, so the display can turn off
        // while this list is shown, whatever an earlier screen set.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        // send view name
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "FareCard").build());

        //----interstitial load declaration---
        InterstitialAd interstitial = new InterstitialAd(mContext);
        interstitial.setAdUnitId(getString(R.string.adUnitId));
        //----interstitial load declaration---

        //-------------AdView----------------------
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        // The request registers a test device before it is built, then the banner in the layout's
        // adView loads with it.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("m2SMRwfa9xQU8TQsOV4StcQK7bA=")
                .build();
        mAdView.loadAd(adRequest);
        //-------------AdView----------------------

        progressBarFares = (ProgressBar) rootView.findViewById(R.id.progressBarFareCard);
        // The bar stays visible until the end of init, covering both the 1.5 second wait and the
        // database read.
        progressBarFares.setVisibility(View.VISIBLE);
        // Total time and tick interval are both 1500 ms, so this works as a one-shot delay: onTick
        // does nothing and only onFinish matters.
        CountDownTimer counter = new CountDownTimer(1500, 1500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // rootView is the field set above; init finds every child view through it.
                init(rootView);
            }

        };
        counter.start();

        return rootView;
    }

    /**
     * Builds the list after the delay. The empty view is attached before the branch, so if
     * getAllFares returns no rows the layout's own tvEmptyFare text is shown instead.
     */
    private void init(View v) {
        DBH = new DatabaseHelper(mContext);
        lvFareCard = (ListView) v.findViewById(R.id.lvFareCard);
        btnTryAgain = (Button) v.findViewById(R.id.btnTryAgain);
        TextView tvTitleKM = (TextView) v.findViewById(R.id.tvTitleKM);
        Util.setTypefaceDetail(mContext, tvTitleKM);

        View empty = v.findViewById(R.id.tvEmptyFare);
        lvFareCard.setEmptyView(empty);

        // With no city name no adapter is set, so ListView shows the empty view, here given an
        // error message, and the retry button appears.
        if (!TextUtils.isEmpty(AppConfig.cityName)) {
            fareList = DBH.getAllFares(AppConfig.cityName);
            customListAdapter = new CustomListAdapter(mContext, fareList);
            lvFareCard.setAdapter(customListAdapter);
            btnTryAgain.setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) v.findViewById(R.id.tvEmptyFare);
            tv.setText("Something went wrong.");
            lvFareCard.setEmptyView(tv);
            btnTryAgain.setVisibility(View.VISIBLE);
        }
        // Hidden in both branches, so a failed lookup leaves the message and button on screen
        // rather than a spinner.
        progressBarFares.setVisibility(View.GONE);

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry first takes the stored city name, then, if a slug preference exists
                // (non-null), replaces it with the city looked up from that slug, so the slug wins
                // when both are stored. The result is written back to the shared
                // AppConfig.cityName.
                AppConfig.cityName = Util.getPrefrencesString(mContext, getString(R.string.pref_strCityName));
                String slug = Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug));
                if (slug != null) {
                    AppConfig.cityName = Util.getCityBySlug(mContext, slug);
                }
                // If the name is still empty nothing changes: the error text and retry button stay
                // for another attempt.
                if (!TextUtils.isEmpty(AppConfig.cityName)) {
                    fareList = DBH.getAllFares(AppConfig.cityName);
                    customListAdapter = new CustomListAdapter(mContext, fareList);
                    lvFareCard.setAdapter(customListAdapter);
                    btnTryAgain.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Adapter over the fare rows; item ids are just positions, and getView reuses recycled rows
     * through the ViewHolder stored as the row's tag.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<FareData> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context context, ArrayList<FareData> listData) {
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
            // Typefaces are applied only when a row is first inflated; recycled rows already carry
            // them, so only the texts are rebound below.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_farecard, null);
                holder = new ViewHolder();

                //----------------KM
                holder.tvFareKM = (TextView) convertView.findViewById(R.id.tvFareKM);
                Util.setTypefaceDetail(mContext, holder.tvFareKM);

                //-----------------MP
                holder.tvFareMP = (TextView) convertView.findViewById(R.id.tvFareMP);
                Util.setTypefaceDetail(mContext, holder.tvFareMP);

                //-----------------DAY
                holder.tvFareDay = (TextView) convertView.findViewById(R.id.tvFareDay);
                Util.setTypefaceDetail(mContext, holder.tvFareDay);

                //-----------------NIGHT
                holder.tvFareNight = (TextView) convertView.findViewById(R.id.tvFareNight);
                Util.setTypefaceDetail(mContext, holder.tvFareNight);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvFareKM.setText(String.valueOf(listData.get(position).getKilometer()));
            // Start and end points are joined with " - ", e.g. start 5 and end 10 show as "5 -
            // 10".
            holder.tvFareMP.setText(listData.get(position).getStartPoint() + " - " + listData.get(position).getEndPoint());
            // Each fare is appended straight after the currency string resource, with no space
            // between them.
            holder.tvFareDay.setText(getString(R.string.Rs) + listData.get(position).getDayFare());
            holder.tvFareNight.setText(getString(R.string.Rs) + listData.get(position).getNightFare());
            return convertView;

        }

        class ViewHolder {
            TextView tvFareKM, tvFareMP, tvFareDay, tvFareNight;
        }

    }

}
