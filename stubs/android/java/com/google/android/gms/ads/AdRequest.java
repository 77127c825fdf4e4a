// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): built and handed to
// AdView.loadAd, which ignores it, so it keeps nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
