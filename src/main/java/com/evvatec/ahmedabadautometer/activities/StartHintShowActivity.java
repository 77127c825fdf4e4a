/*
 * Shows a pager of four hint slides with a circle indicator and moves through them on its own
 * every three seconds until the activity finishes. The Get Started button records that the guide
 * was seen in a preference, opens LoginActivity and closes this screen. The page change callbacks
 * are implemented with empty bodies.
 */
package com.evvatec.ahmedabadautometer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.adapters.StartHintPagerAdapter;
import com.evvatec.ahmedabadautometer.utils.Util;

import me.relex.circleindicator.CircleIndicator;

/**
 * CLass used for show hint and guide line of how to use application.
 */
public class StartHintShowActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * The auto-advance counter wraps when it reaches NUM_PAGES - 1, which is 4, so only items 0 to
     * 3 are shown, one for each of the four slides.
     */
    private int NUM_PAGES = 5;
    private Context mContext;
    /**
     * Index of the next page the auto-advance will show.
     */
    private int currentPage = 0;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshow);
        mContext = StartHintShowActivity.this;
        //Initialize button
        Button btnGetStart = (Button) findViewById(R.id.btnGetStart);
        //Initialize viewpager
        viewPager = (ViewPager) findViewById(R.id.pager);
        //init adapter of viewpager and set it to viewpager
        StartHintPagerAdapter adapter = new StartHintPagerAdapter(this, new int[]{R.string.item_slide1, R.string.item_slide2, R.string.item_slide3, R.string.item_slide4});
        viewPager.setAdapter(adapter);
        //Init circle indicator of viewpager
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        // This activity receives the indicator's page events, but its three callbacks are empty.
        indicator.setOnPageChangeListener(this);

        btnGetStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the flag before leaving, and finish keeps Back from returning to the
                // hints.
                Util.setPreferenceBoolean(mContext, getString(R.string.pref_isgetstarted), true);
                Intent intent = new Intent(StartHintShowActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        final Handler handler = new Handler();

        // Reposts itself every 3000 ms. Trace: counter 0 shows item 0, then 1, 2, 3; on the next
        // run the counter is 4, is reset to 0, and item 0 is shown again, so the cycle is four
        // steps long.
        final Runnable Update = new Runnable() {
            public void run() {
                // Stops the repeating posts once the activity is finishing, so nothing is
                // scheduled after it closes.
                if (isFinishing()) {
                    return;
                }
                handler.postDelayed(this, 3000);
                if (currentPage == NUM_PAGES - 1) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage++, true);
            }
        };
        // The first run shows item 0, which is already visible, so the first visible move comes
        // about 6 seconds after creation.
        handler.postDelayed(Update, 3000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the main menu resource into the action bar.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
