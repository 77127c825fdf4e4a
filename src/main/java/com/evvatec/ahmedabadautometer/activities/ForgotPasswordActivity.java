/*
 * Collects an email address, checks it locally and posts it to the forgot-password endpoint.
 * onCreate binds the field and wires the button and back arrow. A click runs the empty check and
 * then the format check, and only then calls forgotPasswordProcess. That method builds one map
 * holding the URL and the email and hands it to MyClientPost, whose reply is parsed in
 * onForgotPasswordCallComplete. The back arrow, the back key and a successful reply each open
 * LoginActivity and finish this screen.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    @BindView(R.id.etForgotpassword)
    EditText etForgotpassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);
        ButterKnife.bind(this);

        mContext= this;
        init();
    }
    /* Initialization */
    private void init() {
        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button btnForgotpassword = (Button) findViewById(R.id.btnForgotpassword);
        ImageView icForgotPassBack = (ImageView) findViewById(R.id.icForgotPassBack);

        // Setting Click Event
        btnForgotpassword.setOnClickListener(this);
        icForgotPassBack.setOnClickListener(this);
    }
    /* Click listener for buttons*/
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnForgotpassword:
                Util.closeKeyboard(mContext, v);

                // The empty check comes first, so a blank field shows the empty error rather than
                // the email-format error.
                if (Util.isEmptyEditText(etForgotpassword)){
                    etForgotpassword.setError(getString(R.string.error_empty));
                }else if (!Util.isEmailValid(etForgotpassword.getText().toString())) {
                    etForgotpassword.setError(getString(R.string.error_valid_email));
                }else{
                    forgotPasswordProcess();
                }
                break;
            case R.id.icForgotPassBack:
                startActivity(new Intent(ForgotPasswordActivity.this, LoginActivity.class));
                finish();
                break;
        }
    }
    /* Sends the forgot password request.*/
    private void forgotPasswordProcess(){
        // The request is one map: url holds the endpoint formatted from base_url and the API
        // access key, and method_parameters holds the email under the key email.
        Map<String, String> paramet = new HashMap<>();
        paramet.put("email", etForgotpassword.getText().toString());

        Map<String, Object> params = new HashMap<>();
        params.put("url", getResources().getString(R.string.url_forgot_password, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        params.put("method_parameters", paramet);

        MyClientPost myClientPost = new MyClientPost(mContext, getString(R.string.message_please_wait), onForgotPasswordCallComplete);
        myClientPost.execute(params);
    }

    MyClientPost.OnPostCallComplete onForgotPasswordCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String response) {
            JSONObject jsonRootObj = null;
            try {
                // The reply must be JSON containing response_code. The success code shows a toast
                // and returns to login. Any other code shows the server's response_message.
                // Malformed JSON or a missing key is logged and shows a generic toast.
                jsonRootObj = new JSONObject(response);
                String strResponseCode = jsonRootObj.getString("response_code");
                if (strResponseCode.equals(getResources().getString(R.string.success_code))) {
                    Util.customToast((Activity) mContext, getString(R.string.message_success_forgotpassword));
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Util.customToast((Activity) mContext, jsonRootObj.getString("response_message"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Util.customToast((Activity) mContext, "Something went wrong");
            }
        }
    };
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // Back always returns to LoginActivity rather than the previous screen, and super still
        // receives the same key.
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(ForgotPasswordActivity.this, LoginActivity.class));
            finish();
        }
        return super.onKeyDown(KeyCode, event);
    }
}
