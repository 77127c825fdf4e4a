/*
 * Supplies a pager with pages inflated from viewpager_item, each showing the string resource at
 * its position in hintTexts. The pager calls instantiateItem to build and attach a page,
 * isViewFromObject to match the returned key to its view, and destroyItem to detach it.
 */
package com.evvatec.ahmedabadautometer.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvatec.ahmedabadautometer.R;

/**
 * Pages one TextView per entry in hintTexts; the page count is the array length.
 */
public class StartHintPagerAdapter extends PagerAdapter {

    private int[] hintTexts;
    private Context context;

    public StartHintPagerAdapter(Context context, int[] hintTexts) {
        this.context = context;
        this.hintTexts = hintTexts;
    }

    @Override
    public int getCount() {
        return hintTexts.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the view comes back unattached. The addView below then
        // attaches it exactly once, and the returned view also serves as the page key.
        View viewLayout = inflater.inflate(R.layout.viewpager_item, container, false);
        ((TextView) viewLayout.findViewById(R.id.tvData)).setText(hintTexts[position]);
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs the root of viewpager_item to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // This holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }
}
