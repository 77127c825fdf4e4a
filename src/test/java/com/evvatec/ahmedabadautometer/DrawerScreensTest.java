/*
 * Robolectric tests for the drawer screens reached from a signed-in home screen: feedback, about,
 * FAQ, share and sign-out. Each test opens its screen with drawerItem and checks what the screen
 * shows or sends to the test server. Sign-out is checked on both dialog answers and on what it
 * clears and what it keeps. dialogButton clicks a button inside a dialog and lets the clock run
 * on.
 */
package com.evvatec.ahmedabadautometer;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerScreensTest extends AppTestBase {



    /**
     * Clicks the button, then advances 100 ms so that work the click schedules, such as closing
     * the dialog or starting a screen, has happened before the caller checks it.
     */
    static void dialogButton(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        advance(100);
    }

    @Test
    public void feedbackAsksForTextThenPostsItAndThanks() {
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_feedback);
        View feedback = screen(home);
        // Whitespace-only text counts as empty: only the "enter your Feedback" toast appears, and
        // nothing is posted.
        type(feedback, R.id.etFeedBack, "   ");
        tap(feedback, R.id.tvSubmitFeedback);
        waitForToast("Please enter your Feedback.");
        assertTrue(server.getFeedback().isEmpty());

        type(feedback, R.id.etFeedBack, "Fares are right");
        tap(feedback, R.id.tvSubmitFeedback);
        waitForToast("Thanks for your feedback.");
        // The first posted feedback carries the typed text and the signed-in user's email.
        Map<String, String> sent = server.getFeedback().get(0);
        assertEquals("Fares are right", sent.get("feedback"));
        assertEquals("demo@example.com", sent.get("user_email"));
    }

    @Test
    public void aboutShowsVersionAndLines() throws Exception {
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_about);
        View about = screen(home);
        // The about screen shows "V " followed by the package's versionName.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("V " + version, text(about, R.id.tvAboutApplicationVersion));
        assertEquals(app.getString(R.string.about_line1), text(about, R.id.tvLine1));
    }

    @Test
    public void faqLoadsThePage() throws Exception {
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_faq);
        WebView page = screen(home).findViewById(R.id.wvFaq);
        String url = app.getString(R.string.url_faq, app.getString(R.string.base_url));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Besides checking the loaded URL, the test fetches the page itself and checks the 200
        // status and the FAQ title.
        HttpURLConnection faq = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, faq.getResponseCode());
        assertTrue(Util.readReply(faq).contains("<title>Auto-rickshaw fare meter: FAQ</title>"));
    }

    @Test
    public void shareSendsTheAppLink() {
        HomeActivity home = signIn();
        drawerItem(home, R.string.drawer_item_share);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
    }

    @Test
    public void signOutAsksThenLogsOutKeepingCityAndFares() {
        HomeActivity home = signIn();
        String userKey = Util.getUserAccessKey(app);
        // Built with the user's key before signing out, so that afterwards it can show the server
        // no longer accepts that key.
        String feedbackUrl = app.getString(R.string.url_feedback, app.getString(R.string.base_url),
                Util.getAPIAccessKey(app), userKey);

        drawerItem(home, R.string.drawer_item_signout);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.logout_text), text(ask.getWindow().getDecorView(), R.id.txt_dia));
        // No only closes the dialog. The user key stays as it was.
        dialogButton(ask, R.id.btn_no);
        assertFalse(ask.isShowing());
        assertEquals(userKey, Util.getUserAccessKey(app));

        drawerItem(home, R.string.drawer_item_signout);
        dialogButton(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        follow(home, LoginActivity.class);
        // After Yes, a request with the old key gets "Your session has ended". The user key and
        // email are cleared to "", while the API key, the city, the slug and Ahmedabad's 13 stored
        // fares all stay.
        assertTrue(Util.NetworkOperation(feedbackUrl).contains("Your session has ended"));
        assertEquals("", Util.getUserAccessKey(app));
        assertEquals("", pref(R.string.pref_strUserEmail));
        assertNotEquals("access_key_not_defined", Util.getAPIAccessKey(app));
        assertEquals("Ahmedabad", pref(R.string.pref_strCityName));
        assertEquals("ahmedabad", pref(R.string.pref_strSlug));
        assertEquals(13, new DatabaseHelper(app).getAllFares("Ahmedabad").size());
    }
}
