// Stand-in for Google Analytics' Fields (Analytics SDK v3): the hit parameter names the app uses.
package com.google.analytics.tracking.android;

public final class Fields {

    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }
}
