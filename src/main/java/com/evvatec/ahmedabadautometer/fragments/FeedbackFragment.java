/*
 * Lets the user send a free-text feedback message to the server. Tapping the submit text checks
 * for a network connection and for non-blank input. submitFeedbackProcess then posts the stored
 * user email and the message through MyClientPost, and onFeedbackCallComplete parses the reply.
 * Parsed replies end in a toast: thanks on the success code, otherwise the server's first error
 * message, or a generic failure note when the JSON can't be read.
 */
package com.evvatec.ahmedabadautometer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {
    private Context mContext;
    private EditText etFeedBack;

    public static FeedbackFragment newInstance() {
        Bundle args = new Bundle();
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        // mContext is the host activity; the toasts below cast it back to Activity.
        mContext = getActivity();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final EasyTracker easyTracker = EasyTracker.getInstance(mContext);
        // send view name
        easyTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "FeedBack").build());

        etFeedBack = (EditText) view.findViewById(R.id.etFeedBack);
        TextView tvSubmitFeedback = (TextView) view.findViewById(R.id.tvSubmitFeedback);

        tvSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first, so an empty message sent while offline reports
                // the missing connection, not the missing text.
                if (Util.isInternetAvailable(mContext)) {

                    // Trimming is used only for this check: whitespace-only input is refused, but
                    // the text that is sent keeps its original spacing.
                    if (etFeedBack.getText().toString().trim().length() > 0) {
                        submitFeedbackProcess();
                    } else {
                        Util.customToast((Activity) mContext, "Please enter your Feedback.");
                    }

                } else {
                    Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                }
            }
        });
        return view;
    }

    private void submitFeedbackProcess() {
        Map<String, Object> methodParams = new HashMap<>();
        // The user email comes from preferences, not from the form; these entries become the POST
        // body fields.
        methodParams.put("user_email", Util.getPrefrencesString(mContext, getString(R.string.pref_strUserEmail)));
        methodParams.put("feedback", etFeedBack.getText().toString());

        Map<String, Object> callerParams = new HashMap<>();
        // The endpoint is built by filling the url_feedback format string with the base URL, the
        // API access key and the user access key, in that order.
        callerParams.put("url", getResources().getString(R.string.url_feedback, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext)));
        callerParams.put("method_parameters", methodParams);

        // The client shows the please-wait message while the request runs and hands the raw reply
        // string to onFeedbackCallComplete.
        MyClientPost myClientPostArray = new MyClientPost(mContext, getString(R.string.message_please_wait), onFeedbackCallComplete);
        myClientPostArray.execute(callerParams);
    }

    MyClientPost.OnPostCallComplete onFeedbackCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // getString throws JSONException when response_code is absent, which ends in the
                // catch below.
                String responseCode = jsonObj.getString("response_code");
                if (responseCode != null && responseCode.equals(mContext.getString(R.string.success_code))) {
                    Util.customToast((Activity) mContext, "Thanks for your feedback.");
                } else {
                    // A non-success reply must carry an error array; only its first entry is
                    // shown, and a missing or empty array also ends in the catch.
                    JSONArray jArray = jsonObj.getJSONArray("error");
                    Util.customToast((Activity) mContext, jArray.get(0).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Util.customToast((Activity) mContext, "Your feedback could not be sent.");
            }
        }
    };
}
