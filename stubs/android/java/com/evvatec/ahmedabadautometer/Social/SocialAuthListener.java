// Stand-in for the Facebook sign-in SDK's SocialAuthListener (socialauth-android): receives the
// result of an asynchronous call such as SocialAuthAdapter.getUserProfileAsync.
package com.evvatec.ahmedabadautometer.Social;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}
