/*
 * Robolectric tests for the home screen's fare calculator, by kilometre and by meter point, and
 * for the trip history each calculation records. They cover range lookup and invalid input, night
 * fares from midnight until five, uploads queued while offline and sent from the History screen,
 * the history fetched after login, fare refreshes decided by the server's update id, and the fare
 * chart. setHour moves the JVM default time zone, and restoreClock puts back the zone saved in
 * zone after each test. The static helpers restart, waitForList and calc are shared with the city
 * tests.
 */
package com.evvatec.ahmedabadautometer;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.activities.SplashActivity;
import com.evvatec.ahmedabadautometer.bean.History;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.fragments.AboutUsFragment;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FareTest extends AppTestBase {

    /**
     * Taken when the test instance is built, before any test calls setHour.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreClock() {
        // TimeZone.setDefault is global to the JVM, so the zone is restored before the next test
        // runs.
        TimeZone.setDefault(zone);
        finishRequests();
    }

    @Test
    public void kilometreFareShowsBothFaresAndPostsHistory() {
        View home = screen(signIn());
        tap(home, R.id.btnKiloMeter);
        // 2.2 km gives 32 by day and 40 by night, and the meter-point range 16-18.
        assertEquals("32 40 16-18", calc(home, R.id.etKilometer, "2.2"));
        waitUntil(() -> server.getHistory("1").size() == 1);
        Map<String, String> row = server.getHistory("1").get(0);
        assertEquals(Arrays.asList("ahmedabad", "2.2", "16-18", "In Ahmedabad by Kilometer"),
                Arrays.asList(row.get("city_slug"), row.get("kilometer"), row.get("meterpoint"), row.get("type")));
        // The uploaded fare must equal the fare stored in the history table.
        assertEquals(row.get("fare"), String.valueOf(history().get(0).getFare()));
        // The local table stays empty because the upload succeeded.
        assertTrue(local().isEmpty());
    }

    @Test
    public void meterPointFareShowsFaresAndKilometres() {
        View home = screen(signIn());
        // Meter point 20 falls in the 19-21 row: 38 by day, 48 by night, 3.0 km.
        assertEquals("38 48 3.0", calc(home, R.id.etMeterPoint, "20"));
        waitUntil(() -> server.getHistory("1").size() == 1);
        Map<String, String> row = server.getHistory("1").get(0);
        assertEquals(Arrays.asList("3.0", "19-21", "In Ahmedabad by Meter Point"),
                Arrays.asList(row.get("kilometer"), row.get("meterpoint"), row.get("type")));
        assertEquals("19-21", history().get(0).getMetrePoint());
    }

    @Test
    public void kilometreLookupTakesFirstRowAtOrAboveDistance() {
        View home = screen(signIn());
        // Offline keeps uploads out of the way. Trips are still written to the history table.
        setOffline();
        tap(home, R.id.btnKiloMeter);
        // Each distance takes the first row whose kilometre is at or above it. 1.21 skips the 1.2
        // row and gets 20 and 25 with 4-6, 0.5 gets the first row, and 20 gets the last.
        assertEquals("27 34 13-15", calc(home, R.id.etKilometer, "2.0"));
        assertEquals("20 25 4-6", calc(home, R.id.etKilometer, "1.21"));
        assertEquals("18 23 1-3", calc(home, R.id.etKilometer, "0.5"));
        assertEquals("225 281 37-39", calc(home, R.id.etKilometer, "20"));
        // 20.5 is past the last row. It shows the invalid-kilometre toast and leaves the 20 km
        // result on screen, so the same text comes back.
        assertEquals("225 281 37-39", calc(home, R.id.etKilometer, "20.5"));
        assertEquals("Please enter valid kilometer.", ShadowToast.getTextOfLatestToast());
        calc(home, R.id.etKilometer, "");
        assertEquals("Please enter valid kilometer.", ShadowToast.getTextOfLatestToast());
        // Only the four valid calculations are recorded: 2.0, 1.21, 0.5 and 20.
        assertEquals(4, history().size());
    }

    @Test
    public void meterPointLookupTakesRowWhoseRangeHoldsPoint() {
        View home = screen(signIn());
        setOffline();
        // Point 3 is in the 1-3 row and points 4 and 5 are in 4-6. Point 39 is in the last row,
        // 37-39, which gives 20.0 km.
        assertEquals("18 23 1.2", calc(home, R.id.etMeterPoint, "3"));
        assertEquals("20 25 1.4", calc(home, R.id.etMeterPoint, "4"));
        assertEquals("20 25 1.4", calc(home, R.id.etMeterPoint, "5"));
        assertEquals("225 281 20.0", calc(home, R.id.etMeterPoint, "39"));
        assertEquals("225 281 20.0", calc(home, R.id.etMeterPoint, "40"));
        // An out-of-range point and an empty field show different messages: "meter-point" with a
        // hyphen, and "meter point" without one.
        assertEquals("Please enter valid meter-point.", ShadowToast.getTextOfLatestToast());
        calc(home, R.id.etMeterPoint, "");
        assertEquals("Please enter valid meter point.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, history().size());
    }

    @Test
    public void fieldsTakeADecimalPointTypedFirst() {
        View home = screen(signIn());
        setOffline();
        // A field must accept "." as its first character. "4." is read as 4, and ".5" as 0.5 km.
        type(home, R.id.etMeterPoint, ".");
        assertEquals("20 25 1.4", calc(home, R.id.etMeterPoint, "4."));
        tap(home, R.id.btnKiloMeter);
        type(home, R.id.etKilometer, ".");
        assertEquals("18 23 1-3", calc(home, R.id.etKilometer, ".5"));
    }

    @Test
    public void historyRowTakesNightFareFromMidnightToFive() {
        View home = screen(signIn());
        setOffline();
        tap(home, R.id.btnKiloMeter);
        // Hours 0, 2 and 4 record the night fare of 40. Hours 5, 12 and 23 record the day fare of
        // 32, so 5:30 already counts as day.
        for (int hour : new int[]{0, 2, 4, 5, 12, 23}) {
            setHour(hour);
            calc(home, R.id.etKilometer, "2.2");
            // get(0) has to match each hour's fare, so it holds the latest calculation.
            assertEquals("hour " + hour, hour < 5 ? 40 : 32, history().get(0).getFare());
            assertEquals(hour < 5 ? 40 : 32, local().get(0).getFare());
        }
    }

    @Test
    public void historyUploadsQueuedTripsThenListsLastThirty() {
        setHour(12);
        HomeActivity home = signIn();
        // Points 1 to 28 are uploaded one by one. pref_last_historyid reaching "28" shows that the
        // last reply has arrived.
        for (int point = 1; point <= 28; point++) {
            calc(screen(home), R.id.etMeterPoint, String.valueOf(point));
        }
        waitUntil(() -> "28".equals(pref(R.string.pref_last_historyid)));
        // Saved so that the shadow can bring the connection back later.
        NetworkInfo online = network().getActiveNetworkInfo();
        setOffline();
        for (int point = 29; point <= 31; point++) {
            calc(screen(home), R.id.etMeterPoint, String.valueOf(point));
        }
        // Offline trips go to the local queue, and pref_isSetHistoryCall marks that an upload is
        // owed. The server still has 28.
        assertEquals(3, local().size());
        assertTrue(Util.getPreferenceBoolean(app, app.getString(R.string.pref_isSetHistoryCall)));
        assertEquals(28, server.getHistory("1").size());

        shadowOf(network()).setActiveNetworkInfo(online);
        drawerItem(home, R.string.drawer_item_history);
        ListView list = waitForList(home, R.id.lvHistory);
        List<Map<String, String>> uploaded = server.getHistory("1").subList(28, 31);
        for (Map<String, String> row : uploaded) {
            assertEquals("ahmedabad", row.get("city_slug"));
        }
        // Opening History uploads the queue newest first: point 31 in 31-33, then 30 and 29, both
        // in 28-30.
        assertEquals("31-33 28-30 28-30", uploaded.get(0).get("meterpoint") + " " + uploaded.get(1).get("meterpoint")
                + " " + uploaded.get(2).get("meterpoint"));
        assertTrue(local().isEmpty());
        assertFalse(Util.getPreferenceBoolean(app, app.getString(R.string.pref_isSetHistoryCall)));

        // Of the 31 trips, only the last thirty are listed, newest first. Index 0 is point 31
        // (10.0 km, 115), and index 29 is point 2, which falls in 1-3.
        assertEquals(30, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("31-33 10.0 115", text(newest, R.id.tvValueMeterPoint) + " "
                + text(newest, R.id.tvValueKilometer) + " " + text(newest, R.id.tvValueRupees));
        assertEquals("1-3", text(list.getAdapter().getView(29, null, list), R.id.tvValueMeterPoint));
        View page = screen(home);
        assertEquals("Rs. 1231", text(page, R.id.tvTotalFareHistory));
        assertEquals("98.8 km", text(page, R.id.tvTotalKMHistory));
    }

    @Test
    public void historyLeftBeforeLoadingUploadsOnNextVisitAndKeepsTotalsWhenRebuilt() {
        setHour(12);
        HomeActivity home = signIn();
        NetworkInfo online = network().getActiveNetworkInfo();
        setOffline();
        calc(screen(home), R.id.etMeterPoint, "20");
        shadowOf(network()).setActiveNetworkInfo(online);
        drawerItem(home, R.string.drawer_item_history);
        // Counts the dialogs shown so far, to prove later that leaving History early opens no new
        // "Please wait" dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        drawerItem(home, R.string.drawer_item_home);
        advance(1500);
        // left before it loaded, History sends nothing (no "Please wait..." over Home)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        drawerItem(home, R.string.drawer_item_history);
        waitForList(home, R.id.lvHistory);
        assertEquals(1, server.getHistory("1").size());

        // Detaching and reattaching with commitNow rebuilds the fragment's view on the same
        // instance. The totals must come back for the single trip: Rs. 38 and 3.0 km.
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment history = fm.findFragmentById(R.id.frame_container);
        fm.beginTransaction().detach(history).commitNow();
        fm.beginTransaction().attach(history).commitNow();
        advance(1500);
        View page = screen(home);
        assertEquals("Rs. 38 3.0 km", text(page, R.id.tvTotalFareHistory) + " " + text(page, R.id.tvTotalKMHistory));
    }

    @Test
    public void historyUploadReplyAfterHomeIsLeftStillCountsTheId() {
        HomeActivity home = signIn();
        calc(screen(home), R.id.etMeterPoint, "20");
        // Home is gone (as after a rotation) before the upload's reply is handled
        home.setFragments(AboutUsFragment.newInstance());
        home.getSupportFragmentManager().executePendingTransactions();
        // The upload's reply must still set the last history id to "1", even though the Home
        // fragment is gone.
        waitUntil(() -> "1".equals(pref(R.string.pref_last_historyid)));
    }

    @Test
    public void homeFetchesServerHistoryOnceAfterLogin() {
        HomeActivity home = signIn();
        calc(screen(home), R.id.etMeterPoint, "20");
        waitUntil(() -> "1".equals(pref(R.string.pref_last_historyid)));
        drawerItem(home, R.string.drawer_item_signout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        LoginActivity login = follow(home, LoginActivity.class);
        // Signing out empties the history table.
        assertTrue(history().isEmpty());
        home = logIn(login);
        // Logging in again fetches the server's one trip into the table.
        waitUntil(() -> history().size() == 1);
        History row = history().get(0);
        assertEquals("Ahmedabad 19-21", row.getCity() + " " + row.getMetrePoint());
        // The fetched trip sets the last history id to "1".
        assertEquals("1", pref(R.string.pref_last_historyid));

        drawerItem(home, R.string.drawer_item_home);
        calc(screen(home), R.id.etMeterPoint, "4");
        waitUntil(() -> server.getHistory("1").size() == 2);
        assertEquals(2, history().size());
        // The next trip is uploaded with app_history_id "2", continuing from the fetched id. The
        // table holds two rows, so the earlier fetch is not repeated.
        assertEquals("2", server.getHistory("1").get(1).get("app_history_id"));
    }

    @Test
    public void fareRefreshReplacesFaresWhenServerIdIsNewer() {
        signIn();
        // Update id 4 is newer than the stored id, so restart must replace the 13 rows with these
        // two.
        server.setCityFares("ahmedabad", "4", Arrays.asList(fare("2", "1", "10", "50", "63"),
                fare("10", "11", "20", "90", "113")));
        View home = screen(restart(4));
        waitUntil(() -> new DatabaseHelper(app).getAllFares("Ahmedabad").size() == 2);
        tap(home, R.id.btnKiloMeter);
        // 3 km is past the 2 km row, so the 10 km row applies: 90 and 113, with range 11-20.
        assertEquals("90 113 11-20", calc(home, R.id.etKilometer, "3"));
    }

    @Test
    public void fareRefreshSkippedWhenIdsAreEqual() {
        signIn();
        server.setCityFares("ahmedabad", "3", Arrays.asList(fare("20", "1", "39", "99", "124")));
        // The server's id equals the stored 3, so the single-row fares that would give 99 by day
        // are not fetched.
        View home = screen(restart(3));
        calc(home, R.id.etMeterPoint, "20");
        // Waits for the history upload to finish, so that no request is still running when the
        // fares are checked.
        waitUntil(() -> "1".equals(pref(R.string.pref_last_historyid)));
        assertEquals(13, new DatabaseHelper(app).getAllFares("Ahmedabad").size());
        // Point 20 still gives the old table's 38.
        assertEquals("38", text(home, R.id.tvResultDayFare));
    }

    @Test
    public void fareChartListsCityRowsOrOffersTryAgain() {
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_farechart);
        ListView list = waitForList(home, R.id.lvFareCard);
        assertEquals(13, list.getAdapter().getCount());
        View row = list.getAdapter().getView(12, null, list);
        assertEquals("20.0 37 - 39 Rs.225 Rs.281", text(row, R.id.tvFareKM) + " " + text(row, R.id.tvFareMP) + " "
                + text(row, R.id.tvFareDay) + " " + text(row, R.id.tvFareNight));

        // a user who has no city yet
        AppConfig.cityName = "";
        Util.setPrefrencesString(app, app.getString(R.string.pref_strSlug), "");
        drawerItem(home, R.string.drawer_item_home);
        drawerItem(home, R.string.drawer_item_farechart);
        // With no city set, the chart shows the error text, no adapter and a visible Try again
        // button.
        waitUntil(() -> screen(home).findViewById(R.id.btnTryAgain).getVisibility() == View.VISIBLE);
        View page = screen(home);
        assertEquals("Something went wrong.", text(page, R.id.tvEmptyFare));
        assertNull(((ListView) page.findViewById(R.id.lvFareCard)).getAdapter());
        // Tapping while the slug is still empty leaves the button showing.
        tap(page, R.id.btnTryAgain);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnTryAgain).getVisibility());
        Util.setPrefrencesString(app, app.getString(R.string.pref_strSlug), "ahmedabad");
        // Once the slug is set, Try again hides the button and lists all 13 rows.
        tap(page, R.id.btnTryAgain);
        assertEquals(View.GONE, page.findViewById(R.id.btnTryAgain).getVisibility());
        assertEquals(13, ((ListView) page.findViewById(R.id.lvFareCard)).getAdapter().getCount());
    }



    /** Launches the app again from its launcher screen, once the server's fares update id is stored. */
    static HomeActivity restart(int updateId) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // If updateId differs from the id the test server reports, this wait is never met. Home is
        // followed only after the splash has stored the id.
        waitUntil(() -> Util.getPreferenceInteger(splash, splash.getString(R.string.pref_current_updateId)) == updateId);
        return follow(splash, HomeActivity.class);
    }



    static ListView waitForList(HomeActivity home, int id) {
        // A null adapter means the list is not loaded yet. The view is looked up again after the
        // wait so that it comes from the screen shown at that moment.
        waitUntil(() -> ((ListView) screen(home).findViewById(id)).getAdapter() != null);
        return (ListView) screen(home).findViewById(id);
    }

    /** Types the value, taps the field's Calculate button and returns day fare, night fare and range or km. */
    static String calc(View home, int field, String value) {
        type(home, field, value);
        // Clearing toasts first means any toast read afterwards came from this calculation. The
        // result fields are not cleared, so invalid input returns the previous result.
        ShadowToast.reset();
        // etKilometer uses the kilometre Calculate button, and every other field uses the
        // meter-point one.
        tap(home, field == R.id.etKilometer ? R.id.btnKilometerCalculate : R.id.btnMeterPointCalculate);
        return text(home, R.id.tvResultDayFare) + " " + text(home, R.id.tvResultNightFare) + " "
                + text(home, R.id.tvResultKmMeterPoint);
    }

    private List<History> history() {
        // The history table, which holds recorded trips whether or not they were uploaded.
        return new DatabaseHelper(app).getAllHistory(Constant.TABLE_HISTORY);
    }

    private List<History> local() {
        // The local queue of trips waiting to be uploaded, emptied once the upload succeeds.
        return new DatabaseHelper(app).getAllHistory(Constant.TABLE_HISTORY_LOCAL);
    }

    private ConnectivityManager network() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Moves the default time zone so that the device clock reads half past the given hour. */
    private static void setHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Current UTC time in minutes since midnight.
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The offset needed, in minutes, kept within minus 720 to plus 719 by adding 720 before
        // the floor modulus and subtracting it after. Example: at 10:00 UTC (600) with hour 2, 150
        // - 600 + 720 = 270, and 270 - 720 = -450, so the zone is GMT-07:30 and the clock reads
        // 2:30.
        int offset = Math.floorMod(hour * 60 + 30 - now + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }
}
