package com.evvatec.ahmedabadautometer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.ahmedabadautometer.activities.HomeActivity;
import com.evvatec.ahmedabadautometer.activities.LoginActivity;
import com.evvatec.ahmedabadautometer.activities.SplashActivity;
import com.evvatec.ahmedabadautometer.activities.StartHintShowActivity;
import com.evvatec.ahmedabadautometer.utils.AppConfig;
import com.evvatec.ahmedabadautometer.utils.Global;
import com.evvatec.ahmedabadautometer.utils.Util;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in Robolectric, the app's host, against the backend replacement from stubs/,
 * which listens where base_url points. State the app keeps in statics and in the Images folder is
 * cleared before each test, as a fresh start of the app would find it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String IMAGES = "/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/";
    protected static BackendServer server;
    protected Application app;
    private final List<String> answered = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = BackendServer.start(8765);
        }
    }

    @Before
    public void resetApp() throws IOException {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppConfig.cityName = "";
        AppConfig.selectedCity = "";
        AppConfig.city_position = 0;
        AppConfig.isHome = false;
        AppConfig.profileImage = null;
        AppConfig.ImgPath = "";
        Util.latitude = 0;
        Util.longitude = 0;
        Util.dialogProgressWithMsg = null;
        Global.FlagStartFinish = false;
        File[] images = new File(IMAGES).listFiles();
        if (images != null) {
            for (File image : images) {
                image.delete();
            }
        }
    }

    @After
    public void restoreServer() {
        HttpServer http = ReflectionHelpers.getField(server, "mServer");
        for (String path : answered) {
            http.removeContext(path);
        }
        answered.clear();
    }

    /** Makes the server answer the call (e.g. "get_fares") with this body, HTTP 200, for the rest of the test. */
    protected void serverAnswers(String call, String body) {
        HttpServer http = ReflectionHelpers.getField(server, "mServer");
        answered.add("/api/" + call);
        http.createContext("/api/" + call, exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        });
    }

    /** Lets the requests still showing their progress dialog answer within this test. */
    protected static void finishRequests() {
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * Runs the main looper, moving the app's clock on in small steps, and lets background requests
     * finish until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            advance(50);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Moves the app's clock on, running the timers that fall due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits for the activity to start another screen and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to open the given screen, and starts that screen as Android would. */
    protected static <T extends Activity> T follow(Activity activity, Class<T> screen) {
        Intent intent = nextStarted(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the app's first start through to the get-started hints, which fetches the access key. */
    protected static void firstStart() {
        nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** A first start, the hints, then login as demo@example.com; returns the home screen the app opens. */
    protected static HomeActivity signIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StartHintShowActivity hints = follow(splash, StartHintShowActivity.class);
        tap(hints.getWindow().getDecorView(), R.id.btnGetStart);
        return logIn(follow(hints, LoginActivity.class));
    }

    /** Logs in as demo@example.com and waits for home and its first history fetch. */
    protected static HomeActivity logIn(LoginActivity login) {
        View form = login.getWindow().getDecorView();
        type(form, R.id.etLoginEmail, "demo@example.com");
        type(form, R.id.etLoginPassword, "secret123");
        tap(form, R.id.btnLogin);
        HomeActivity home = follow(login, HomeActivity.class);
        waitUntil(() -> Util.getPreferenceBoolean(home, home.getString(R.string.pref_isGetHistoryCall)));
        return home;
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        advance(10);
        return activity;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The view of the fragment home shows. */
    protected static View screen(HomeActivity home) {
        advance(100);
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** Taps the drawer item with the given name, as a user does in the open drawer. */
    protected static void drawerItem(HomeActivity home, int name) {
        Drawer.Result result = ReflectionHelpers.getField(home, "result");
        ListView list = result.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Nameable && ((Nameable) item).getNameRes() == name) {
                list.performItemClick(null, i, i);
                advance(100);
                return;
            }
        }
        throw new AssertionError("no drawer item " + home.getString(name));
    }

    /** A fare row for BackendServer.setCityFares. */
    protected static Map<String, String> fare(String km, String start, String end, String day, String night) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("kilometer", km);
        row.put("start_meter_point", start);
        row.put("end_meter_point", end);
        row.put("day_fare", day);
        row.put("night_fare", night);
        return row;
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void setOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected String pref(int key) {
        return Util.getPrefrencesString(app, app.getString(key));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    protected static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }
}
