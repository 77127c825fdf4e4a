/*
 * Registers a new user either from the four typed fields or from a Facebook or Google sign-in,
 * then saves the returned account in preferences and loads the chosen city's fares before opening
 * the home screen. Each entry point first writes its source to the pref_intSocial preference (0
 * form, 1 Facebook, 2 Google), and registerProcess reads that value back to choose which request
 * fields to send. Facebook goes through the SocialAuth adapter, whose listeners fill the str*
 * profile fields and call registerProcess. Google goes through GoogleApiClient, whose connect,
 * resolve and onConnected cycle does the same through getProfileInformation. The fares request
 * runs only after a successful register reply, by way of goAhead.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
 * Register activity get used for new user registration, social login.
 */
public class RegisterActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Pixel size that getProfileInformation puts on the Google photo URL in place of its last two
     * characters.
     */
    private final static int PROFILE_PIC_SIZE = 500;
    /**
     * Request code shared by startResolutionForResult and the matching case in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    @BindView(R.id.etRegName)
    EditText etName;
    @BindView(R.id.etRegMobile)
    EditText etMobile;
    @BindView(R.id.etRegEmail)
    EditText etEmail;
    @BindView(R.id.etRegPassword)
    EditText etPassword;
    private GoogleApiClient mGoogleApiClient;
    /* Is there a ConnectionResult resolution in progress? */
    private boolean mIntentInProgress;
    /* Track whether the sign-in button has been clicked so that we know to resolve all issues preventing sign-in
      	without waiting. */
    private boolean mSignInClicked;
    /* Store the connection result from onConnectionFailed callbacks so that we can resolve them when the user clicks
      	sign-in. */
    private ConnectionResult mConnectionResult;
    /**
     * Profile data from the last social sign-in; registerProcess sends these when pref_intSocial
     * is non-zero, and googleLogin checks them for null.
     */
    private String strUserName, strAvtartURL, strEmail, strSocialID;
    /**
     * The activity itself, used as the context for preferences and cast to Activity for toasts.
     */
    private Context mContext;
    private ProgressDialog pDialog;
    /**
     * Set to 2 before a Facebook authorize; ResponseListener.onComplete fetches the profile only
     * for 2 or 4.
     */
    private int provider = 0;
    /**
     * Replaced on every init with an adapter whose listener belongs to this activity.
     */
    private SocialAuthAdapter adapter;
    /**
     * Request code for the GET_ACCOUNTS runtime permission, matched in onRequestPermissionsResult.
     */
    private static final int ARG_PERMISSIONS = 100;
    /**
     * Searched by slug after registration to store the selected city's name; created empty in
     * onCreate.
     */
    private ArrayList<City> cityList;
    /**
     * Local database used by goAhead for city data and by the fares listener to rebuild the city's
     * fare rows.
     */
    private DatabaseHelper DBH;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Binding must follow setContentView so ButterKnife can find the four @BindView fields.
        ButterKnife.bind(this);
        mContext = RegisterActivity.this;
        DBH = new DatabaseHelper(mContext);
        cityList = new ArrayList<City>();
        cityList.clear();
        // init runs after mContext is set because its internet check depends on it.
        init();
    }


    /**
     * <h1>init</h1>
     * <p>
     * This method initialized all ui and global access variables.
     */
    private void init() {

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tvAlreadyRegister = (TextView) findViewById(R.id.tvAlreadyRegister);

        tvAlreadyRegister.setOnClickListener(this);

        TextView tvTerms1 = (TextView) findViewById(R.id.tvTerms1);
        TextView tvTerms2 = (TextView) findViewById(R.id.tvTerms2);
        // Wraps each terms string in a white font tag so Html.fromHtml renders it in white.
        String strTerms1 = "<font color='#ffffff'>" + getString(R.string.title_terms1) + "</font>";
        String strTerms2 = "<font color='#ffffff'>" + getString(R.string.title_terms2) + "</font>";
        tvTerms1.setText(Html.fromHtml(strTerms1));
        tvTerms2.setText(Html.fromHtml(strTerms2));

        Button btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);

        ImageView ivBack = (ImageView) findViewById(R.id.icRegisterBack);
        ivBack.setOnClickListener(this);

        //Social Login Buttons. Facebook and Google.
        Button btnFacebook = (Button) findViewById(R.id.btnRegLoginFacebook);
        btnFacebook.setOnClickListener(this);

        Button btnGooglePlus = (Button) findViewById(R.id.brnRegLoginGooglePlus);
        btnGooglePlus.setOnClickListener(this);

        //Socialauth adapter object for Social login.
        adapter = new SocialAuthAdapter(new ResponseListener());

        // The Google client is built only when online at this point; otherwise mGoogleApiClient
        // stays null and onStart, signInWithGplus, onStop and onDestroy skip it.
        if (Util.isInternetAvailable(mContext)) {
            //Google api credentials.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        }

        // One non-cancelable dialog for the Facebook flow; every ResponseListener callback
        // dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Please Wait...");
    }

    //New permission model for Android 6.0+
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the GET_ACCOUNTS request is handled; the first result decides, and a denial or an
        // empty result does nothing.
        if (requestCode == ARG_PERMISSIONS && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                googleLogin();
            }
        }
    }

    /**
     * <h1>checkForPermissions</h1>
     * <p>
     * The method check permission for GET_ACCOUNTS.
     */
    private void checkForPermissions() {
        // Google sign-in needs GET_ACCOUNTS at runtime; when it is already granted this goes
        // straight to googleLogin, otherwise googleLogin waits for onRequestPermissionsResult.
        String[] arrPermission = {Manifest.permission.GET_ACCOUNTS};
        if (ContextCompat.checkSelfPermission(mContext, arrPermission[0]) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrPermission, ARG_PERMISSIONS);
        } else {
            googleLogin();
        }
    }

    private void googleLogin() {
        // Marks the flow as Google (2) before the network check, so registerProcess and
        // getProfileInformation treat later calls as a Google registration.
        Util.setPrefrencesInteger(mContext, getString(R.string.pref_intSocial), 2);
        if (Util.isInternetAvailable(mContext)) {
            // With no stored profile it starts sign-in directly; if a profile is already held, the
            // client is reconnected first so the connection callbacks run again.
            if (strUserName == null || strAvtartURL == null || strEmail == null || strSocialID == null) {
                signInWithGplus();
            } else {
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.reconnect();
                }
                signInWithGplus();
            }
        } else {
            Util.customToast(((Activity) mContext), getString(R.string.error_no_internet));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Click on alreadyLogin TextView for login Activity navigation.
            case R.id.tvAlreadyRegister:
                // Both the link and the back icon open the login screen and finish this activity.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            //Click on Register button for registration process.
            case R.id.btnRegister:
                // Value 0 marks a form registration, so registerProcess sends the typed fields
                // instead of social profile data.
                Util.setPrefrencesInteger(mContext, getString(R.string.pref_intSocial), 0);
                Util.closeKeyboard(mContext, v);
                // The request is sent only when every field passes validateData and the device is
                // online.
                if (validateData()) {
                    if (Util.isInternetAvailable(mContext))
                        registerProcess();
                    else
                        Util.customToast((Activity) mContext, getString(R.string.error_no_internet));
                }
                break;
            //Click on back button for login activity navigate.
            case R.id.icRegisterBack:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            //Click on facebookLogin button for social login process by facebook.
            case R.id.btnRegLoginFacebook:
                // Marks the flow as Facebook (1) even when offline; the next entry point
                // overwrites it.
                Util.setPrefrencesInteger(mContext, getString(R.string.pref_intSocial), 1);

                if (Util.isInternetAvailable(mContext)) {
                    // provider 2 is the value ResponseListener.onComplete matches to fetch the
                    // Facebook profile.
                    provider = 2;
                    pDialog.show();
                    // The authorization result arrives in ResponseListener, and the dialog stays
                    // up until one of its callbacks dismisses it.
                    adapter.authorize(this, SocialAuthAdapter.Provider.FACEBOOK);

                } else
                    Util.customToast((Activity) mContext, getString(R.string.error_no_internet));

                break;
            //Click on google login button for google+ login process.
            case R.id.brnRegLoginGooglePlus:
                // Google sign-in starts with the runtime permission check.
                checkForPermissions();
                break;
            default:
                break;
        }
    }

    /**
     * <h1>ResponseListener</h1>
     * <p>
     * Listener for Social login process.
     */
    private final class ResponseListener implements DialogListener {
        /**
         * Dismisses the dialog, then requests the profile asynchronously; ProfileDataListener then
         * registers, while any provider value other than 2 or 4 stops the flow here.
         */
        @Override
        public void onComplete(Bundle values) {
            pDialog.dismiss();

            switch (provider) {
                case 2:
                    adapter.getUserProfileAsync(new ProfileDataListener());
                    break;
                case 4:
                    adapter.getUserProfileAsync(new ProfileDataListener());
                    break;
            }
        }

        @Override
        public void onError(SocialAuthError error) {
            // Errors only dismiss the dialog and print the trace; no message is shown.
            pDialog.dismiss();
            error.printStackTrace();
        }

        @Override
        public void onCancel() {
            pDialog.dismiss();
        }

        @Override
        public void onBack() {
            pDialog.dismiss();
        }
    }

    /**
     * <h1>ProfileDataListener</h1>
     * <p>
     * Listener for getting profile information from social network. i.e. social id, name, email, profile picture.
     */
    private final class ProfileDataListener implements SocialAuthListener<Profile> {

        /**
         * Builds the name from first and last name joined by one space, stores the profile fields
         * and registers at once; registerProcess takes social_type from pref_intSocial, which the
         * Facebook button set to 1.
         */
        @Override
        public void onExecute(final String providerName, Profile profile) {

            strUserName = profile.getFirstName() + " " + profile.getLastName();
            strAvtartURL = profile.getProfileImageURL();
            strEmail = profile.getEmail();
            strSocialID = profile.getValidatedId();
            registerProcess();
        }

        @Override
        public void onError(SocialAuthError error) {

            // Profile fetch failures are only logged, so registration does not start.
            error.printStackTrace();
        }

    }


    /**
     * <h1>registerProcess</h1>
     * <p>
     * Create all required parameters and prepare request for calling register api.
     */
    private void registerProcess() {

        // Fields sent by both flows: a fixed device token, the device id and the app version.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("device_token", "demo for test");
        map.put("device_unique_id", Util.getUniqueId(mContext));
        map.put("version", Util.getAppVersion(mContext));

        // Any non-zero pref_intSocial means a social registration: 1 sends social_type F, 2 sends
        // G, the password field is sent as N, and the stored profile fields are sent; other
        // non-zero values send no social_type.
        if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) != 0) {
            if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 1) {
                map.put("social_type", "F");
            }
            if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 2) {
                map.put("social_type", "G");
            }
            map.put("social", "Y");
            map.put("password", "N");
            map.put("url", strAvtartURL);
            map.put("social_id", strSocialID);
            map.put("full_name", strUserName);
            map.put("email", strEmail);

        } else {
            // Form registration sends the field texts as typed, social N and an empty url, and it
            // adds mobile, which the social branch omits.
            map.put("full_name", etName.getText().toString());
            map.put("email", etEmail.getText().toString());
            map.put("social", "N");
            map.put("password", etPassword.getText().toString());
            map.put("url", "");
            map.put("mobile", etMobile.getText().toString());
        }

        // The request wraps the endpoint URL, formatted from base_url and the API access key, and
        // puts the parameter map under method_parameters.
        Map<String, Object> mapFinal = new HashMap<String, Object>();
        mapFinal.put("url", getResources().getString(R.string.url_register,
                getString(R.string.base_url), Util.getAPIAccessKey(mContext)));
        mapFinal.put("method_parameters", map);


        // The POST shows an authenticating message, and its reply goes to onRegisterCallComplete.
        MyClientPost clientregister = new MyClientPost(mContext, getString(R.string.message_authenticating),
                onRegisterCallComplete);
        clientregister.execute(mapFinal);

    }

    /**
     * the Listener for create call web service.
     */
    MyClientPost.OnPostCallComplete onRegisterCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String response) {

            // Parses the reply as ResponseRegister; a code other than success_code only shows the
            // server message as a toast.
            Gson gson = new Gson();
            ResponseRegister responseRegister = gson.fromJson(response, ResponseRegister.class);
            String strCode = responseRegister.getResponse_code();
            if (strCode.equals(getResources().getString(R.string.success_code))) {

                // On success the user key becomes the stored access key and the login flag is set,
                // so startGettingFaresProcess can send it through Util.getUserAccessKey.
                String strAccesskey = responseRegister.getUserDetails().getUser_key();
                Util.setUserAccessKey(mContext, strAccesskey);
                Util.setPreferenceBoolean(mContext, getString(R.string.pref_islogin), true);

                // Saves the server's id, name, email, avatar, city slug and mobile, so later
                // screens read these values rather than the typed ones.
                Util.setPrefrencesString(mContext, getString(R.string.pref_strUserID), responseRegister
                        .getUserDetails().getId());
                Util.setPrefrencesString(mContext, getString(R.string.pref_strUserName), responseRegister
                        .getUserDetails().getFull_name());
                Util.setPrefrencesString(mContext, getString(R.string.pref_strUserEmail), responseRegister
                        .getUserDetails().getEmail());
                Util.setPrefrencesString(mContext, getString(R.string.pref_strAvatarURL), responseRegister
                        .getUserDetails().getAvatar());
                Util.setPrefrencesString(mContext, getString(R.string.pref_strSlug), responseRegister
                        .getUserDetails().getSelected_city());
                Util.setPrefrencesString(mContext, getString(R.string.pref_strUserMobile), responseRegister
                        .getUserDetails().getMobile());

                // Matches the selected city slug against cityList ignoring case; each match stores
                // that city's name, so the last match wins.
                for (int j = 0; j < cityList.size(); j++) {
                    if (cityList.get(j).getCity_slug().equalsIgnoreCase(responseRegister
                            .getUserDetails().getSelected_city())) {
                        Util.setPrefrencesString(mContext, getString(R.string.pref_strCityName), cityList
                                .get(j).getCity_name());
                    }
                }

                // The avatar is downloaded under Constant.img_avatar only when the server sent a
                // non-empty URL.
                if (!TextUtils.isEmpty(responseRegister.getUserDetails().getAvatar())) {

                    new DownloadFile(mContext, responseRegister.getUserDetails().getAvatar(), Constant.img_avatar).execute();
                }
                // Every successful reply continues to the city and fares step.
                goAhead();
            } else {
                Util.customToast((Activity) mContext, responseRegister.getResponse_message());
            }
        }

    };

    /**
     * <h1>validateData</h1>
     * <p>
     * Validate text entered by user in input field.
     */
    private boolean validateData() {

        // When any field is empty, each empty field gets an error and the method returns false
        // without running the format checks.
        if (Util.isEmptyEditText(etName) || Util.isEmptyEditText(etMobile) || Util.isEmptyEditText(etEmail) || Util.isEmptyEditText(etPassword)) {
            if (Util.isEmptyEditText(etName)) {
                etName.setError(getString(R.string.error_empty));
            }
            if (Util.isEmptyEditText(etMobile)) {
                etMobile.setError(getString(R.string.error_empty));
            }
            if (Util.isEmptyEditText(etEmail)) {
                etEmail.setError(getString(R.string.error_empty));
            }
            if (Util.isEmptyEditText(etPassword)) {
                etPassword.setError(getString(R.string.error_empty));
            }

        } else {

            // Otherwise the checks run in order (email format, exactly 10 mobile characters, at
            // least 6 password characters) and only the first failure is marked; e.g. a 9-digit
            // mobile with a 4-character password shows only the mobile error.
            if (!Util.isEmailValid(etEmail.getText().toString())) {
                etEmail.setError(getString(R.string.error_valid_email));
            } else {
                if (etMobile.length() < 10 || etMobile.length() > 10) {
                    etMobile.setError(getString(R.string.error_valid_mobile));
                } else {
                    if (etPassword.length() < 6) {
                        etPassword.setError(getString(R.string.error_valid_password));
                    } else
                        return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when online and when init built the client.
        if (Util.isInternetAvailable(mContext) && mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting on stop means onStart connects again when the activity returns.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * <h1>signInWithGplus</h1>
     * <p>
     * Sign in using Google api.
     */
    private void signInWithGplus() {
        // Sign-in is skipped while a connection attempt is running; otherwise the click is
        // recorded so that onConnectionFailed also resolves later failures.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()) {
            mSignInClicked = true;
            resolveSignInError();
        }
    }

    /**
     * Method to resolve any signin errors
     * */
    private void resolveSignInError() {
        // Only a stored failure that has a resolution can be acted on; startResolutionForResult
        // launches the resolution screen, whose outcome returns through onActivityResult with
        // RC_SIGN_IN.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the flag is cleared and a plain connect
                // is tried again.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Clears the click flag so that later connection failures are stored but not resolved
        // automatically.
        mSignInClicked = false;

        // Get user's information
        getProfileInformation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures without a resolution show the Play services error dialog and are not stored.
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }

        // While a resolution screen is already showing, new failures are ignored, so only one
        // resolution runs at a time.
        if (!mIntentInProgress) {
            // Store the ConnectionResult for later usage
            mConnectionResult = result;
            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        }
    }


    /**
     * Fetching user's information name, email, profile pic
     */
    private void getProfileInformation() {
        try {
            // Reads the current person from the People API; any exception in this block ends in a
            // generic toast.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {

                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String name = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String personGooglePlusProfile = currentPerson.getUrl();
                // The account name from AccountApi is used as the email.
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                // Replace the last two characters of the photo url (the image size) with PROFILE_PIC_SIZE.
                personPhotoUrl = personPhotoUrl.substring(0,
                        personPhotoUrl.length() - 2) + PROFILE_PIC_SIZE;

                strUserName = name;

                strAvtartURL = personPhotoUrl;

                strEmail = email;

                strSocialID = currentPerson.getId();

                // Registration runs only while the Google flow is marked (2); a connection made
                // from onStart after another flow changed the preference only refreshes the
                // fields.
                if (Util.getPreferenceInteger(mContext, getString(R.string.pref_intSocial)) == 2) {
                    registerProcess();
                }
            } else {
                Util.customToast((Activity) mContext, "Person information is null.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.customToast((Activity) mContext, "Something went wrong");
        }
    }

    /**
     * Callback for activity result for login via google.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        switch (requestCode) {
            case RC_SIGN_IN:
                // A cancelled or failed resolution clears the click flag, so the next failure is
                // stored rather than resolved.
                if (responseCode != RESULT_OK) {
                    mSignInClicked = false;
                }

                mIntentInProgress = false;

                // Connects again after the resolution screen either way; a successful connection
                // leads to onConnected.
                if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
                break;

        }
    }


    /**
     * check for the back button.
     */
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                // Back opens the login screen and finishes this one before the default key
                // handling runs.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
        return super.onKeyDown(key, event);
    }

    /**
     * <h1>goAhead</h1>
     * <p>
     * Start getting all fares for selected city and insert into database.
     */
    private void goAhead() {
        // An empty city slug from the server sends the user to city selection instead of loading
        // fares.
        String strSlug = Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug));
        if (TextUtils.isEmpty(strSlug)) {
            startActivity(new Intent(mContext, StartCitySelectionActivity.class));
            finish();
        } else {

            String strImageName = null;
            AppConfig.cityName = Util.getCityBySlug(mContext, strSlug);

            // Reads the city's image name from the first matching row and stores the city name
            // preference; the cursor is closed before continuing.
            Cursor c = DBH.getCityDataBySlug(strSlug);
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    Util.setPrefrencesString(mContext, getString(R.string.pref_strCityName), AppConfig.cityName);
                    strImageName = c.getString(c.getColumnIndex(Constant.CITY_IMAGE_NAME));
                }
            }
            c.close();
            // The image URL is the stored image path prefix plus that name; the background is
            // downloaded under mainBG plus the city name only when that .jpg does not already
            // exist.
            String imgPath = Util.getPrefrencesString(mContext, getString(R.string.pref_strImageUrlPath)) + strImageName;
            String strImgName = Constant.mainBG + AppConfig.cityName;
            File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.mainBG + AppConfig.cityName + ".jpg");

            if (!file.exists()) {
                new DownloadFile(mContext, imgPath, strImgName).execute();
            }

            // The city's fare table is created before the fares request whose reply fills it.
            DBH.CreateFareTable(AppConfig.cityName);
            startGettingFaresProcess(strSlug);
        }
    }

    /**
     * <h1>startGettingFaresProcess</h1>
     * <p>
     * Create all required parameters and prepare the request for calling city fares api.
     *
     * @param strSlug City slug for which fares need to fetch.
     */
    private void startGettingFaresProcess(String strSlug) {

        // Shows the shared progress dialog, which the fares listener dismisses on an error reply.
        Util.showProgressWithMessage(mContext, getString(R.string.message_please_wait));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("city_slug", strSlug);

        Map<String, Object> mapFinal = new HashMap<String, Object>();
        // The fares URL carries both the API key and the user key saved after registration.
        mapFinal.put("url", getResources().getString(R.string.url_get_fares, getResources()
                        .getString(R.string.base_url), Util.getAPIAccessKey(mContext),
                Util.getUserAccessKey(mContext)
        ));
        mapFinal.put("method_parameters", map);

        // Passes an empty message; the reply goes to onGetCityFaresCallComplete.
        MyClientPost clientGetFares = new MyClientPost(mContext, "", onGetCityFaresCallComplete);
        clientGetFares.execute(mapFinal);


    }

    /**
     * Listener for parsing all fares data and insert into database.
     */
    MyClientPost.OnPostCallComplete onGetCityFaresCallComplete = new MyClientPost.OnPostCallComplete() {
        @Override
        public void response(String response) {

            Gson gson = new Gson();
            // Parses the reply as ResponseFares; any code other than success_code dismisses the
            // progress dialog, shows the server message and leaves the user on this screen.
            ResponseFares responseCityFair = gson.fromJson(response, ResponseFares.class);
            String strCode = responseCityFair.getResponse_code();
            if (strCode.equals(getResources().getString(R.string.success_code))) {

                // An empty fare list keeps the old rows; a non-empty one deletes the city's fares
                // and inserts each entry in list order.
                if (responseCityFair.getCity_fare().size() != 0) {
                    DBH.DeleteFaresData(AppConfig.cityName);
                    for (int i = 0; i < responseCityFair.getCity_fare().size(); i++) {
                        // Each row converts id and meter points with Integer.valueOf and kilometer
                        // with Float.valueOf, so a non-numeric string throws
                        // NumberFormatException.
                        DBH.InsertFaresData(AppConfig.cityName, Integer.valueOf(responseCityFair.getCity_fare().get(i).getFare().getId())
                                , Float.valueOf(responseCityFair.getCity_fare().get(i).getFare().getKilometer())
                                , responseCityFair.getCity_fare().get(i).getFare().getDay_fare()
                                , responseCityFair.getCity_fare().get(i).getFare().getNight_fare()
                                , Integer.valueOf(responseCityFair.getCity_fare().get(i).getFare().getStart_meter_point())
                                , Integer.valueOf(responseCityFair.getCity_fare().get(i).getFare().getEnd_meter_point()));
                        // The last entry supplies the city's max km and max meter point, keyed by
                        // city name plus suffix. A decimal kilometer is rounded up to a whole
                        // number.
                        if ((i + 1) == responseCityFair.getCity_fare().size()) {

                            // For example, a last kilometer of 25.3 stores MaxKM 26, and an end
                            // meter point of 300 stores MaxMP 300.
                            Util.setPrefrencesInteger(mContext, AppConfig.cityName + getString(R.string.pref_MaxKM),
                                    (int) Math.ceil(Float.parseFloat(responseCityFair.getCity_fare().get(i).getFare().getKilometer())));
                            Util.setPrefrencesInteger(mContext, (AppConfig.cityName + mContext.getString(R.string.pref_MaxMP)),
                                    Integer.parseInt(responseCityFair.getCity_fare().get(i).getFare().getEnd_meter_point()));
                        }
                    }
                }

                // Home opens after any success reply, even when no fares came back.
                Intent intentHome = new Intent(RegisterActivity.this, HomeActivity.class);
                startActivity(intentHome);
                finish();
            } else {
                Util.dialogProgressWithMsg.dismiss();
                Util.customToast((Activity) mContext, responseCityFair.getResponse_message());
            }
        }
    };

}
