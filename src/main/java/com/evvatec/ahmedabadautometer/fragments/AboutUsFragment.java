/*
 * Builds the about screen from the fragment_about layout. Creating the view lets the screen sleep
 * again, sends an "AboutUs" screen view to Google Analytics through EasyTracker, and shows the app
 * version. It also applies the detail typeface to the name and text lines and makes the two link
 * views clickable in green.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.utils.Util;

public class AboutUsFragment extends Fragment {

    /**
     * The arguments bundle is empty; onCreateView reads nothing from it.
     */
    public static AboutUsFragment newInstance() {
        Bundle args = new Bundle();
        AboutUsFragment fragment = new AboutUsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        final FragmentActivity activity = getActivity();

        // FLAG_KEEP_SCREEN_ON belongs to the whole activity window, so clearing it here also keeps
        // it cleared after this fragment is left unless other code sets it again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        EasyTracker easyTracker = EasyTracker.getInstance(activity);
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "AboutUs").build());

        TextView tvAboutApplicationVersion = (TextView) view.findViewById(R.id.tvAboutApplicationVersion);
        // The version string gets a "V " prefix, so "1.2" from Util.getAppVersion shows as "V
        // 1.2".
        tvAboutApplicationVersion.setText("V " + Util.getAppVersion(activity));

        TextView tvAboutApplicationName = (TextView) view.findViewById(R.id.tvAboutApplicationName);
        Util.setTypefaceDetail(activity, tvAboutApplicationName);

        TextView tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
        Util.setTypefaceDetail(activity, tvLine1);

        TextView tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
        Util.setTypefaceDetail(activity, tvLine2);

        TextView tvLine3 = (TextView) view.findViewById(R.id.tvLine3);
        Util.setTypefaceDetail(activity, tvLine3);

        TextView tvLine4 = (TextView) view.findViewById(R.id.tvLine4);
        Util.setTypefaceDetail(activity, tvLine4);

        TextView tvMailLink = (TextView) view.findViewById(R.id.tvMDLink);
        Util.setTypefaceDetail(activity, tvMailLink);
        // Without LinkMovementMethod, link spans in the text are drawn but tapping them does
        // nothing.
        tvMailLink.setMovementMethod(LinkMovementMethod.getInstance());
        tvMailLink.setLinkTextColor(getResources().getColor(R.color.color_green));

        TextView tvMDEmail = (TextView) view.findViewById(R.id.tvMDEmail);
        Util.setTypefaceDetail(activity, tvMDEmail);
        // Same link handling and green color as the link view above, so the email address can be
        // tapped.
        tvMDEmail.setMovementMethod(LinkMovementMethod.getInstance());
        tvMDEmail.setLinkTextColor(getResources().getColor(R.color.color_green));

        return view;
    }

}
