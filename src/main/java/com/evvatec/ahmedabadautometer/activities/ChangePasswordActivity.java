/*
 * Collects the old password and the new one twice, checks them on the device, then posts the
 * change and acts on the JSON reply. onCreate sets mContext before init wires the button and back
 * icon to onClick. A tap on the button runs validateData, then the connectivity check, and only
 * then changePasswordProcess. That method hands a MyClientPost request to the network, and its
 * reply reaches onChangePasswordCallComplete on the UI thread.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that takes the old password and the new one twice, and posts the change for the
 * signed-in user. Success and the back icon both close it, returning to the edit screen.
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mContext = this;
        init();
    }

    /* Initialization */
    private void init() {
        // Keeps the soft keyboard from opening by itself when the screen gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        ImageView ivBackChangePassword = (ImageView) findViewById(R.id.ivBackChangePassword);

        // Setting Click Event
        btnChangePassword.setOnClickListener(this);
        ivBackChangePassword.setOnClickListener(this);
    }

    /* Click listener for buttons*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChangePassword:
                // The keyboard closes before any check, so it closes even when validation fails.
                Util.closeKeyboard(mContext, v);
                // Connectivity is tested only after the fields pass, so the no-internet toast
                // never hides field errors.
                if (validateData()) {
                    if (Util.isInternetAvailable(mContext)) {
                        changePasswordProcess();
                    } else {
                        Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                    }
                }
                break;
            case R.id.ivBackChangePassword:
                finish();
                break;
        }
    }

    /* Every empty field is flagged; only when none is empty are the length and the repeat checked. */
    private boolean validateData() {
        // All three fields are tested before returning. For example, with old and confirm empty
        // and new "abc", both empty fields get an error, and the length check never runs.
        boolean isEmpty = false;
        if (Util.isEmptyEditText(etOldPassword)) {
            etOldPassword.setError(getString(R.string.error_empty));
            isEmpty = true;
        }
        if (Util.isEmptyEditText(etNewPassword)) {
            etNewPassword.setError(getString(R.string.error_empty));
            isEmpty = true;
        }
        if (Util.isEmptyEditText(etConfirmPassword)) {
            etConfirmPassword.setError(getString(R.string.error_empty));
            isEmpty = true;
        }
        if (isEmpty) {
            return false;
        }
        // The same minimum length registration uses.
        if (etNewPassword.getText().toString().length() < 6) {
            etNewPassword.setError(getString(R.string.error_valid_password));
            return false;
        }
        // The comparison is exact and case-sensitive. Because it runs after the length check, a
        // short new password is reported only on the new field.
        if (!etConfirmPassword.getText().toString().equals(etNewPassword.getText().toString())) {
            etConfirmPassword.setError(getString(R.string.error_password_mismatch));
            return false;
        }
        return true;
    }

    /* Sends the change password request.*/
    private void changePasswordProcess() {
        // The confirmation is checked locally and is not sent; only the user id, old password and
        // new password go out.
        Map<String, String> paramet = new HashMap<>();
        paramet.put("user_id", Util.getPrefrencesString(mContext, getString(R.string.pref_strUserID)));
        paramet.put("old_password", etOldPassword.getText().toString());
        paramet.put("new_password", etNewPassword.getText().toString());

        Map<String, Object> params = new HashMap<>();
        // The format string receives the base URL, the API access key and the user access key, in
        // that order.
        params.put("url", getResources().getString(R.string.url_change_password, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext)));
        params.put("method_parameters", paramet);

        // The "please wait" message makes MyClientPost show a non-cancelable dialog until the
        // reply arrives.
        MyClientPost myClientPost = new MyClientPost(mContext, getString(R.string.message_please_wait), onChangePasswordCallComplete);
        myClientPost.execute(params);
    }

    /**
     * Created with the activity, so it exists before the first click can start a request.
     */
    MyClientPost.OnPostCallComplete onChangePasswordCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            try {
                // Either way the server's own message is shown; only success closes the screen.
                JSONObject jsonRootObj = new JSONObject(response);
                // If response_code is missing, the exception comes before the toast, so nothing is
                // shown and the screen stays open.
                String strResponseCode = jsonRootObj.getString("response_code");
                Util.customToast((Activity) mContext, jsonRootObj.getString("response_message"));
                // Any code other than the success string leaves the screen open, so the user can
                // correct the fields and retry.
                if (strResponseCode.equals(getResources().getString(R.string.success_code))) {
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
