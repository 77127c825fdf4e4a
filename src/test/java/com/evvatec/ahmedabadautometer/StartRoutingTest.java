package com.evvatec.ahmedabadautometer;

import com.evvatec.ahmedabadautometer.activities.SplashActivity;
import com.evvatec.ahmedabadautometer.activities.StartHintShowActivity;
import com.evvatec.ahmedabadautometer.database.DatabaseHelper;
import com.evvatec.ahmedabadautometer.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class StartRoutingTest extends AppTestBase {

    @Test
    public void firstRunOnlineFetchesKeyAndCitiesThenShowsHints() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        follow(splash, StartHintShowActivity.class);
        assertNotEquals("access_key_not_defined", Util.getAPIAccessKey(app));
        assertEquals(3, new DatabaseHelper(app).getAllCity(app).size());
        assertEquals("ahmedabad", Util.getSlugByCity(app, "Ahmedabad"));
    }
}
