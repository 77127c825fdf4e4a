/*
 * Signs a user in by one of three routes and then prepares the chosen city before opening
 * HomeActivity. An email and password pair is posted to the login URL. Facebook goes through
 * SocialAuthAdapter and Google through a GoogleApiClient with the Plus API; both routes fill the
 * shared profile fields and post them to the register URL. Each reply is parsed with Gson, and on
 * the success code the user data is written to preferences before goAhead runs. goAhead either
 * opens HomeActivity at once when no city slug is saved, or rebuilds that city's fare table from a
 * fares request and opens HomeActivity after a 2.5 second timer. The pref_intSocial preference (1
 * for Facebook, 2 for Google) is set before each social flow and later decides social_type and
 * which login flag is stored.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.Social.DialogListener;
import com.evvatec.ahmedabadautometer.Social.SocialAuthAdapter;
import com.evvatec.ahmedabadautometer.Social.SocialAuthError;
import com.evvatec.ahmedabadautometer.Social.SocialAuthListener;
import com.evvatec.ahmedabadautometer.bean.City;
import com.evvatec.ahmedabadautometer.bean.CityFares;
import com.evvatec.ahmedabadautometer.bean.ResponseFares;
import com.evvatec.ahmedabadautometer.bean.ResponseLogin;
import com.evvatec.ahmedabadautometer.bean.ResponseRegister;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.DownloadFile;
import com.evvatec.ahmedabadautometer.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.Profile;

/**
 * Acts as the click handler for all four buttons and as the connection callback and failure
 * listener for its own GoogleApiClient.
 */
public class LoginActivity extends Activity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in init and used twice: by the Facebook button to authorize, and by
     * ResponseListener.onComplete to fetch the profile.
     */
    public SocialAuthAdapter adapter;
    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Appended to the Google photo URL in place of its last two characters.
     */
    private static final int PROFILE_PIC_SIZE = 500;
    /**
     * Request code for the GET_ACCOUNTS request, checked in onRequestPermissionsResult.
     */
    private final int ARG_PERMISSIONS = 100;
    /**
     * Profile fields filled by getProfileInformation or ProfileDataListener and read by
     * socialLoginProcess. They keep their values between attempts, so the last profile read is
     * what gets posted.
     */
    private String strUserName, strSocialID, strAvtartURL, strEmail;
    /**
     * ResponseListener fetches a profile only for 2 or 4. This class only assigns 2, when the
     * Facebook button is pressed.
     */
    private int provider = 0;
    private Context mContext;
    @BindView(R.id.etLoginEmail)
    EditText etLoginEmail;
    @BindView(R.id.etLoginPassword)
    EditText etLoginPassword;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while the Google resolution screen is open, so that onConnectionFailed does not replace
     * mConnectionResult in the meantime. It is cleared in onActivityResult or when sending the
     * resolution intent fails.
     */
    private boolean mIntentInProgress;
    /**
     * Set when the user asks for Google sign-in, so that the next connection failure with a
     * resolution is resolved at once. It is cleared on connect or on a non-OK result.
     */
    private boolean mSignInClicked;
    /**
     * Last failure saved by onConnectionFailed. It stays null until the first failure; until then
     * resolveSignInError does nothing, and the pending mSignInClicked makes that later failure
     * start the resolution.
     */
    private ConnectionResult mConnectionResult;
    private DatabaseHelper DBH;
    /**
     * Loaded from the database in init and used by the social login callback to turn the returned
     * city slug into a city name.
     */
    private ArrayList<City> cityList;
    /**
     * Saved slug read in goAhead and sent as city_slug in the fares request.
     */
    private String strSlug = "";

    /**
     * Handles the password login reply: it copies the user fields into preferences, marks the user
     * logged in, refreshes the avatar file and continues to goAhead.
     */
    MyClientPost.OnPostCallComplete onLoginCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String result) {


            Gson gson = new Gson();
            ResponseLogin responseLogin = gson.fromJson(result, ResponseLogin.class);

            // Any code other than the success_code resource shows the server message and leaves
            // the user on this screen.
            if (responseLogin.getResponse_code().equals(getResources().getString(R.string.success_code))) {

                String strID =
                        responseLogin.getUser_data().getUser().getId();
                String strUserKey =
                        responseLogin.getUser_data().getUser().getUser_key();
                String strUserEmail =
                        responseLogin.getUser_data().getUser().getEmail();
                String strUserName =
                        responseLogin.getUser_data().getUser().getFull_name();
                String strAvatarURL =
                        responseLogin.getUser_data().getUser().getAvatar();
                String strUserMobile =
                        responseLogin.getUser_data().getUser().getMobile();

                // The user access key saved here is later part of the fares URL built in
                // startGettingFaresProcess.
                Util.setUserAccessKey(mContext, strUserKey);

                Util.setPrefrencesString(mContext,
                        getString(R.string.pref_strUserMobile), strUserMobile);

                Util.setPrefrencesString(mContext,
                        getString(R.string.pref_strUserID), strID);

                Util.setPrefrencesString(mContext,
                        getString(R.string.pref_strUserName), strUserName);

                Util.setPrefrencesString(mContext,
                        getString(R.string.pref_strUserEmail), strUserEmail);

                Util.setPrefrencesString(mContext,
                        getString(R.string.pref_strAvatarURL), strAvatarURL);

                // goAhead reads this slug back, so it must be written before goAhead runs.
                Util.setPrefrencesString(mContext,
                        getString(R.string.pref_strSlug),
                        responseLogin.getUser_data().getUser().getSelected_city());

                Util.setPreferenceBoolean(mContext,
                        getString(R.string.pref_islogin), true);

                // The old avatar file is deleted before any download, so a user with an empty
                // avatar URL is not left with the previous user's picture.
                final File sdFile =
                        new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/"
                                + Constant.img_avatar + ".jpg");
                if (sdFile.exists()) {
                    sdFile.delete();
                }

                if (!TextUtils.isEmpty(strAvatarURL)) {
                    new DownloadFile(mContext, strAvatarURL, Constant.img_avatar).execute();
                }

                goAhead();

            } else {
                Util.customToast((Activity) mContext, responseLogin.getResponse_message());
            }
        }
    };

    /**
     * Handles the social login reply, which arrives from the register URL and is parsed as
     * ResponseRegister.
     */
    MyClientPost.OnPostCallComplete onSocialLoginCallComplete =
            new MyClientPost.OnPostCallComplete() {
                @Override
                public void response(String result) {
                    Gson gson = new Gson();
                    ResponseRegister responseRegister = gson.fromJson(result, ResponseRegister.class);

                    if (responseRegister.getResponse_code()
                            .equals(getResources().getString(R.string.success_code))) {

                        // pref_intSocial was set by the button that started the flow, so only the
                        // flag for that provider is set to true.
                        if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 2) {
                            Util.setPreferenceBoolean(mContext, getString(R.string.pref_isloginGoogle), true);
                        }
                        if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 1) {
                            Util.setPreferenceBoolean(mContext, getString(R.string.pref_isloginFb), true);
                        }
                        String strUserKey = responseRegister.getUserDetails().getUser_key();
                        Util.setUserAccessKey(mContext, strUserKey);


                        Util.setPrefrencesString(mContext,
                                getString(R.string.pref_strUserID),
                                responseRegister.getUserDetails().getId());


                        Util.setPreferenceBoolean(mContext, getString(R.string.pref_islogin), true);

                        Util.setPrefrencesString(mContext,
                                getString(R.string.pref_strUserMobile),
                                responseRegister.getUserDetails().getMobile());

                        Util.setPrefrencesString(mContext,
                                getString(R.string.pref_strUserName),
                                responseRegister.getUserDetails().getFull_name());

                        Util.setPrefrencesString(mContext,
                                getString(R.string.pref_strUserEmail),
                                responseRegister.getUserDetails().getEmail());

                        Util.setPrefrencesString(mContext,
                                getString(R.string.pref_strAvatarURL),
                                responseRegister.getUserDetails().getAvatar());

                        Util.setPrefrencesString(mContext,
                                getString(R.string.pref_strSlug),
                                responseRegister.getUserDetails().getSelected_city());

                        // Matches the returned slug against the cached cities, ignoring case. If
                        // several match, the last one wins; if none match, pref_strCityName keeps
                        // its previous value.
                        for (int i = 0; i < cityList.size(); i++) {
                            if (cityList
                                    .get(i)
                                    .getCity_slug()
                                    .equalsIgnoreCase(responseRegister.getUserDetails()
                                            .getSelected_city())) {
                                Util.setPrefrencesString(mContext,
                                        getString(R.string.pref_strCityName),
                                        cityList.get(i).getCity_name());
                            }
                        }

                        if (!TextUtils.isEmpty(responseRegister.getUserDetails().getAvatar())) {
                            new DownloadFile(mContext, responseRegister.getUserDetails().getAvatar(),
                                    Constant.img_avatar).execute();
                        }

                        // Runs after pref_strSlug is written, because goAhead reads it from
                        // preferences.
                        goAhead();

                    } else {
                        Util.customToast((Activity) mContext, responseRegister.getResponse_message());
                    }

                }
            };


    /**
     * Handles the fares reply for the city in AppConfig.cityName: it replaces that city's fare
     * rows and saves the city's maximum kilometre and meter point.
     */
    MyClientPost.OnPostCallComplete onGetCityFaresCallComplete =
            new MyClientPost.OnPostCallComplete() {
                @Override
                public void response(String result) {
                    Gson gson = new Gson();
                    ResponseFares responseFares = gson.fromJson(result, ResponseFares.class);

                    if (responseFares
                            .getResponse_code()
                            .equals(getResources().getString(R.string.success_code))) {


                        // An empty list leaves the stored rows and the max values as they are, but
                        // the timer below still starts.
                        if (responseFares.getCity_fare().size() != 0) {

                            // The old rows are deleted before inserting, so a repeated request
                            // replaces the rows instead of adding to them.
                            DBH.DeleteFaresData(AppConfig.cityName);

                            for (int i = 0; i < responseFares.getCity_fare().size(); i++) {
                                // The id and the meter points go through Integer.valueOf and the
                                // kilometre through Float.valueOf. A non-numeric value throws
                                // NumberFormatException here, and this callback does not catch it.
                                DBH.InsertFaresData(AppConfig.cityName,
                                        Integer.valueOf(responseFares.getCity_fare().get(i).getFare()
                                                .getId()),
                                        Float.valueOf(responseFares.getCity_fare()
                                                .get(i)
                                                .getFare()
                                                .getKilometer()),
                                        responseFares.getCity_fare().get(i).getFare().getDay_fare(),
                                        responseFares.getCity_fare().get(i).getFare().getNight_fare(),
                                        Integer.valueOf(responseFares.getCity_fare()
                                                .get(i)
                                                .getFare()
                                                .getStart_meter_point()),
                                        Integer.valueOf(responseFares.getCity_fare()
                                                .get(i)
                                                .getFare()
                                                .getEnd_meter_point()));
                                // The last row is taken as the upper bound. For example, a final
                                // row with kilometre "12.5" and end_meter_point "40" stores 13
                                // under cityName + pref_MaxKM and 40 under cityName + pref_MaxMP.
                                if (i + 1 == responseFares.getCity_fare().size()) {
                                    // The last row's kilometre may be a decimal like "12.5";
                                    // MaxKM keeps it rounded up to a whole number.
                                    Util.setPrefrencesInteger(mContext, AppConfig.cityName
                                                    + getString(R.string.pref_MaxKM),
                                            (int) Math.ceil(Float.parseFloat(responseFares.getCity_fare()
                                                    .get(i)
                                                    .getFare()
                                                    .getKilometer())));
                                    Util.setPrefrencesInteger(mContext, AppConfig.cityName
                                                    + mContext.getString(R.string.pref_MaxMP),
                                            Integer.parseInt(responseFares.getCity_fare()
                                                    .get(i)
                                                    .getFare()
                                                    .getEnd_meter_point()));
                                }
                            }
                        }

                        // The progress dialog from startGettingFaresProcess stays up until the
                        // timer dismisses it.
                        startTimer();

                    } else {
                        // On a refused fares request the login preferences written earlier remain,
                        // but the user stays on this screen.
                        Util.dialogProgressWithMsg.dismiss();
                        Util.customToast((Activity) mContext, responseFares.getResponse_message());
                    }
                }
            };

    /**
     * mContext is set before the database helper and init, because both use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        mContext = this;
        DBH = new DatabaseHelper(mContext);
        cityList = new ArrayList<>();
        cityList.clear();

        // init replaces cityList with the list read from the database.
        init();
    }


    /**
     * Only the first result is checked, since only GET_ACCOUNTS is requested. A denial does
     * nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == ARG_PERMISSIONS
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //allowed
            googleLogin();
        }
    }

    /**
     * If GET_ACCOUNTS is already granted, Google login starts at once; otherwise it continues in
     * onRequestPermissionsResult.
     */
    private void checkForPermissions() {
        String[] arg_permissions= {Manifest.permission.GET_ACCOUNTS};
        if (ContextCompat.checkSelfPermission(mContext, arg_permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arg_permissions, ARG_PERMISSIONS);
        } else {
            //allowed
            googleLogin();
        }
    }

    /**
     * pref_intSocial is set to 2 first, because getProfileInformation posts the profile only when
     * this value is 2.
     */
    private void googleLogin() {
        Util.setPrefrencesInteger(mContext, getString(R.string.pref_intSocial), 2);
        if (Util.isInternetAvailable(mContext)) {
            // When the client is already connected, the Google profile is read again and posted
            // directly instead of starting a new Google sign-in; the cached fields may hold a
            // Facebook profile.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                getProfileInformation();
            } else {
                // If mGoogleApiClient is null because init ran offline, signInWithGplus does
                // nothing.
                signInWithGplus();
            }
        } else {
            Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
        }
    }

    /**
     * Loads the cities, wires the buttons and builds the Google client. The client is built only
     * when the internet is available at creation time.
     */
    private void init() {

        cityList = DBH.getAllCity(mContext);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        TextView tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        TextView tvSignUp = (TextView) findViewById(R.id.tvSignUp);

        Button btnLoginFacebook = (Button) findViewById(R.id.btnLoginFacebook);
        Button brnLoginGooglePlus = (Button) findViewById(R.id.brnLoginGooglePlus);

        tvForgotPassword.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        btnLoginFacebook.setOnClickListener(this);
        brnLoginGooglePlus.setOnClickListener(this);

        // The adapter is replaced on every onCreate.
        adapter = new SocialAuthAdapter(new ResponseListener());

        if (Util.isInternetAvailable(mContext)) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN).build();

            // If a Google account connects here while pref_intSocial is still 2 from an earlier
            // Google choice, onConnected reads the profile and posts a social login without a tap.
            mGoogleApiClient.connect();


            // A "Google" extra set to true asks this screen to clear the default Google account.
            // signOutFromGplus acts only if the client is already connected, so onConnected runs
            // it once the connection made above is up.
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().getBoolean("Google")) {
                signOutFromGplus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.brnLoginGooglePlus:
                // Google login goes through the permission check first.
                checkForPermissions();

                break;
            case R.id.btnLogin:
                // The keyboard is closed before validation, so the field error marks are visible.
                Util.closeKeyboard(mContext, v);
                if (validateData()) {
                    if (Util.isInternetAvailable(mContext)) {
                        LoginProcess();
                    } else {
                        Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                    }
                }
                break;

            case R.id.tvForgotPassword:
                // This screen is finished, so returning from the next screen does not come back to
                // this one.
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
                finish();
                break;

            case R.id.tvSignUp:
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                finish();
                break;

            case R.id.btnLoginFacebook:
                // The preference is set to 1 before the internet check, so it changes even when
                // offline.
                Util.setPrefrencesInteger(mContext, getString(R.string.pref_intSocial), 1);
                if (Util.isInternetAvailable(mContext)) {
                    provider = 2;

                    // This dialog is dismissed by each ResponseListener callback.
                    Util.showProgressWithMessage(mContext, getString(R.string.message_please_wait));

                    adapter.authorize(LoginActivity.this, SocialAuthAdapter.Provider.FACEBOOK);
                } else {
                    Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                }
                break;
            
            default:
                break;
        }
    }

    /**
     * Posts the entered username and password with the device id and app version to url_login,
     * which is formatted with the base URL and the API access key. MyClientPost hands the reply to
     * onLoginCallComplete.
     */
    private void LoginProcess() {

        Map<String, String> methodParameters = new HashMap<>();

        methodParameters.put("username", etLoginEmail.getText().toString());
        methodParameters.put("password", etLoginPassword.getText().toString());
        methodParameters.put("device_token", "demo for test");

        methodParameters.put("device_unique_id", Util.getUniqueId(mContext));
        methodParameters.put("version", Util.getAppVersion(mContext));

        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("url",
                getResources().getString(R.string.url_login,
                        getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        requestMap.put("method_parameters", methodParameters);

        new MyClientPost(mContext,
                getString(R.string.message_authenticating),
                onLoginCallComplete).execute(requestMap);
    }

    /**
     * Posts the cached social profile to url_register with social set to "Y". social_type is "F"
     * for pref_intSocial 1 and "G" for 2; any other value sends no social_type.
     */
    private void socialLoginProcess() {

        Map<String, String> methodParameters = new HashMap<>();

        methodParameters.put("device_token", "demo for test");

        methodParameters.put("device_unique_id", Util.getUniqueId(mContext));
        methodParameters.put("version", Util.getAppVersion(mContext));

        if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 1) {
            methodParameters.put("social_type", "F");
        }

        if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 2) {
            methodParameters.put("social_type", "G");
        }

        methodParameters.put("social", "Y");
        methodParameters.put("password", "N");
        // The avatar URL is sent under the key "url". This key is separate from the request URL in
        // requestMap.
        methodParameters.put("url", strAvtartURL);
        methodParameters.put("social_id", strSocialID);
        methodParameters.put("full_name", strUserName);
        methodParameters.put("email", strEmail);

        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("url",
                getResources().getString(R.string.url_register,
                        getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        requestMap.put("method_parameters", methodParameters);

        new MyClientPost(mContext,
                getString(R.string.message_authenticating),
                onSocialLoginCallComplete).execute(requestMap);
    }

    /**
     * Both fields are checked, so both can be marked in one pass. For example, an empty email with
     * a filled password marks only the email field and returns false.
     */
    private boolean validateData() {

        if (Util.isEmptyEditText(etLoginEmail) || Util.isEmptyEditText(etLoginPassword)) {

            if (Util.isEmptyEditText(etLoginEmail)) {
                etLoginEmail.setError(getString(R.string.error_empty));
            }
            if (Util.isEmptyEditText(etLoginPassword)) {
                etLoginPassword.setError(getString(R.string.error_empty));
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Reconnects each time the screen becomes visible. Paired with onStop, this keeps the client
     * connected only while the screen is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Util.isInternetAvailable(mContext)) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Does nothing while a connection attempt is under way. Otherwise it records the request and
     * tries to resolve the saved failure.
     */
    private void signInWithGplus() {
        if ((mGoogleApiClient != null) && !mGoogleApiClient.isConnecting()) {
            mSignInClicked = true;
            resolveSignInError();
        }
    }


    /**
     * Clears the default Google account, reconnects, turns off the Google login flag, and restarts
     * this screen with the same intent.
     */
    private void signOutFromGplus() {
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            Util.setPreferenceBoolean(mContext, getString(R.string.pref_isloginGoogle), false);
            Intent loginActivity = getIntent();
            startActivity(loginActivity);
            finish();
        }
    }


    /**
     * Launches the resolution for the saved failure. With no saved result, or with one that has no
     * resolution, nothing happens; if sending fails, it reconnects instead.
     */
    private void resolveSignInError() {
        if (mConnectionResult != null) {
            if (mConnectionResult.hasResolution()) {
                try {
                    mIntentInProgress = true;
                    mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    mIntentInProgress = false;
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    /**
     * A connection means sign-in is done, so the pending request is cleared before the profile is
     * read.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mSignInClicked = false;
        if (getIntent().getBooleanExtra("Google", false)) {
            // Dropped first, so the screen signOutFromGplus restarts does not sign out again.
            getIntent().removeExtra("Google");
            signOutFromGplus();
            return;
        }
        getProfileInformation();
    }

    /**
     * Reconnects straight away after a suspension.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    /**
     * A failure without a resolution shows the Play services error dialog. One with a resolution
     * is saved, unless a resolution is already running, and is resolved at once when the user
     * asked to sign in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }

        if (!mIntentInProgress) {
            mConnectionResult = result;

            if (mSignInClicked) {
                resolveSignInError();
            }
        }
    }

    /**
     * Reads the Google profile into the cached fields. Any exception is logged and reported.
     */
    private void getProfileInformation() {
        try {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

                String personName = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                currentPerson.getUrl();
                // The account name is used as the email sent to the server.
                String strEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);

                // Drops the last two characters of the photo URL and appends PROFILE_PIC_SIZE. For
                // example, a URL ending "sz=50" becomes "sz=500". A URL shorter than two
                // characters throws here, and the catch below reports it, so no social login is
                // posted.
                personPhotoUrl =
                        personPhotoUrl.substring(0, personPhotoUrl.length() - 2) + PROFILE_PIC_SIZE;

                strUserName = personName;
                strAvtartURL = personPhotoUrl;
                this.strEmail = strEmail;
                strSocialID = currentPerson.getId();

                // Posts only when Google is the last chosen social provider, so a reconnect after
                // a Facebook choice reads the profile without posting it.
                if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 2) {
                    socialLoginProcess();
                }
            } else {
                Util.customToast((Activity) mContext,
                        "Person information is null.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.customToast((Activity) mContext, "Something went wrong");
        }
    }

    /**
     * Receives the Facebook authorization outcome. Every path dismisses the progress dialog shown
     * by the Facebook button.
     */
    private final class ResponseListener implements DialogListener {

        @Override
        public void onComplete(Bundle values) {

            Util.dialogProgressWithMsg.dismiss();
            switch (provider) {
                case 4:
                    adapter.getUserProfileAsync(new ProfileDataListener());
                    break;

                case 2:
                    adapter.getUserProfileAsync(new ProfileDataListener());
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onError(SocialAuthError error) {
            Util.dialogProgressWithMsg.dismiss();
            error.printStackTrace();
        }

        @Override
        public void onCancel() {
            Util.dialogProgressWithMsg.dismiss();
        }

        @Override
        public void onBack() {
            Util.dialogProgressWithMsg.dismiss();
        }
    }

    /**
     * With no saved slug, it opens HomeActivity at once. Otherwise it sets the current city,
     * fetches the city background if it is not on disk, creates the fare table and requests the
     * fares.
     */
    private void goAhead() {

        strSlug = Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug));

        if (TextUtils.isEmpty(strSlug)) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
        } else {
            Cursor cursor;
            String strCityImageName = null;
            // AppConfig.cityName must be set before the fares request, because the fares callback
            // uses it for the table name and the preference keys.
            AppConfig.cityName = Util.getCityBySlug(mContext, strSlug);
            cursor = DBH.getCityDataBySlug(strSlug);
            if (cursor.getCount() > 0) {
                // The city name preference is saved only when the database has a row for the slug.
                if (cursor.moveToFirst()) {
                    Util.setPrefrencesString(mContext,
                            getString(R.string.pref_strCityName), AppConfig.cityName);
                    strCityImageName = cursor.getString(cursor.getColumnIndex(Constant.CITY_IMAGE_NAME));
                }
            }
            cursor.close();

            // If the slug has no row, strCityImageName stays null and the string concatenation
            // appends the text "null".
            String city_image_url = Util.getPrefrencesString(mContext,
                    getString(R.string.pref_strImageUrlPath)) + strCityImageName;
            String file_name = Constant.mainBG + AppConfig.cityName;

            final File sdFile =
                    new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/"
                            + Constant.mainBG
                            + AppConfig.cityName
                            + ".jpg");
            // An existing background file is reused, so the download happens only once per city.
            if (!sdFile.exists()) {
                new DownloadFile(mContext, city_image_url, file_name).execute();
            }
            // The table is created before the request, so the fares callback can delete from it
            // and insert into it.
            DBH.CreateFareTable(AppConfig.cityName);
            startGettingFaresProcess();
        }
    }

    /**
     * Receives the Facebook profile, copies it into the shared fields and posts the social login.
     */
    private final class ProfileDataListener implements SocialAuthListener<Profile> {
        @Override
        public void onExecute(String providerName, Profile profileMap) {

            String strEmail = "";
            try {
                // If getEmail throws NullPointerException, the email stays empty and the login is
                // still posted.
                strEmail = profileMap.getEmail();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Missing name parts become the text "null" through string concatenation.
            strUserName = profileMap.getFirstName() + " " + profileMap.getLastName();
            strAvtartURL = profileMap.getProfileImageURL();
            LoginActivity.this.strEmail = strEmail;
            strSocialID = profileMap.getValidatedId();
            socialLoginProcess();
        }

        @Override
        public void onError(SocialAuthError e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the return from the Google resolution screen. A non-OK result drops the pending
     * sign-in request, and any result lets failures be saved again and reconnects unless a
     * connection attempt is already under way.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            if (responseCode != RESULT_OK) {
                mSignInClicked = false;
            }
            mIntentInProgress = false;

            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    private void startGettingFaresProcess() {
        // This dialog is dismissed by the timer after a successful fares response, or by a refused
        // one, not by the request itself.
        Util.showProgressWithMessage(mContext,
                getString(R.string.message_please_wait));

        Map<String, String> methodParameters = new HashMap<>();
        // The slug comes from goAhead.
        methodParameters.put("city_slug", strSlug);

        Map<String, Object> requestMap = new HashMap<>();
        // The URL includes the user access key, so this must run after a login callback has saved
        // that key.
        requestMap.put("url",
                getResources().getString(R.string.url_get_fares,
                        getResources().getString(R.string.base_url),
                        Util.getAPIAccessKey(mContext),
                        Util.getUserAccessKey(mContext)));
        requestMap.put("method_parameters", methodParameters);

        // No message is passed here, because the dialog shown above covers the wait.
        new MyClientPost(mContext, "", onGetCityFaresCallComplete).execute(requestMap);
    }

    /**
     * One 2500 ms interval with no tick work. onFinish dismisses the fares dialog if it exists,
     * opens HomeActivity and finishes this screen.
     */
    private void startTimer() {
        new CountDownTimer(2500, 2500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (Util.dialogProgressWithMsg != null) {
                    Util.dialogProgressWithMsg.dismiss();
                }
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                finish();
            }
        }.start();

    }
}
