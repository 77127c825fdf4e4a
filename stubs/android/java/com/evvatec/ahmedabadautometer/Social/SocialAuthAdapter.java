// Stand-in for the Facebook sign-in SDK's SocialAuthAdapter (socialauth-android). Signing in
// succeeds when the device has a Facebook account (AccountManager, type
// "com.facebook.auth.login") and fails otherwise; the profile is made from that account. Answers
// come on the main looper, never inside the call, and nothing is asked of any server.
package com.evvatec.ahmedabadautometer.Social;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.Profile;

import java.util.Locale;

public class SocialAuthAdapter {

    private static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook.auth.login";
    // The avatar address points at the local backend replacement.
    private static final String PROFILE_IMAGE_URL = "http://localhost:8765/images/avatar_default.png";

    public enum Provider {
        FACEBOOK
    }

    private final DialogListener mDialogListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private Provider mProvider;

    public SocialAuthAdapter(DialogListener listener) {
        mDialogListener = listener;
    }

    public void authorize(Activity activity, Provider provider) {
        mContext = activity;
        mProvider = provider;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getAccount() != null) {
                    mDialogListener.onComplete(new Bundle());
                } else {
                    mDialogListener.onError(
                            new SocialAuthError("No Facebook account on this device.", null));
                }
            }
        });
    }

    public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Account account = getAccount();
                if (account == null) {
                    listener.onError(new SocialAuthError("Not signed in with Facebook.", null));
                    return;
                }
                String name = account.name;
                int at = name.indexOf('@');
                String localPart = at < 0 ? name : name.substring(0, at);
                int dot = localPart.indexOf('.');

                Profile profile = new Profile();
                profile.setFirstName(dot < 0 ? localPart : localPart.substring(0, dot));
                profile.setLastName(dot < 0 ? "" : localPart.substring(dot + 1));
                profile.setEmail(name);
                profile.setValidatedId(String.valueOf(name.hashCode() & Integer.MAX_VALUE));
                profile.setProfileImageURL(PROFILE_IMAGE_URL);
                listener.onExecute(mProvider.name().toLowerCase(Locale.ROOT), profile);
            }
        });
    }

    /**
     * The device's first Facebook account, or null (also before authorize).
     */
    private Account getAccount() {
        if (mContext == null) {
            return null;
        }
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE_FACEBOOK);
        return accounts.length == 0 ? null : accounts[0];
    }
}
