/*
 * Fills the profile screen each time its view is created, from local data only and with no network
 * call. The avatar comes from AppConfig.profileImage if set, otherwise from a fixed file on
 * external storage, otherwise from a bundled drawable. The text comes from preferences.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the signed-in user's avatar, name, e-mail, mobile and chosen city, all read from what is
 * stored. Editing is reached through the Edit menu of HomeActivity.
 */
public class ProfileFragment extends Fragment {
    /**
     * The hosting activity, taken in onCreateView and used for preferences, typefaces, tracking
     * and Picasso.
     */
    private Context mContext;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty, and the fragment reads nothing from it.
     */
    public static ProfileFragment newInstance() {
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        mContext = getActivity();
        // Clears the keep-screen-on flag, so the display may sleep while this screen is shown.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A "Profile" screen view is sent every time the view is rebuilt, not only on first
        // display.
        EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Profile").build());

        ImageView ivProfileAvatar = (ImageView) view.findViewById(R.id.ivProfileAvatar);
        TextView tvProfileName = (TextView) view.findViewById(R.id.tvProfileName);
        TextView tvProfileEmail = (TextView) view.findViewById(R.id.tvProfileEmail);
        TextView tvProfileMobile = (TextView) view.findViewById(R.id.tvProfileMobile);
        TextView tvProfileCity = (TextView) view.findViewById(R.id.tvProfileCity);

        // The name gets the main typeface; e-mail, mobile and city get the detail typeface.
        Util.setTypeface(mContext, tvProfileName);
        Util.setTypefaceDetail(mContext, tvProfileEmail);
        Util.setTypefaceDetail(mContext, tvProfileMobile);
        Util.setTypefaceDetail(mContext, tvProfileCity);

        // The avatar picked in this process wins over the stored file, as on the edit screen.
        if (AppConfig.profileImage != null) {
            ivProfileAvatar.setImageBitmap(AppConfig.profileImage);
        } else {
            // The file name never changes when the avatar does, so both Picasso caches are bypassed.
            File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.img_avatar + ".jpg");
            // The path is fixed and built from Constant.img_avatar. When no such file exists, the
            // bundled ic_avtar drawable is loaded instead.
            if (file.exists()) {
                Picasso.with(mContext).load(file)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_placeholder)
                        .into(ivProfileAvatar);
            } else {
                // The same no-cache policies are applied to the bundled drawable, and the
                // placeholder shows until it loads.
                Picasso.with(mContext).load(R.drawable.ic_avtar)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_placeholder)
                        .into(ivProfileAvatar);
            }
        }

        // Unset preferences read "", so the fields are simply left empty.
        tvProfileName.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserName)));
        tvProfileEmail.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserEmail)));
        tvProfileMobile.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserMobile)));
        // The city shown is the stored city name preference, not the slug.
        tvProfileCity.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strCityName)));

        return view;
    }
}
