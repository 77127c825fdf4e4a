// Stand-in for the Facebook sign-in SDK's SocialAuthError (socialauth-android): why a sign-in or
// a profile request failed.
package com.evvatec.ahmedabadautometer.Social;

public class SocialAuthError extends Exception {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
