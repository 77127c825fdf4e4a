/*
 * Checks where SplashActivity sends the app from each stored state and server reply, along with
 * the hint pager and the permission wait. route builds a fresh splash, asserts it finished and
 * returns the class it started. flag sets a boolean preference to true. Tests therefore build up
 * state with flags and string preferences and then call route again; each call sees everything set
 * before it. Online cases depend on the test server's replies, which serverAnswers and
 * setCityFares change.
 */
package com.evvatec.ahmedabadautometer;

import android.Manifest;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.activities.SplashActivity;
import com.evvatec.ahmedabadautometer.activities.StartCitySelectionActivity;
import com.evvatec.ahmedabadautometer.activities.StartHintShowActivity;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartRoutingTest extends AppTestBase {

    /**
     * The order matters: assertArrayEquals compares this array with the splash's request, and the
     * grant arrays passed back at the permission results match it index by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private String route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String next = nextStarted(splash).getComponent().getClassName();
        // The splash must finish after routing, so Back cannot return to it.
        assertTrue(splash.isFinishing());
        return next;
    }

    private void flag(int key) {
        Util.setPreferenceBoolean(app, app.getString(key), true);
    }

    @Test
    public void firstRunOnlineFetchesKeyAndCitiesThenShowsHints() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        follow(splash, StartHintShowActivity.class);
        // After a first online run, a real key has replaced the placeholder
        // "access_key_not_defined".
        assertNotEquals("access_key_not_defined", Util.getAPIAccessKey(app));
        assertEquals(3, new DatabaseHelper(app).getAllCity(app).size());
        assertEquals("ahmedabad", Util.getSlugByCity(app, "Ahmedabad"));
        assertEquals("Surat", Util.getCityBySlug(app, "surat"));
        // The Vadodara key is the city name followed by the pref_postfix string, and the expected
        // stored value is 1.
        assertEquals(1, Util.getPreferenceInteger(app, "Vadodara" + app.getString(R.string.pref_postfix)));
        assertEquals("http://localhost:8765/images/", pref(R.string.pref_strImageUrlPath));
        // The thumbnails arrive in the background, so the test waits for all three files instead
        // of checking them once.
        waitUntil(() -> new File(IMAGES + "thumb_Ahmedabad.jpg").exists() && new File(IMAGES + "thumb_Surat.jpg").exists()
                && new File(IMAGES + "thumb_Vadodara.jpg").exists());
        // No version is reported while no city is chosen.
        assertTrue(server.getAppVersions().isEmpty());
    }

    @Test
    public void hintsAdvanceByThemselvesAndGetStartedLeadsToLoginForGood() {
        StartHintShowActivity hints = Robolectric.buildActivity(StartHintShowActivity.class).setup().get();
        ViewPager pager = (ViewPager) hints.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) hints.findViewById(R.id.indicator)).getChildCount());
        // The pager positions after 6000, 12000 and 15000 ms fix the timing of the automatic
        // advance and its wrap from the last page back to 0.
        advance(6000);
        assertEquals(1, pager.getCurrentItem());
        advance(6000);
        assertEquals(3, pager.getCurrentItem());
        advance(3000);
        assertEquals(0, pager.getCurrentItem());
        tap(hints.getWindow().getDecorView(), R.id.btnGetStart);
        follow(hints, LoginActivity.class);
        assertTrue(hints.isFinishing());
        // After Get Started is tapped, a later start routes to Login, so the choice is stored.
        assertEquals(LoginActivity.class.getName(), route());
    }

    @Test
    public void offlineEachStoredStateOpensItsScreen() {
        // Offline, routing can rely only on stored preferences.
        setOffline();
        assertEquals(StartHintShowActivity.class.getName(), route());
        flag(R.string.pref_isgetstarted);
        assertEquals(LoginActivity.class.getName(), route());
        flag(R.string.pref_islogin);
        assertEquals(StartCitySelectionActivity.class.getName(), route());
        // a slug whose city name was never stored still counts as a chosen city
        Util.setPrefrencesString(app, app.getString(R.string.pref_strSlug), "surat");
        assertEquals(HomeActivity.class.getName(), route());
        // The key is the slug followed by "_city". With the name stored, HomeActivity takes
        // "Surat" as AppConfig.cityName.
        Util.setPrefrencesString(app, "surat_city", "Surat");
        assertEquals(HomeActivity.class.getName(), route());
        assertEquals("Surat", AppConfig.cityName);
    }

    @Test
    public void startWaitsForAllThreePermissions() {
        setOffline();
        // With one permission denied, the splash must request all three.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Drains any start queued during creation, so the check after the denial sees only starts
        // caused by the results.
        shadowOf(splash).getNextStartedActivity();
        // Request code 100 with the third grant -1 (denied) leaves the splash waiting; even after
        // 3 s nothing starts.
        splash.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, -1});
        advance(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0});
        // Once all three are granted, routing goes on offline and reaches the hints.
        assertEquals(StartHintShowActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withAChosenCityTheVersionIsReportedAndTheServersUpdateIdStored() {
        flag(R.string.pref_isgetstarted);
        flag(R.string.pref_islogin);
        Util.setPrefrencesString(app, app.getString(R.string.pref_strSlug), "ahmedabad");
        assertEquals(HomeActivity.class.getName(), route());
        // Routing to Home also reports the app version, and the server's update id 3 is stored
        // afterwards.
        waitUntil(() -> Util.getPreferenceInteger(app, app.getString(R.string.pref_current_updateId)) == 3);
        Map<String, String> report = server.getAppVersions().get(0);
        assertEquals("ahmedabad", report.get("city_slug"));
        assertEquals("30", report.get("version"));

        // the key is stored now; the next start reports again and takes the server's new id
        server.setCityFares("ahmedabad", "4", Collections.singletonList(Map.of("kilometer", "1.2",
                "start_meter_point", "1", "end_meter_point", "3", "day_fare", "20", "night_fare", "25")));
        assertEquals(HomeActivity.class.getName(), route());
        // After the fares are replaced, the next start expects the server's id 4, and two version
        // reports are recorded, one per start.
        waitUntil(() -> Util.getPreferenceInteger(app, app.getString(R.string.pref_current_updateId)) == 4);
        assertEquals(2, server.getAppVersions().size());
    }

    @Test
    public void failedKeyOrCityRepliesRouteFromWhatIsStored() {
        flag(R.string.pref_isgetstarted);
        // a fresh key while the cities are already stored
        flag(R.string.pref_isCityAvailable);
        // With a fresh key and pref_isCityAvailable set, routing ends at Login without needing the
        // city list.
        assertEquals(LoginActivity.class.getName(), route());
        // the cities refused for a stale key, then an empty reply
        Util.setPreferenceBoolean(app, app.getString(R.string.pref_isCityAvailable), false);
        Util.setAPIAccessKey(app, "stale");
        // A stale key is refused for the cities, and an empty reply follows; both still route to
        // Login from stored state.
        assertEquals(LoginActivity.class.getName(), route());
        serverAnswers("get_cities", "");
        assertEquals(LoginActivity.class.getName(), route());
        // a key reply that is not JSON
        Util.setAPIAccessKey(app, "access_key_not_defined");
        // A key reply that is not JSON must still route to Login from the stored flags rather than
        // stop.
        serverAnswers("get_access_key", "Service unavailable");
        assertEquals(LoginActivity.class.getName(), route());
    }
}
