// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads): it never shows an ad, so it
// keeps nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }
}
