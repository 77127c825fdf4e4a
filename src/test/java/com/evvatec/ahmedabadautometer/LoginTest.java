/*
 * Robolectric tests of LoginActivity and ForgotPasswordActivity against the stub server: e-mail
 * and social sign-in, field checks, server refusals, and what a successful login writes to
 * preferences, the fare tables and the image folder. Most tests call firstStart(), open a screen,
 * fill it through the logIn helper and follow the activity it starts. Social logins are fed by
 * accounts added to the shadow AccountManager. Refusals are staged with serverAnswers and undone
 * with restoreServer. Results are read back through pref and flag, DatabaseHelper queries, and the
 * users and reset requests the stub server records.
 */
package com.evvatec.ahmedabadautometer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.evvatec.ahmedabadautometer.activities.ForgotPasswordActivity;
import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.bean.FareData;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Constant;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void emailLoginStoresUserLoadsCityFaresAndOpensHome() {
        firstStart();
        LoginActivity login = open(LoginActivity.class);
        logIn(login, "demo@example.com", "secret123");
        // Login ends by starting HomeActivity; the checks after it cover the user fields and fare
        // rows the login stored.
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(flag(R.string.pref_islogin));
        assertEquals("1", pref(R.string.pref_strUserID));
        assertEquals("Demo User", pref(R.string.pref_strUserName));
        assertEquals("demo@example.com", pref(R.string.pref_strUserEmail));
        assertEquals("9876543210", pref(R.string.pref_strUserMobile));
        assertEquals("Ahmedabad", pref(R.string.pref_strCityName));
        // The stub server's default Ahmedabad fare table yields 13 rows.
        assertEquals(13, new DatabaseHelper(app).getAllFares("Ahmedabad").size());
    }

    @Test
    public void forgotPasswordFromLoginSendsResetAndReturnsToLogin() {
        firstStart();
        LoginActivity login = open(LoginActivity.class);
        // The forgot link opens ForgotPasswordActivity; a successful reset shows the success
        // toast, returns to login and is recorded exactly once by the stub server.
        tap(root(login), R.id.tvForgotPassword);
        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
        type(root(forgot), R.id.etForgotpassword, "demo@example.com");
        tap(root(forgot), R.id.btnForgotpassword);
        waitForToast(app.getString(R.string.message_success_forgotpassword));
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
        assertEquals(Collections.singletonList("demo@example.com"), server.getPasswordResets());
    }

    @Test
    public void facebookLoginPostsDeviceProfileAndOpensHome() {
        firstStart();
        // With an account of type com.facebook.auth.login on the device, the button registers that
        // address: the recorded user has social type F, a full name made from the local part with
        // the dot turned into a space, and an id that becomes the stored user id.
        shadowOf(AccountManager.get(app)).addAccount(new Account("john.doe@example.com", "com.facebook.auth.login"));
        LoginActivity login = open(LoginActivity.class);
        tap(root(login), R.id.btnLoginFacebook);
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        Map<String, String> user = server.getUserByEmail("john.doe@example.com");
        assertEquals("F", user.get("social_type"));
        assertEquals("john doe", user.get("full_name"));
        assertEquals(user.get("id"), pref(R.string.pref_strUserID));
        assertTrue(flag(R.string.pref_islogin));
        assertTrue(flag(R.string.pref_isloginFb));
    }

    @Test
    public void facebookWithoutAccountClosesProgressAndStays() {
        firstStart();
        LoginActivity login = open(LoginActivity.class);
        tap(root(login), R.id.btnLoginFacebook);
        waitUntil(() -> !Util.dialogProgressWithMsg.isShowing());
        advance(500);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(flag(R.string.pref_islogin));
    }

    @Test
    public void googleLoginAsksForAccountsThenPostsDeviceAccount() {
        firstStart();
        shadowOf(AccountManager.get(app)).addAccount(new Account("john.doe@gmail.com", "com.google"));
        // GET_ACCOUNTS is denied first so the button has to request it; the request is answered by
        // calling onRequestPermissionsResult directly, first with a denial and then with a grant.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        LoginActivity login = open(LoginActivity.class);
        tap(root(login), R.id.brnLoginGooglePlus);
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        // The request appears as a started activity; taking it off here lets nextStarted below see
        // HomeActivity.
        shadowOf(login).getNextStartedActivity(); // Android's permission dialog
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull("nothing is posted when the user refuses", ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        Map<String, String> user = server.getUserByEmail("john.doe@gmail.com");
        assertEquals("G", user.get("social_type"));
        // Unlike the Facebook case, the full name keeps the local part as is, dot included.
        assertEquals("john.doe", user.get("full_name"));
        assertEquals(user.get("id"), pref(R.string.pref_strUserID));
        assertTrue(flag(R.string.pref_isloginGoogle));
    }

    @Test
    public void loginFlagsEachEmptyFieldAndSendsNothing() {
        LoginActivity login = open(LoginActivity.class);
        String empty = app.getString(R.string.error_empty);
        logIn(login, "", "");
        assertEquals(empty, error(login, R.id.etLoginEmail));
        assertEquals(empty, error(login, R.id.etLoginPassword));
        logIn(login, "demo@example.com", "   ");
        assertNull(error(login, R.id.etLoginEmail));
        assertEquals(empty, error(login, R.id.etLoginPassword));
        logIn(login, " ", "secret123");
        assertEquals(empty, error(login, R.id.etLoginEmail));
        assertNull(error(login, R.id.etLoginPassword));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgotPasswordFlagsEmptyAndMalformedEmailAndSendsNothing() {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        // inputs and errors are parallel arrays: blank and whitespace give error_empty, while a
        // missing @, no dot after @ and a doubled @ give error_valid_email.
        String[] inputs = {"", "   ", "demo.example.com", "demo@example", "demo@@example.com"};
        int[] errors = {R.string.error_empty, R.string.error_empty, R.string.error_valid_email,
                R.string.error_valid_email, R.string.error_valid_email};
        EditText email = forgot.findViewById(R.id.etForgotpassword);
        for (int i = 0; i < inputs.length; i++) {
            email.setText(inputs[i]);
            // Clearing the error first keeps the previous case's message from passing this one;
            // the input is the assertion message, so a failure names its case.
            email.setError(null);
            tap(root(forgot), R.id.btnForgotpassword);
            assertEquals(inputs[i], app.getString(errors[i]), String.valueOf(email.getError()));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusalsReachLoginAndForgotPassword() {
        firstStart();
        LoginActivity login = open(LoginActivity.class);
        logIn(login, "demo@example.com", "wrongpass");
        waitForToast("Invalid e-mail or password.");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(flag(R.string.pref_islogin));

        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        type(root(forgot), R.id.etForgotpassword, "nobody@example.com");
        tap(root(forgot), R.id.btnForgotpassword);
        waitForToast("No account is registered with this e-mail.");
        assertNull(shadowOf(forgot).getNextStartedActivity());
        assertTrue(server.getPasswordResets().isEmpty());
    }

    @Test
    public void loginFaresReplaceOldRowsInTheUsersCityTableOnly() {
        firstStart();
        DatabaseHelper db = new DatabaseHelper(app);
        db.CreateFareTable("Ahmedabad");
        db.InsertFaresData("Ahmedabad", 500, 99f, "999", "999", 90, 99);
        db.CreateFareTable("Surat");
        db.InsertFaresData("Surat", 600, 1.2f, "15", "19", 1, 3);
        server.setCityFares("ahmedabad", "4", Arrays.asList(fare("1.5", "1", "5", "20", "25"),
                fare("6", "6", "12", "60", "75")));

        LoginActivity login = open(LoginActivity.class);
        logIn(login, "demo@example.com", "secret123");
        nextStarted(login);
        List<String> rows = new ArrayList<>();
        // Each row prints as kilometre start-end day/night; the float 6 prints as 6.0.
        for (FareData row : db.getAllFares("Ahmedabad")) {
            rows.add(row.getKilometer() + " " + row.getStartPoint() + "-" + row.getEndPoint() + " "
                    + row.getDayFare() + "/" + row.getNightFare());
        }
        assertEquals(Arrays.asList("1.5 1-5 20/25", "6.0 6-12 60/75"), rows);
        // Max kilometre and max meter point are stored per city; here they equal the second row's
        // 6 and 12.
        assertEquals(6, Util.getPreferenceInteger(app, "Ahmedabad" + app.getString(R.string.pref_MaxKM)));
        assertEquals(12, Util.getPreferenceInteger(app, "Ahmedabad" + app.getString(R.string.pref_MaxMP)));
        // Surat's seeded row survives, so only the user's city table is replaced.
        assertEquals(1, db.getAllFares("Surat").size());
    }


    @Test
    public void loginFetchesTheBackgroundOfTheUsersOwnCityOnly() throws IOException {
        // The city table is rebuilt with Vadodara first and Ahmedabad second, so a fetch of the
        // first row alone would not pass.
        firstStart();
        DatabaseHelper db = new DatabaseHelper(app);
        db.clearTableData(Constant.TABLE_CITIES);
        db.InsertCitiesData("Vadodara", "vadodara", "1", "vadodara_bg.png", "vadodara_icon.png");
        db.InsertCitiesData("Ahmedabad", "ahmedabad", "3", "ahmedabad_bg.png", "ahmedabad_icon.png");
        LoginActivity login = open(LoginActivity.class);
        logIn(login, "demo@example.com", "secret123");
        nextStarted(login);
        byte[] expected = Files.readAllBytes(new File("stubs/server/images/ahmedabad_bg.png").toPath());
        File background = new File(IMAGES + Constant.mainBG + "Ahmedabad.jpg");
        // Polling on length lets the download finish before the bytes are compared; the file is
        // IMAGES plus Constant.mainBG plus the city name plus .jpg.
        waitUntil(() -> background.length() == expected.length);
        assertArrayEquals(expected, Files.readAllBytes(background.toPath()));
    }

    @Test
    public void loginFaresTakeADecimalLastKilometreAndARefusalClosesTheWait() {
        firstStart();
        // A last row of 6.5 km is stored as a max kilometre of 7.
        server.setCityFares("ahmedabad", "4", Arrays.asList(fare("1.5", "1", "5", "20", "25"),
                fare("6.5", "6", "12", "60", "75")));
        LoginActivity login = open(LoginActivity.class);
        logIn(login, "demo@example.com", "secret123");
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(7, Util.getPreferenceInteger(app, "Ahmedabad" + app.getString(R.string.pref_MaxKM)));

        // Answering get_fares with response code 0000 makes the fare step fail after login: its
        // message is toasted, the progress dialog closes and home is not opened.
        serverAnswers("get_fares", "{\"response_code\":\"0000\",\"response_message\":\"No fares for this city.\"}");
        LoginActivity again = open(LoginActivity.class);
        logIn(again, "demo@example.com", "secret123");
        waitForToast("No fares for this city.");
        assertFalse(Util.dialogProgressWithMsg.isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void googleAfterARefusedFacebookLoginPostsTheGoogleAccount() {
        firstStart();
        shadowOf(AccountManager.get(app)).addAccount(new Account("john.doe@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.roe@example.com", "com.facebook.auth.login"));
        LoginActivity login = open(LoginActivity.class);
        serverAnswers("register", "{\"response_code\":\"0000\",\"response_message\":\"Facebook sign-in refused.\"}");
        tap(root(login), R.id.btnLoginFacebook);
        waitForToast("Facebook sign-in refused.");
        restoreServer();
        tap(root(login), R.id.brnLoginGooglePlus);
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("G", server.getUserByEmail("john.doe@gmail.com").get("social_type"));
        assertNull(server.getUserByEmail("jane.roe@example.com"));
    }

    @Test
    public void googleSignOutExtraClearsTheAccountOnceConnectedAndRestartsOnce() {
        firstStart();
        shadowOf(AccountManager.get(app)).addAccount(new Account("john.doe@gmail.com", "com.google"));
        Util.setPreferenceBoolean(app, app.getString(R.string.pref_isloginGoogle), true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("Google", true)).setup().get();
        LoginActivity restarted = follow(login, LoginActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(flag(R.string.pref_isloginGoogle));
        advance(500);
        assertFalse(restarted.isFinishing());
        assertNull(shadowOf(restarted).getNextStartedActivity());
    }



    /**
     * Errors are cleared first so each call's checks see only errors from this attempt.
     */
    private static void logIn(LoginActivity login, String email, String password) {
        for (int id : new int[]{R.id.etLoginEmail, R.id.etLoginPassword}) {
            ((EditText) login.findViewById(id)).setError(null);
        }
        type(root(login), R.id.etLoginEmail, email);
        type(root(login), R.id.etLoginPassword, password);
        tap(root(login), R.id.btnLogin);
    }

    /**
     * Gives null when the field shows no error.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * Reads a boolean preference whose key is the given string resource.
     */
    private boolean flag(int key) {
        return Util.getPreferenceBoolean(app, app.getString(key));
    }
}
