// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads): it keeps its ad unit id and
// never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private final Context mContext;
    private String mAdUnitId;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }
}
