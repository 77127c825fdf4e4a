/*
 * Drives the registration screen through the form, the Facebook button and the Google button, and
 * checks what each path leaves behind: the next screen started, the user record held by the test
 * server, and the stored preferences. Screens are built and followed with the base class helpers,
 * and buttons are tapped by view id. The form helpers register and assertErrors both walk FIELDS,
 * so values and expected errors are always given as name, e-mail, mobile, password. Validation is
 * checked one rule at a time, and a dialog being shown is taken as the sign that a valid form was
 * sent.
 */
package com.evvatec.ahmedabadautometer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.activities.RegisterActivity;
import com.evvatec.ahmedabadautometer.activities.StartCitySelectionActivity;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    /**
     * Order of the form inputs. register reads values[i] and assertErrors reads errors[i] against
     * this array, so every varargs call must pass exactly four entries in this order.
     */
    private static final int[] FIELDS = {R.id.etRegName, R.id.etRegEmail, R.id.etRegMobile, R.id.etRegPassword};

    @Test
    public void signUpFromLoginStoresUserAndLeadsToCitySelection() {
        firstStart();
        LoginActivity login = open(LoginActivity.class);
        // follow takes the intent the login screen started and gives back the RegisterActivity, so
        // the test continues on the screen the link really opened.
        tap(root(login), R.id.tvSignUp);
        RegisterActivity register = follow(login, RegisterActivity.class);
        register(register, "Asha Patel", "asha@example.com", "9123456780", "secret1");
        // A fresh sign-up goes to city selection rather than Home, because no city is chosen yet;
        // the empty pref_strSlug checked below shows this.
        assertEquals(StartCitySelectionActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        Map<String, String> user = server.getUserByEmail("asha@example.com");
        assertEquals("secret1", user.get("password"));
        assertEquals("9123456780", user.get("mobile"));
        // The stored user id must be the id the server gave the new record, which links later
        // calls made with the preferences to this user.
        assertEquals(user.get("id"), pref(R.string.pref_strUserID));
        assertEquals("Asha Patel", pref(R.string.pref_strUserName));
        assertEquals("asha@example.com", pref(R.string.pref_strUserEmail));
        assertEquals("9123456780", pref(R.string.pref_strUserMobile));
        assertEquals("", pref(R.string.pref_strSlug));
        assertTrue(Util.getPreferenceBoolean(app, app.getString(R.string.pref_islogin)));
    }

    @Test
    public void facebookRegistrationOfAKnownEmailOpensHomeWithItsCityFares() {
        firstStart();
        shadowOf(AccountManager.get(app)).addAccount(new Account("demo@example.com", "com.facebook.auth.login"));
        RegisterActivity register = open(RegisterActivity.class);
        tap(root(register), R.id.btnRegLoginFacebook);
        assertEquals(HomeActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        // social_type records the provider: "F" for the Facebook path here and "G" for the Google
        // path below.
        assertEquals("F", server.getUserByEmail("demo@example.com").get("social_type"));
        assertEquals("1", pref(R.string.pref_strUserID));
        assertEquals("Ahmedabad", pref(R.string.pref_strCityName));
        // 13 fare rows stored locally for Ahmedabad show that the city's fares were fetched during
        // the social sign-in.
        assertEquals(13, new DatabaseHelper(app).getAllFares("Ahmedabad").size());
    }

    @Test
    public void googleRegistrationWithoutAccountOpensAddAccountThenSignsIn() {
        firstStart();
        RegisterActivity register = open(RegisterActivity.class);
        tap(root(register), R.id.brnRegLoginGooglePlus);
        // With no Google account on the device, the button asks for ACTION_ADD_ACCOUNT for a
        // result rather than signing in.
        ShadowActivity.IntentForResult addAccount = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());
        // The same start also sits in the plain started-activity queue. Draining it here keeps
        // nextStarted below from returning the settings screen instead of Home.
        shadowOf(register).getNextStartedActivity(); // the add-account screen, checked above

        shadowOf(AccountManager.get(app)).addAccount(new Account("demo@example.com", "com.google"));
        // Returning RESULT_OK after the account is added resumes the Google sign-in, which now
        // finds the account and finishes at Home.
        shadowOf(register).receiveResult(addAccount.intent, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        assertEquals("G", server.getUserByEmail("demo@example.com").get("social_type"));
        assertEquals("1", pref(R.string.pref_strUserID));
        assertEquals(13, new DatabaseHelper(app).getAllFares("Ahmedabad").size());
    }

    @Test
    public void registrationChecksEmptyFieldsThenEmailMobileAndPasswordInTurn() {
        RegisterActivity register = open(RegisterActivity.class);
        int empty = R.string.error_empty;
        // Each call fills all four fields and taps Register. The inputs change one thing at a
        // time, so each round isolates a single rule.
        register(register, "", "", "", "");
        assertErrors(register, empty, empty, empty, empty);
        register(register, "Asha", "asha@example", "98765", "abc");
        // "asha@example" fails the e-mail check. "98765" and "abc" are also invalid, yet only the
        // e-mail error shows, so checking stops at the first field that fails.
        assertErrors(register, 0, R.string.error_valid_email, 0, 0);
        register(register, "Asha", "asha@example.com", "98765", "abc");
        assertErrors(register, 0, 0, R.string.error_valid_mobile, 0);
        register(register, "Asha", "asha@example.com", "98765432101", "abc");
        // Both 5 and 11 digits fail the mobile check, while 10 digits pass below.
        assertErrors(register, 0, 0, R.string.error_valid_mobile, 0);
        register(register, "Asha", "asha@example.com", "9876543210", "abcde");
        // A five-character password fails and six characters pass on the next call, so the minimum
        // length is six.
        assertErrors(register, 0, 0, 0, R.string.error_valid_password);
        // No dialog may appear while any field is invalid.
        assertNull(ShadowDialog.getLatestDialog());
        register(register, "Asha", "asha@example.com", "9876543210", "abcdef");
        assertErrors(register, 0, 0, 0, 0);
        Dialog sending = ShadowDialog.getLatestDialog();
        assertNotNull("a valid form is sent", sending);
        // Waiting until the dialog hides lets the request finish before the test ends.
        waitUntil(() -> !sending.isShowing());
    }

    @Test
    public void usedEmailShowsTheServersMessage() {
        firstStart();
        RegisterActivity register = open(RegisterActivity.class);
        // The e-mail is already taken, so the screen must show the server's own message as a
        // toast.
        register(register, "Other Demo", "demo@example.com", "9000000000", "secret1");
        waitForToast("This e-mail is already registered.");
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(Util.getPreferenceBoolean(app, app.getString(R.string.pref_islogin)));
        // The existing record keeps its name, so the refused sign-up did not overwrite it.
        assertEquals("Demo User", server.getUserByEmail("demo@example.com").get("full_name"));
    }


    @Test
    public void registrationFaresTakeADecimalLastKilometreAndARefusalClosesTheWait() {
        firstStart();
        shadowOf(AccountManager.get(app)).addAccount(new Account("demo@example.com", "com.facebook.auth.login"));
        // Replaces Ahmedabad's fare table with two rows whose kilometer values are decimals. The
        // last row is 6.5 km.
        server.setCityFares("ahmedabad", "4", Arrays.asList(fare("1.5", "1", "5", "20", "25"),
                fare("6.5", "6", "12", "60", "75")));
        RegisterActivity register = open(RegisterActivity.class);
        tap(root(register), R.id.btnRegLoginFacebook);
        assertEquals(HomeActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        // The maximum is stored under the city name followed by the pref_MaxKM string. The
        // expected whole number 7 is what a last row of 6.5 km must produce.
        assertEquals(7, Util.getPreferenceInteger(app, "Ahmedabad" + app.getString(R.string.pref_MaxKM)));

        // The next get_fares call answers with code "0000" and a message, which this path must
        // treat as a refusal.
        serverAnswers("get_fares", "{\"response_code\":\"0000\",\"response_message\":\"No fares for this city.\"}");
        RegisterActivity again = open(RegisterActivity.class);
        tap(root(again), R.id.btnRegLoginFacebook);
        waitForToast("No fares for this city.");
        // The refusal must close the shared wait dialog rather than leave it showing over the
        // screen.
        assertFalse(Util.dialogProgressWithMsg.isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void googleOnAScreenOpenedOfflineDoesNotCrashAfterARefusedFacebookProfile() {
        firstStart();
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.roe@example.com", "com.facebook.auth.login"));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the screen is opened offline.
        NetworkInfo online = manager.getActiveNetworkInfo();
        setOffline();
        RegisterActivity register = open(RegisterActivity.class);
        // Restoring the network after creation means the screen started offline while later taps
        // can reach the server.
        shadowOf(manager).setActiveNetworkInfo(online);
        serverAnswers("register", "{\"response_code\":\"0000\",\"response_message\":\"Facebook sign-in refused.\"}");
        tap(root(register), R.id.btnRegLoginFacebook);
        waitForToast("Facebook sign-in refused.");
        // Google is tapped after the refused Facebook profile. Nothing may start within the 500 ms
        // that follow.
        tap(root(register), R.id.brnRegLoginGooglePlus);
        advance(500);
        assertNull(shadowOf(register).getNextStartedActivity());
    }



    /** Fills name, e-mail, mobile and password, clearing old errors, and taps Register. */
    private static void register(RegisterActivity register, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = register.findViewById(FIELDS[i]);
            field.setText(values[i]);
            // Old errors are cleared on every round, so assertErrors sees only the errors raised
            // by this tap.
            field.setError(null);
        }
        tap(root(register), R.id.btnRegister);
    }

    private void assertErrors(RegisterActivity register, int... errors) {
        for (int i = 0; i < FIELDS.length; i++) {
            CharSequence error = ((EditText) register.findViewById(FIELDS[i])).getError();
            // 0 means no error is expected on that field; any other value is a string resource id
            // whose text must match.
            String expected = errors[i] == 0 ? null : app.getString(errors[i]);
            // The assertion message is the field's resource entry name, so a failure names the
            // field that broke.
            assertEquals(register.getResources().getResourceEntryName(FIELDS[i]), expected,
                    error == null ? null : error.toString());
        }
    }
}
