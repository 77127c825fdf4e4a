// Stand-in for the Facebook sign-in SDK's DialogListener (socialauth-android): told how
// SocialAuthAdapter.authorize ended.
package com.evvatec.ahmedabadautometer.Social;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
