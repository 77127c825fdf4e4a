/*
 * Robolectric tests of the signed-in home shell: the city refresh that a home start hands to
 * CityUpdateService, back navigation between drawer screens and the exit dialog, and the drawer
 * header. Each test starts from signIn() or from preferences set by hand, then drives activities,
 * the service and the stub server through AppTestBase helpers. Work that finishes off the main
 * thread is polled with waitUntil or advance. FARES is the one fare table the stub server is told
 * to return when a city is refreshed.
 */
package com.evvatec.ahmedabadautometer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.SplashActivity;
import com.evvatec.ahmedabadautometer.bean.City;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.fragments.HistoryFragment;
import com.evvatec.ahmedabadautometer.fragments.HomeFragment;
import com.evvatec.ahmedabadautometer.services.CityUpdateService;
import com.evvatec.ahmedabadautometer.utils.Util;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeShellTest extends AppTestBase {

    /**
     * One fare row, handed to server.setCityFares as a city's fare list; Map.of and singletonList
     * make it immutable, so every test can share it.
     */
    private static final List<Map<String, String>> FARES = Collections.singletonList(Map.of("kilometer", "1.2",
            "start_meter_point", "1", "end_meter_point", "3", "day_fare", "20", "night_fare", "25"));


    /**
     * Calls advance(100) first so a fragment transaction queued by a drawer click or back press
     * can run before frame_container is read; findFragmentById gives null when nothing is attached
     * there.
     */
    private static Object shown(HomeActivity home) {
        advance(100);
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Compares pixels with Bitmap.sameAs against the file freshly decoded; the cast fails on any
     * drawable other than BitmapDrawable, which is why the avatar wait checks instanceof first.
     */
    private static boolean sameImage(ImageView view, String file) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(file));
    }

    /**
     * Presses back on the home screen and returns the exit dialog, failing unless it is showing
     * and asks the exit question in txt_dia; one test calls it twice because the first dialog is
     * dismissed with No.
     */
    private Dialog backOnHome(HomeActivity home) {
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to exit?", text(dialog.getWindow().getDecorView(), R.id.txt_dia));
        return dialog;
    }

    @Test
    public void homeStartRefreshesTheCityListThroughTheService() {
        // The intent recorded by signIn is kept so the service can be run by hand below with the
        // same intent.
        signIn();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CityUpdateService.class.getName(), intent.getComponent().getClassName());
        // Surat gets fare version 9 and Vadodara's thumbnail is removed, so the run must both
        // store a new version and download a missing image.
        server.setCityFares("surat", "9", FARES);
        new File(IMAGES + "thumb_Vadodara.jpg").delete();

        // startCommand(0, 1) passes flags 0 and start id 1; the service finishes asynchronously,
        // hence the waits below.
        ServiceController<CityUpdateService> service = Robolectric.buildService(CityUpdateService.class, intent)
                .create().startCommand(0, 1);
        // The version is stored under the city name plus pref_postfix.
        waitUntil(() -> Util.getPreferenceInteger(app, "Surat" + app.getString(R.string.pref_postfix)) == 9);
        List<City> cities = new DatabaseHelper(app).getAllCity(app);
        // The refreshed list holds three cities, and the second row carries the new fare version
        // 9.
        assertEquals(3, cities.size());
        assertEquals("9", cities.get(1).getUpdate_fares_id());
        waitUntil(() -> new File(IMAGES + "thumb_Vadodara.jpg").exists());
        // The service has to stop itself once both the fares and the image are in place.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cityRefreshNeedsAKeyAndAConnection() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // The live network is saved so it can be restored; offline with both login flags and the
        // slug set, the splash reaches home without starting the refresh service.
        setOffline();
        Util.setPreferenceBoolean(app, app.getString(R.string.pref_isgetstarted), true);
        Util.setPreferenceBoolean(app, app.getString(R.string.pref_islogin), true);
        Util.setPrefrencesString(app, app.getString(R.string.pref_strSlug), "surat");
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
        assertNull(shadowOf(app).getNextStartedService());

        // Back online, a new splash start does start the service, and nextStarted takes that start
        // off the queue.
        shadowOf(manager).setActiveNetworkInfo(network);
        nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        server.setCityFares("surat", "9", FARES);
        // Run directly while offline, the service stops itself at once; after 20 rounds of
        // advance(50) plus a 20 ms sleep the stored Surat version is still 2, not the 9 the server
        // now offers.
        setOffline();
        ServiceController<CityUpdateService> service = Robolectric.buildService(CityUpdateService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        for (int i = 0; i < 20; i++) {
            advance(50);
            Thread.sleep(20);
        }
        assertEquals(2, Util.getPreferenceInteger(app, "Surat" + app.getString(R.string.pref_postfix)));
    }

    @Test
    public void backOnAnotherScreenReturnsHomeAndBackOnHomeAsksToExit() throws Exception {
        // From History, back returns to HomeFragment with the home title instead of opening the
        // exit dialog.
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_history);
        assertTrue(shown(home) instanceof HistoryFragment);
        home.onBackPressed();
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals("Auto Fare Meter", home.getSupportActionBar().getTitle().toString());

        // No closes the dialog and keeps the activity; a second back press shows a new dialog,
        // whose Yes finishes it.
        Dialog dialog = backOnHome(home);
        tap(dialog.getWindow().getDecorView(), R.id.btn_no);
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        tap(backOnHome(home).getWindow().getDecorView(), R.id.btn_yes);
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerHeaderShowsTheUsersNameAvatarAndCityBackground() throws Exception {
        // The drawer is read from HomeActivity's private field result by reflection; its header
        // shows the signed-in name, the Ahmedabad background from the stub images and an avatar
        // that loads later, hence the wait.
        View header = ReflectionHelpers.<Drawer.Result>getField(signIn(), "result").getHeader();
        assertEquals("Demo User", text(header, R.id.tvUserName));
        assertTrue(sameImage(header.findViewById(R.id.ivCityBGImage), "stubs/server/images/ahmedabad_bg.png"));
        ImageView avatar = header.findViewById(R.id.ivUserAvatar);
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && sameImage(avatar, "stubs/server/images/avatar_default.png"));
    }
}
