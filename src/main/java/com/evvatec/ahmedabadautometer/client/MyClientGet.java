/*
 * Runs one network call through Util.NetworkOperation off the UI thread and hands the reply text
 * to a callback on the UI thread. A non-empty message builds a progress dialog in the constructor,
 * which onPreExecute shows as non-cancelable and onPostExecute dismisses before the callback runs.
 * An empty message skips the dialog entirely.
 */
package com.evvatec.ahmedabadautometer.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.utils.Util;

public class MyClientGet extends AsyncTask<String, String, String> {

    private OnGetCallComplete ongetcallcomplete;
    private String message;
    private Dialog dialog;

    public interface OnGetCallComplete {
        void response(String response);
    }

    /**
     * message must not be null, since equals is called on it; pass an empty string to run with no
     * dialog.
     */
    public MyClientGet(Context context, String message, OnGetCallComplete onGetCallComplete) {
        this.message = message;
        this.ongetcallcomplete = onGetCallComplete;

        if (!this.message.equals("")) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_api_progress);
            TextView tvProgressTitle = (TextView) dialog.findViewById(R.id.tvProgressTitle);
            tvProgressTitle.setText(message);
            ProgressBar apiProgressBar = (ProgressBar) dialog.findViewById(R.id.apiProgressBar);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            apiProgressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.MULTIPLY);
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.message.equals("")) {
            // Made non-cancelable so the user cannot dismiss it with back or an outside touch;
            // onPostExecute is where it gets closed.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        // Only strings[0] is used and extra arguments are ignored. Calling execute with no
        // argument throws ArrayIndexOutOfBoundsException here.
        if (!isCancelled()) {
            return Util.NetworkOperation(strings[0]);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (!this.message.equals("") && dialog != null) {
            dialog.hide();
            dialog.dismiss();
        }
        // AsyncTask sends a cancelled task to onCancelled rather than here, so this callback is
        // reached only by tasks that were not cancelled, and it runs after the dialog is closed.
        ongetcallcomplete.response(response);
    }
}
