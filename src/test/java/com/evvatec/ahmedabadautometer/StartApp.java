package com.evvatec.ahmedabadautometer;

import android.app.Activity;
import android.content.Intent;

import com.evvatec.ahmedabadautometer.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: with the backend replacement running and the permissions a user
 * would allow, SplashActivity is launched as Android launches it, and each screen the app opens
 * while the looper runs is started in turn and printed. Run it with the README's start command.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("opened " + screen.getClass().getSimpleName());
        for (int step = 0; step < 200; step++) {
            advance(50);
            Thread.sleep(10);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                System.out.println("opened " + screen.getClass().getSimpleName());
            }
        }
    }
}
