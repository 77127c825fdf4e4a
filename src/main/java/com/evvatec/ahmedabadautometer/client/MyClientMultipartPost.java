/*
 * Sends a prepared multipart entity by HTTP POST to apiLink off the UI thread with Apache
 * HttpClient, reads the whole reply into the json field, and hands it to the callback on the UI
 * thread. The message controls a progress dialog as in MyClientGet: built in the constructor,
 * shown before the request and dismissed before the callback. doInBackground writes json and
 * onPostExecute reads it, relying on AsyncTask to run the two in that order and make the write
 * visible.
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

public class MyClientMultipartPost extends AsyncTask<Void, Void, Void> {

    private String message;
    private Dialog dialog;
    private String json;
    private final String ApiLink;
    private OnPostCallComplete onpostcallcomplete;
    private final MultipartEntity multipartentity;

    public interface OnPostCallComplete {
        void response(String response) throws JSONException;
    }

    /**
     * message must not be null, and an empty string means no dialog. The entity is sent as given,
     * so the caller must add every part before executing.
     */
    public MyClientMultipartPost(Context context, String message, OnPostCallComplete CallComplete, String apiLink, MultipartEntity entity) {
        this.message = message;
        this.ApiLink = apiLink;
        this.multipartentity = entity;
        this.onpostcallcomplete = CallComplete;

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

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.message.equals("")) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... arg) {
        // A task cancelled before this point sends nothing. AsyncTask then calls onCancelled
        // instead of onPostExecute, so the callback does not run.
        if (!isCancelled()) {
            InputStream inputStream = null;
            try {
                // A new client and context are created on every call, so no cookies or connections
                // carry over between tasks.
                org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
                HttpContext httpContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(ApiLink);
                httpPost.setEntity(multipartentity);
                // The status code is not examined. Whatever body the server returns, including one
                // for an error status, is read and passed on.
                org.apache.http.HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
                if (httpResponse != null) {
                    inputStream = httpResponse.getEntity().getContent();
                }
            } catch (Exception e) {
                // A failed request leaves inputStream null. The read block below then throws on it
                // and the exception is caught, so json stays null and the callback receives null.
                e.printStackTrace();
            }
            try {
                // The reply is read as UTF-8, as the server sends it. The reader buffer is 8 chars.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder jsonBuilder = new StringBuilder();
                String line = null;
                // readLine strips line ends and each line gets "\n" back. A body {"a":1} with no
                // newline therefore becomes {"a":1} followed by a newline.
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line + "\n");
                }
                // Reached only when every line was read, so a read failure skips this close.
                inputStream.close();
                json = jsonBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The reply travels through the json field, not through the return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!this.message.equals("") && dialog != null) {
            dialog.hide();
            dialog.dismiss();
        }
        try {
            // A JSONException thrown by the callback is caught and printed here, so a malformed
            // reply does not propagate out of onPostExecute.
            this.onpostcallcomplete.response(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
