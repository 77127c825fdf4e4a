/*
 * Hosts the app's main screen: it builds a navigation drawer whose item clicks swap fragments into
 * one container, retitle the action bar and pick which options menu to show. The fragment and
 * menuType fields are shared state; callers set menuType and then call setFragments, which commits
 * the replacement and invalidates the menu so onCreateOptionsMenu inflates the matching one. A
 * stored "service on" preference is checked when the drawer opens, on drawer clicks and on menu
 * actions; while it is set, those paths show an exit dialog or keep the current screen instead of
 * navigating. The activity also loads the header's city image and avatar, requests runtime
 * permissions on each resume, and sends the logout request, whose callback clears local user data
 * and opens the login screen.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Badgeable;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.client.MyClientPost;
import com.evvatec.ahmedabadautometer.fragments.AboutUsFragment;
import com.evvatec.ahmedabadautometer.fragments.ChangeCityFragment;
import com.evvatec.ahmedabadautometer.fragments.FaqFragment;
import com.evvatec.ahmedabadautometer.fragments.FareCardFragment;
import com.evvatec.ahmedabadautometer.fragments.FeedbackFragment;
import com.evvatec.ahmedabadautometer.fragments.GPSTrackingFragment;
import com.evvatec.ahmedabadautometer.fragments.HistoryFragment;
import com.evvatec.ahmedabadautometer.fragments.HomeFragment;
import com.evvatec.ahmedabadautometer.fragments.ProfileFragment;
import com.evvatec.ahmedabadautometer.fragments.SmartFareFragment;
import com.evvatec.ahmedabadautometer.services.CityUpdateService;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.evvatec.ahmedabadautometer.views.ExitDialog;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used as Initial Activity in the Application and hold the Navigation Drawer.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Holds this activity so listeners and callbacks can use it as a Context. The smart fare
     * handler also casts it to Activity for customToast, which works because onCreate assigns
     * this.
     */
    private Context mContext;

    //Declare Navigation Drawer variable and fragment type variable
    private Drawer.Result result = null;
    /**
     * Last fragment passed to setFragments. The sign-out and share branches don't assign it, so
     * the fragment committed before is committed again.
     */
    private Fragment fragment = null;

    //Declare Initial variable
    private boolean isSelected = false;
    /**
     * Chooses the options menu that onCreateOptionsMenu inflates: 0 gives main, 1 gives done, 2
     * gives edit, and any other value gives an empty menu. A change shows only after setFragments
     * invalidates the menu.
     */
    private int menuType = 0;
    /**
     * Set on each drawer click to the branch's own fixed index, independent of the list position
     * the drawer reports.
     */
    private int currentPosition = 0;
    private int previousPosition = -1;
    /**
     * City image view in the drawer header. It is assigned in onCreate before the first
     * setCityImageBackground call, which needs it to be non-null.
     */
    private ImageView cityBG;

    //permission integer identifier
    private final int ARG_PERMISSIONS = 100;

    /**
     * Sets up the toolbar and drawer, wires the header clicks and fills the header, then picks the
     * first screen. A true "Profile" extra opens the profile screen, and an intent with no extras
     * opens the home fragment. Last, it starts CityUpdateService only when a real API access key
     * is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);
        mContext = this;

        //Set SupportActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Lifts all StrictMode thread checks, so disk or network work on the main thread isn't
        // flagged. The version check runs this only above Gingerbread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //Set Navigation Drawer Items
        result = new Drawer()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.header)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.drawer_item_home).withIcon(R.drawable.ic_drawer_home),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_history).withIcon(R.drawable.ic_drawer_history),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_farechart).withIcon(R.drawable.ic_drawer_farecard),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_changecity).withIcon(R.drawable.ic_drawer_change_city),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_feedback).withIcon(R.drawable.ic_drawer_feedback),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_about).withIcon(R.drawable.ic_drawer_about_app),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_faq).withIcon(R.drawable.ic_drawer_faq),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_share).withIcon(R.drawable.ic_share),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_signout).withIcon(R.drawable.ic_sign_out)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // Each time the drawer opens, it closes the keyboard and reloads the header
                    // city image, since the stored city may have changed while the drawer was
                    // shut.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        isSelected = true;
                        Util.closeKeyboard(mContext, drawerView);

                        // Set Selected City background Image into Header
                        setCityImageBackground();

                        // If GPS tracking is running, clear its flag and show the exit dialog
                        boolean isServiceOn = Util.getPreferenceBoolean(mContext, getString(R.string.pref_isServiceOn));
                        // Opening the drawer while the tracking flag is set clears the flag first
                        // and then shows ExitDialog with true. A later open won't show the dialog
                        // again unless the flag is set anew.
                        if (isServiceOn) {
                            Util.setPreferenceBoolean(mContext, getString(R.string.pref_isServiceOn), false);
                            ExitDialog dialog = new ExitDialog(HomeActivity.this, isServiceOn);
                            dialog.show();
                        }

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // The drawer closes before the click is handled, so it is also shut for
                        // sign-out and share, which bring up a dialog or a share chooser.
                        result.closeDrawer();

                        //Set Fragment based on Drawer Item selection
                        if (drawerItem instanceof Nameable) {
                            menuType = 0;
                            // Items are told apart by their resolved name string compared ignoring
                            // case, not by list position, so the branches below follow the string
                            // resources rather than the drawer order.
                            String mFragmentName = mContext.getString(((Nameable) drawerItem).getNameRes());
                            // Home, sign-out and share reset the title to the app name. The fare
                            // chart adds the stored city in parentheses when one is saved, e.g.
                            // name "Fare Chart" with city "X" gives "Fare Chart (X)". Every other
                            // item uses its own name.
                            if (!mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_home)) && !mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_signout)) && !mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_share))) {
                                if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_farechart))) {
                                    if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strCityName)))) {
                                        setActionBarTitle(mFragmentName + " (" + Util.getPrefrencesString(mContext, getString(R.string.pref_strCityName)) + ")");
                                    } else {
                                        setActionBarTitle(mFragmentName);
                                    }
                                } else {
                                    setActionBarTitle(mFragmentName);
                                }
                            } else {
                                setActionBarTitle(getString(R.string.app_name));
                            }

                            // While the tracking flag is on, only the title and isHome change. No
                            // fragment is created or committed, so the current screen stays.
                            boolean isServiceOn = Util.getPreferenceBoolean(mContext, getString(R.string.pref_isServiceOn));
                            // Cleared for every click and set back only in the home branch.
                            // onBackPressed reads it to choose between going home and showing the
                            // exit dialog.
                            AppConfig.isHome = false;
                            if (!isServiceOn) {

                                if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_home))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 0;

                                    fragment = HomeFragment.newInstance();
                                    AppConfig.isHome = true;
                                    menuType = 0;

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_history))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 1;

                                    menuType = 0;
                                    fragment = HistoryFragment.newInstance();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_farechart))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 2;

                                    menuType = 3;
                                    fragment = FareCardFragment.newInstance();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_changecity))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 3;

                                    // menuType 1 shows the done action, whose handler applies the
                                    // city choice through ChangeCityFragment.doApplyChangeCity.
                                    menuType = 1;
                                    fragment = ChangeCityFragment.newInstance();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_history))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 4;

                                    menuType = 3;
                                    fragment = HistoryFragment.newInstance();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_feedback))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 5;

                                    menuType = 3;
                                    fragment = FeedbackFragment.newInstance();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_about))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 6;

                                    menuType = 3;
                                    fragment = AboutUsFragment.newInstance();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_faq))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 7;

                                    fragment = FaqFragment.newInstance();
                                    menuType = 3;

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_signout))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 8;

                                    // Only shows the confirmation dialog; the logout request is
                                    // sent if the user taps yes. menuType stays at the 0 set
                                    // above.
                                    signOutProcess();

                                } else if (mFragmentName.equalsIgnoreCase(getString(R.string.drawer_item_share))) {

                                    // Set Position of Current Nav Item
                                    currentPosition = 9;

                                    menuType = 3;

                                    //Set Share Intent
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, have you tried the new Autometer app? It has all new design in it. Now you can check auto fares for other cities as well in it. Download it from here:  https://play.google.com/store/apps/details?id=com.evvatec.ahmedabadautometer");
                                    sendIntent.setType("text/plain");
                                    startActivity(sendIntent);

                                }
                                // Runs after every branch, so the menu is rebuilt from the
                                // menuType chosen above.
                                setFragments(fragment);
                            }
                        }

                        // Badge text is parsed as an integer and lowered by one while it is above
                        // zero, e.g. "3" becomes "2" at the clicked list position.
                        if (drawerItem instanceof Badgeable) {
                            Badgeable badgeable = (Badgeable) drawerItem;
                            if (badgeable.getBadge() != null) {
                                // Update Badge Through Current Position
                                int b = Integer.valueOf(badgeable.getBadge());
                                if (b > 0) {
                                    result.updateBadge(String.valueOf(b - 1), position);
                                }
                            }
                        }
                    }
                })
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // Long clicks only toast the name of secondary items. Returning false
                        // leaves the event unconsumed.
                        if (drawerItem instanceof SecondaryDrawerItem) {
                            Toast.makeText(mContext, mContext.getString(((SecondaryDrawerItem) drawerItem).getNameRes()), Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                })
                .build();

        //set the background for the whole list in the drawer
        result.getListView().setBackgroundColor(getResources().getColor(R.color.material_drawer_primary_text));
        //select the first item
        result.setSelection(0);
        // The settings icon and the avatar both open the profile screen with the same steps.
        // menuType 2 shows the edit action, which launches EditProfileActivity.
        result.getHeader().findViewById(R.id.ivSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Change ActionBar Title
                AppConfig.isHome = false;
                setActionBarTitle(getString(R.string.drawer_item_setting));
                result.setSelection(101);
                result.closeDrawer();
                // menuType is set before setFragments so the edit menu is inflated when the
                // menu is rebuilt.
                menuType = 2;
                fragment = ProfileFragment.newInstance();
                setFragments(fragment);

            }
        });
        result.getHeader().findViewById(R.id.ivUserAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Change ActionBar Title
                AppConfig.isHome = false;
                setActionBarTitle(getString(R.string.drawer_item_setting));
                result.setSelection(101);
                result.closeDrawer();
                menuType = 2;
                fragment = ProfileFragment.newInstance();
                setFragments(fragment);
            }
        });


        ImageView ivSetting = (ImageView) result.getHeader().findViewById(R.id.ivSetting);
        cityBG = (ImageView) result.getHeader().findViewById(R.id.ivCityBGImage);
        ImageView ivUserImage = (ImageView) result.getHeader().findViewById(R.id.ivUserAvatar);
        TextView tvUserName = (TextView) result.getHeader().findViewById(R.id.tvUserName);


        // Set Selected City background Image into Header
        setCityImageBackground();


        // Set User Name in Drawer Header
        if (!TextUtils.isEmpty(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserName)))) {
            tvUserName.setText(Util.getPrefrencesString(mContext, getString(R.string.pref_strUserName)));
        }

        // Set User Profile Image in Drawer Header
        if (AppConfig.profileImage != null) {
            ivUserImage.setImageBitmap(AppConfig.profileImage);
        } else {
            File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.img_avatar + ".jpg");
            if (file.exists()) {
                Picasso.with(mContext).load(file).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.ic_avtar).into(ivUserImage);
            } else {
                Picasso.with(mContext).load(R.drawable.ic_avtar).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.ic_avtar).into(ivUserImage);
            }
        }


        //Open the Profile screen when started with the "Profile" extra
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("Profile")) {

                // Change ActionBar Title
                AppConfig.isHome = false;
                setActionBarTitle(getString(R.string.drawer_item_setting));
                result.setSelection(101);
                result.closeDrawer();
                menuType = 2;
                fragment = ProfileFragment.newInstance();
                setFragments(fragment);

            }
        } else {

            //set HomeFragment when App loads First Time
            fragment = HomeFragment.newInstance();
            setFragments(fragment);
            AppConfig.isHome = true;
        }

        // The city list service starts only when Util returns a key other than its
        // "access_key_not_defined" marker.
        String access_key = Util.getAPIAccessKey(this);
        if (!access_key.equalsIgnoreCase("access_key_not_defined")) {
            // GET CITY LIST Through Here with Service
            Intent intent = new Intent(this, CityUpdateService.class);
            startService(intent);
        }
    }

    /**
     * Permissions are checked on every resume, so a user who denied one is asked again each time
     * the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Check for permission
        checkForPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results arrive in the order of the list passed to requestPermissions: accounts, storage,
        // location.
        if (requestCode == ARG_PERMISSIONS) {
            int GoogleAccount = 0;
            int ExternalStorage = 0;
            int Location = 0;
            if (grantResults.length > 0) {
                GoogleAccount = grantResults[0];
                ExternalStorage = grantResults[1];
                Location = grantResults[2];
            }
        }
    }

    //Check for permission
    private void checkForPermissions() {
        String[] mPermissionList = new String[]{
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only when
        // all three are granted. For example, location denied gives -1, and all three are
        // requested again.
        if ((ContextCompat.checkSelfPermission(mContext,
                mPermissionList[0])
                + ContextCompat.checkSelfPermission(mContext,
                mPermissionList[1])
                + ContextCompat.checkSelfPermission(mContext,
                mPermissionList[2])) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(this, mPermissionList, ARG_PERMISSIONS);

        }
    }

    //Process to SignOut
    private void signOutProcess() {

        // Builds the yes/no confirmation from a custom layout. The dialog is final so the button
        // listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        LayoutInflater layout = LayoutInflater.from(mContext);
        View dialogView = layout.inflate(R.layout.dialog_custom, null);
        dialog.setView(dialogView);

        TextView txtDia = (TextView) dialogView.findViewById(R.id.txt_dia);
        txtDia.setText(R.string.logout_text);
        Button btnYes = (Button) dialogView.findViewById(R.id.btn_yes);
        Button btnNo = (Button) dialogView.findViewById(R.id.btn_no);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Yes dismisses the dialog and posts the logout request. The body carries the
                // stored user id and the device's unique id. The URL is formatted from the base
                // URL, the API access key and the user access key.
                dialog.dismiss();
                Map<String, String> map = new HashMap<>();


                map.put("user_id", Util.getPrefrencesString(mContext, getString(R.string.pref_strUserID)));
                map.put("device_token", "demo for test");
                map.put("device_unique_id", Util.getUniqueId(mContext));

                Map<String, Object> mapParam = new HashMap<>();

                mapParam.put("url", getResources().getString(R.string.url_logout, getResources().getString(R.string.base_url), Util.getAPIAccessKey(mContext), Util.getUserAccessKey(mContext)));
                mapParam.put("method_parameters", map);


                // Call Service Through MyClientPost
                new MyClientPost(mContext, getString(R.string.message_please_wait), onLogoutCallComplete).execute(mapParam);

            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }


    // Set Selected City background Image into Header
    private void setCityImageBackground() {

        // The city name is looked up from the stored slug only when AppConfig doesn't already hold
        // one, so later drawer opens reuse it. The image file name joins Constant.mainBG with the
        // city name.
        if (TextUtils.isEmpty(AppConfig.cityName)) {
            String strSlug = Util.getPrefrencesString(mContext, getString(R.string.pref_strSlug));
            AppConfig.cityName = Util.getCityBySlug(mContext, strSlug);
        }
        File cityBGFile = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.mainBG + AppConfig.cityName + ".jpg");
        cityBG.setImageURI(Uri.fromFile(cityBGFile));
    }

    // Handle the logout response and route to the Login screen
    MyClientPost.OnPostCallComplete onLogoutCallComplete = new MyClientPost.OnPostCallComplete() {

        @Override
        public void response(String data) {


            try {
                JSONObject jsonObject = new JSONObject(data);
                String response_code = jsonObject.getString("response_code");

                // Success is decided by comparing response_code with the success_code resource;
                // any other code shows the server's response_message. A missing key also throws
                // JSONException and ends in the catch below.
                if (response_code.equals(getResources().getString(R.string.success_code))) {
                    // Util clears the stored session, then the in-memory avatar, its path and the
                    // saved avatar file are removed so none of the old profile image remains.
                    Util.signOut(mContext);


                    File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + Constant.img_avatar + ".jpg");
                    AppConfig.profileImage=null;
                    AppConfig.ImgPath = "";
                    if (file.exists())
                    {
                       file.delete();
                    }

                    // For a Google login, the app cache is wiped and the flag is cleared. The
                    // flag's earlier value stays in isLoginGoogle, so LoginActivity still gets the
                    // "Google" extra.
                    boolean isLoginGoogle = Util.getPreferenceBoolean(mContext, getString(R.string.pref_isloginGoogle));
                    if (isLoginGoogle) {
                        deleteCache(mContext);
                        Util.setPreferenceBoolean(mContext, getString(R.string.pref_isloginGoogle), false);
                    }

                    Intent intent = new Intent(mContext, LoginActivity.class);

                    if (isLoginGoogle) {
                        intent.putExtra("Google", true);
                    }
                    startActivity(intent);

                    // Finishing keeps this activity from staying on the back stack beneath the
                    // login screen.
                    finish();

                } else {
                    Toast.makeText(mContext, jsonObject.getString("response_message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // An unparsable response is logged and reported, and the user stays on this screen.
                e.printStackTrace();
                Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Deletes the app's cache directory recursively. Any exception is caught and logged, so the
     * logout callback carries on.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth first: children are deleted before their directory, and the first child that
     * fails stops the walk and returns false, leaving the rest. A plain file skips the loop and is
     * deleted directly; the result is File.delete's outcome for dir itself.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }







    // Create Option Menu based on Selection of Drawer item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so a rebuild never mixes two menus. menuType 3, used by most drawer items,
        // leaves the action bar with no items.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        if (menuType == 0) {
            getMenuInflater().inflate(R.menu.main, menu);
        } else if (menuType == 1) {
            getMenuInflater().inflate(R.menu.menu_done, menu);
        } else if (menuType == 2) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        } else {
            menu.clear();
        }
        return true;
    }

    //Set menu item clicks based on options selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tracking and smart fare screens open only while the tracking flag is off; otherwise
        // ExitDialog is shown with the flag's value. isHome is cleared for every item, including
        // ones that fall through to super.
        boolean isServiceOn = Util.getPreferenceBoolean(mContext, getString(R.string.pref_isServiceOn));
        AppConfig.isHome = false;
        switch (item.getItemId()) {

            case R.id.action_gps_tracking:
                if (!isServiceOn) {
                    result.setSelection(101);
                    setActionBarTitle(getString(R.string.action_gps_tracking));
                    fragment = GPSTrackingFragment.newInstance();
                    setFragments(fragment);
                } else {
                    ExitDialog dialog = new ExitDialog(HomeActivity.this, isServiceOn);
                    dialog.show();
                }
                return true;

            case R.id.action_smart_fare:
                // Smart fare also needs a network connection, checked before the tracking flag.
                // Without one, a custom toast is shown and the screen stays.
                if (Util.isInternetAvailable(mContext)) {
                    if (!isServiceOn) {
                        result.setSelection(101);
                        setActionBarTitle(getString(R.string.action_smart_fare));
                        fragment = SmartFareFragment.newInstance();
                        setFragments(fragment);

                    } else {
                        ExitDialog dialog = new ExitDialog(HomeActivity.this, isServiceOn);
                        dialog.show();
                    }
                } else {
                    Util.customToast((Activity) mContext, getString(R.string.error_no_internet));

                }
                return true;

            case R.id.action_done:
                // Applies the city at the position held in AppConfig.city_position.
                ChangeCityFragment.doApplyChangeCity(AppConfig.city_position);
                return true;

            case R.id.action_edit:
                // Editing happens in a separate activity, and this one finishes rather than
                // staying underneath it.
                startActivity(new Intent(mContext, EditProfileActivity.class));
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    // Method use to Set Fragment
    public void setFragments(Fragment fragment) {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again with the current menuType.
        // Callers must set menuType before calling this method, or the old menu stays.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back from any non-home screen returns to a new HomeFragment and reselects the first
        // drawer item. Only on the home screen does it show the exit dialog instead.
        if (!AppConfig.isHome) {
            fragment = HomeFragment.newInstance();
            result.setSelection(0);
            setActionBarTitle(getString(R.string.app_name));
            setFragments(fragment);
        } else {
            ExitDialog dialog = new ExitDialog(HomeActivity.this);
            dialog.show();
        }
    }

    // Method used to Set Action Bar Title
    private void setActionBarTitle(String title) {
        // The title is wrapped in an HTML font tag and rendered with Html.fromHtml so it shows in
        // that color. The title text goes into the markup as-is.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#4CAF50\">" + title + "</font>"));
    }

    //Hide keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Lets the touch reach the views first. Then, if an EditText had focus, it hides the
        // keyboard on a finger-up outside the view focused now. Any exception, e.g. focus cleared
        // during dispatch, is swallowed and ret is returned as it stood.
        boolean ret = false;

        try {
            View view = getCurrentFocus();
            ret = super.dispatchTouchEvent(ev);
            if (view instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // Maps the raw screen point into the view parent's coordinates. For a view at
                // screen x 100 with left 20, a touch at raw x 50 gives x = 50 + 20 - 100 = -30.
                // That is left of 20, so the touch counts as outside and the keyboard hides.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];

                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight()
                        || y < w.getTop() || y > w.getBottom())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

}
