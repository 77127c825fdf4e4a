/*
 * Robolectric tests for choosing a city: the first choice a new user makes after signing up, and
 * changing city later from the home screen's drawer. Each test drives the real screens against the
 * test server, then checks the stored fares, the city name and slug preferences, the downloaded
 * background image and a meter-point fare. signUp walks a new user to the selection screen. choose
 * and changeCity pick a city from the drawer screen and tap Done. pick clicks a row by city name,
 * and marked reads which rows show the selected tick.
 */
package com.evvatec.ahmedabadautometer;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.activities.RegisterActivity;
import com.evvatec.ahmedabadautometer.activities.SplashActivity;
import com.evvatec.ahmedabadautometer.activities.StartCitySelectionActivity;
import com.evvatec.ahmedabadautometer.activities.StartHintShowActivity;
import com.evvatec.ahmedabadautometer.bean.City;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evvatec.ahmedabadautometer.FareTest.calc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CityTest extends AppTestBase {

    /**
     * Runs after every test and calls finishRequests, so requests a test started are dealt with
     * before the next test begins.
     */
    @After
    public void letRequestsFinish() {
        finishRequests();
    }

    @Test
    public void firstCitySelectionLoadsChosenCityAndOpensHome() {
        // A fresh sign-up has no city, so no row is ticked, and Done only shows a toast and stays
        // on this screen.
        StartCitySelectionActivity select = signUp();
        ListView list = select.findViewById(R.id.lvCitiesList);
        assertEquals(Collections.emptyList(), marked(list));
        tap(select.getWindow().getDecorView(), R.id.ivDone);
        assertEquals("Please choose your city.", ShadowToast.getTextOfLatestToast());

        pick(list, "Surat");
        assertEquals(Collections.singletonList("Surat"), marked(list));
        tap(select.getWindow().getDecorView(), R.id.ivDone);
        // Done opens Home, which downloads the city's background to IMAGES under the mainBG prefix
        // plus the city name and ".jpg".
        HomeActivity home = follow(select, HomeActivity.class);
        waitUntil(() -> new File(IMAGES + Constant.mainBG + "Surat.jpg").exists());
        assertEquals(13, new DatabaseHelper(app).getAllFares("Surat").size());
        assertEquals("Surat surat", pref(R.string.pref_strCityName) + " " + pref(R.string.pref_strSlug));
        // Meter point 20 under Surat's fares gives 33 by day, 41 by night and 3.0 km, not the 38
        // and 48 that Ahmedabad's fares give.
        assertEquals("33 41 3.0", calc(screen(home), R.id.etMeterPoint, "20"));
    }

    @Test
    public void changeCityFetchesChosenCityFaresAndOpensHome() {
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_changecity);
        ListView list = screen(home).findViewById(R.id.lvCities);
        // The drawer screen lists all three cities and starts with the signed-in user's current
        // city, Ahmedabad, ticked.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Collections.singletonList("Ahmedabad"), marked(list));
        pick(list, "Surat");
        assertEquals(Collections.singletonList("Surat"), marked(list));
        assertNotNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        shadowOf(home).clickMenuItem(R.id.action_done);
        home = follow(home, HomeActivity.class);
        assertEquals(13, new DatabaseHelper(app).getAllFares("Surat").size());
        assertEquals("Surat surat", pref(R.string.pref_strCityName) + " " + pref(R.string.pref_strSlug));
        waitUntil(() -> new File(IMAGES + Constant.mainBG + "Surat.jpg").exists());
        assertEquals("33 41 3.0", calc(screen(home), R.id.etMeterPoint, "20"));
    }

    @Test
    public void changeCityRefetchesOnlyMissingOrOutOfDateFares() {
        HomeActivity home = changeCity(signIn(), "Surat");
        // Both cities now have new single-row fares on the server. Going back to Ahmedabad still
        // gives the old 38 and 48, because its stored fares carry update id 3, the same as the
        // server's.
        server.setCityFares("ahmedabad", "3", Collections.singletonList(fare("20", "1", "39", "99", "124")));
        server.setCityFares("surat", "2", Collections.singletonList(fare("20", "1", "39", "77", "96")));
        home = changeCity(home, "Ahmedabad");
        assertEquals("38 48 3.0", calc(screen(home), R.id.etMeterPoint, "20"));
        // the server's current id (3, Ahmedabad's) is now newer than Surat's stored id 2
        choose(FareTest.restart(3), "Surat");
        assertEquals(1, new DatabaseHelper(app).getAllFares("Surat").size());
        assertEquals(13, new DatabaseHelper(app).getAllFares("Ahmedabad").size());
    }

    @Test
    public void changeCityOpensHomeClearingTheScreensAboveIt() {
        // Surat's fares are fetched first; Ahmedabad's are stored and current
        Intent fetched = choose(signIn(), "Surat");
        // The first choice fetches Surat's fares and the second uses Ahmedabad's stored ones. Both
        // must open Home with the same flags.
        Intent stored = choose(Robolectric.buildActivity(HomeActivity.class, fetched).setup().get(), "Ahmedabad");
        // Masking with just these two bits checks that both are set, whatever other flags the
        // intent carries.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, fetched.getFlags() & flags);
        assertEquals(flags, stored.getFlags() & flags);
    }

    @Test
    public void changeCityRoundsAFractionalLastKilometreUp() {
        HomeActivity home = signIn();
        // The last fare row ends at 12.5 km, and the city's max-km preference, keyed by city name
        // plus pref_MaxKM, is stored rounded up to 13.
        server.setCityFares("surat", "2", Arrays.asList(fare("1.2", "1", "3", "20", "25"),
                fare("12.5", "4", "30", "150", "188")));
        choose(home, "Surat");
        assertEquals(2, new DatabaseHelper(app).getAllFares("Surat").size());
        assertEquals(13, Util.getPreferenceInteger(app, "Surat" + app.getString(R.string.pref_MaxKM)));
    }

    @Test
    public void offlineOnlyCitiesWithStoredFaresCanBeChosen() {
        HomeActivity home = changeCity(signIn(), "Surat");
        // Offline, a city can be chosen only if its fares are already stored. Surat and Ahmedabad
        // were fetched earlier, and Vadodara never was.
        setOffline();
        drawerItem(home, R.string.drawer_item_changecity);
        ListView list = screen(home).findViewById(R.id.lvCities);
        pick(list, "Vadodara");
        assertEquals(app.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the tick on Surat.
        assertEquals(Collections.singletonList("Surat"), marked(list));
        pick(list, "Ahmedabad");
        assertEquals(Collections.singletonList("Ahmedabad"), marked(list));
        shadowOf(home).clickMenuItem(R.id.action_done);
        // Done saves the city offline from the stored fares, and the home screen reached by going
        // back then calculates with Ahmedabad's 38 and 48.
        assertEquals("Ahmedabad ahmedabad", pref(R.string.pref_strCityName) + " " + pref(R.string.pref_strSlug));
        home.onBackPressed();
        advance(100);
        assertEquals("38 48 3.0", calc(screen(home), R.id.etMeterPoint, "20"));
    }

    @Test
    public void cityScreensFetchTheListWhenNoneIsStored() {
        HomeActivity home = signIn();
        DatabaseHelper db = new DatabaseHelper(app);
        // With the cities table emptied, each selection screen must fetch the list itself. The
        // test waits for three entries, first on the drawer screen and then on the start screen.
        db.clearTableData(Constant.TABLE_CITIES);
        drawerItem(home, R.string.drawer_item_changecity);
        waitUntil(() -> ((ListView) screen(home).findViewById(R.id.lvCities)).getAdapter().getCount() == 3);

        db.clearTableData(Constant.TABLE_CITIES);
        StartCitySelectionActivity select = Robolectric.buildActivity(StartCitySelectionActivity.class).setup().get();
        waitUntil(() -> ((ListView) select.findViewById(R.id.lvCitiesList)).getAdapter().getCount() == 3);
        assertEquals(3, db.getAllCity(app).size());
    }


    @Test
    public void firstCitySelectionTakesAFractionalLastKilometreAndClosesTheWaitOnARefusal() {
        StartCitySelectionActivity select = signUp();
        server.setCityFares("surat", "2", Arrays.asList(fare("1.2", "1", "3", "20", "25"), fare("12.5", "4", "60", "150", "190")));
        pick((ListView) select.findViewById(R.id.lvCitiesList), "Surat");
        tap(root(select), R.id.ivDone);
        assertEquals(HomeActivity.class.getName(), nextStarted(select).getComponent().getClassName());
        assertEquals(13, Util.getPreferenceInteger(app, "Surat" + app.getString(R.string.pref_MaxKM)));

        StartCitySelectionActivity again = Robolectric.buildActivity(StartCitySelectionActivity.class).setup().get();
        // The server refuses get_fares with response_code "0". Its message must reach the user as
        // a toast, and the "Please wait" progress dialog must be closed.
        serverAnswers("get_fares", "{\"response_code\":\"0\",\"response_message\":\"No fares yet.\"}");
        pick((ListView) again.findViewById(R.id.lvCitiesList), "Surat");
        tap(root(again), R.id.ivDone);
        waitForToast("No fares yet.");
        assertFalse(Util.dialogProgressWithMsg.isShowing());
    }

    /**
     * Takes a new user through splash, hints, login and registration with valid details, ending on
     * the first city-selection screen.
     */
    private StartCitySelectionActivity signUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartHintShowActivity hints = follow(splash, StartHintShowActivity.class);
        hints.findViewById(R.id.btnGetStart).performClick();
        LoginActivity login = follow(hints, LoginActivity.class);
        login.findViewById(R.id.tvSignUp).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        View form = register.getWindow().getDecorView();
        type(form, R.id.etRegName, "New Rider");
        type(form, R.id.etRegMobile, "9123456789");
        type(form, R.id.etRegEmail, "rider@example.com");
        type(form, R.id.etRegPassword, "secret99");
        tap(form, R.id.btnRegister);
        return follow(register, StartCitySelectionActivity.class);
    }

    /** Changes the city through the drawer and the Done menu, and returns the home screen it opens. */
    private static HomeActivity changeCity(HomeActivity home, String city) {
        return Robolectric.buildActivity(HomeActivity.class, choose(home, city)).setup().get();
    }

    /**
     * Returns the Home intent rather than starting it, so callers can check its flags or build the
     * activity themselves.
     */
    private static Intent choose(HomeActivity home, String city) {
        drawerItem(home, R.string.drawer_item_changecity);
        pick((ListView) screen(home).findViewById(R.id.lvCities), city);
        shadowOf(home).clickMenuItem(R.id.action_done);
        Intent next = nextStarted(home);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Finds the row by exact, case-sensitive city name and clicks it by position, with no row
     * view. The position is also passed as the row id.
     */
    private static void pick(ListView list, String city) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((City) list.getAdapter().getItem(i)).getCity_name().equals(city)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A misspelt or unlisted city fails the test here instead of leaving the selection
        // unchanged.
        throw new AssertionError("no city " + city);
    }

    private static List<String> marked(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no view to reuse, so it reflects
            // the adapter's state. A row counts as ticked when ivSelected has a drawable. Names
            // come back in list order.
            View row = list.getAdapter().getView(i, null, list);
            if (((ImageView) row.findViewById(R.id.ivSelected)).getDrawable() != null) {
                names.add(text(row, R.id.tvCityName));
            }
        }
        return names;
    }
}
