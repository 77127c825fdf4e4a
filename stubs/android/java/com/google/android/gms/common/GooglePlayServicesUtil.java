// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base). The stand-ins
// need no Google Play services app, so the service always counts as available; the error dialog
// only says that the service is unavailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is unavailable.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
