// Stand-in for Google Play services' GoogleApiClient (play-services-base). Like the real client,
// connect() answers later on the main looper, never inside the call. With Plus.API it connects
// when the device has a Google account (AccountManager, type "com.google") and otherwise fails
// with SIGN_IN_REQUIRED, whose resolution is the system's add-account screen; with
// LocationServices.API alone it always connects.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleApiClient {

    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mConnectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingReport;
    private boolean mConnected;
    private Account mAccount;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new ArrayList<>(builder.mApis);
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
    }

    /**
     * Starts connecting. The result reaches the callbacks on the main looper. Does nothing while
     * already connected or connecting.
     */
    public void connect() {
        if (mConnected || mPendingReport != null) {
            return;
        }
        mPendingReport = new Runnable() {
            @Override
            public void run() {
                mPendingReport = null;
                report();
            }
        };
        mHandler.post(mPendingReport);
    }

    /**
     * Drops the connection, or the answer still pending. Location updates asked for through this
     * client stop with it.
     */
    public void disconnect() {
        if (mPendingReport != null) {
            mHandler.removeCallbacks(mPendingReport);
            mPendingReport = null;
        }
        mConnected = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mPendingReport != null;
    }

    /**
     * The context the client was built with (used by the location stand-in).
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Stand-in hook for Plus: the Google account this client connected with, or null.
     */
    public Account getAccount() {
        return mConnected ? mAccount : null;
    }

    /**
     * Stand-in hook for Plus.AccountApi.clearDefaultAccount: forgets the chosen account, so the
     * next connection picks one again.
     */
    public void clearAccount() {
        mAccount = null;
    }

    private void report() {
        if (mApis.contains(Plus.API)) {
            Account[] accounts =
                    AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
            if (accounts.length == 0) {
                Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                        .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE_GOOGLE});
                ConnectionResult result =
                        new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount);
                for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                    listener.onConnectionFailed(result);
                }
                return;
            }
            // The chosen account is kept while the device still has it.
            if (mAccount == null || !Arrays.asList(accounts).contains(mAccount)) {
                mAccount = accounts[0];
            }
        }
        mConnected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }
}
