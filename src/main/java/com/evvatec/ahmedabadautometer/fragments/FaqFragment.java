/*
 * Shows the FAQ page in a WebView, loaded from url_faq formatted with base_url, and logs a FAQ
 * screen view to Google Analytics.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatec.ahmedabadautometer.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class FaqFragment extends Fragment {



    public FaqFragment() {


        // Required empty public constructor
    }

    /**
     * Attaches an empty argument Bundle, since nothing here reads arguments.
     */
    public static FaqFragment newInstance() {
        FaqFragment fragment = new FaqFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        // Lets the screen turn off normally while the FAQ is shown.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get the Google Analytics tracker from the EasyTracker singleton
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "FAQ").build());

        WebView myBrowser = (WebView) view.findViewById(R.id.wvFaq);
        // Uses any cached copy of the page, even if expired, before going to the network.
        myBrowser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        myBrowser.loadUrl(getResources().getString(R.string.url_faq, getResources().getString(R.string.base_url)));

        return view;
    }

}
