package com.evvatec.ahmedabadautometer.client;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.ahmedabadautometer.utils.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form fields, URL-encoded in UTF-8, off the UI thread and hands the raw reply body to the
 * callback on the UI thread. The argument map holds "url" (a String) and "method_parameters" (a
 * Map of field names to values; each value is sent as String.valueOf(value)).
 */
public class MyClientPost extends AsyncTask<Map<String, Object>, Void, String> {

    private OnPostCallComplete onpostcallcomplete;
    private String message;
    private Dialog dialog;

    public interface OnPostCallComplete {
        void response(String response);
    }

    /**
     * message must not be null; an empty message means no progress dialog is built or shown.
     */
    public MyClientPost(Context context, String message, OnPostCallComplete onPostCallComplete) {
        this.message = message;
        this.onpostcallcomplete = onPostCallComplete;

        if (!this.message.equals("")) {
            dialog = Util.createProgressDialog(context, message);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.message.equals("")) {
            // Not cancelable, so the user cannot dismiss the dialog while the request runs.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Only the first map is used. The body of an HTTP error reply is returned like any other, so
     * the server's refusal reaches the callback; a failed request returns null.
     */
    @Override
    protected String doInBackground(Map<String, Object>... maps) {
        if (isCancelled()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            String url = (String) maps[0].get("url");
            Map<?, ?> fields = (Map<?, ?>) maps[0].get("method_parameters");

            StringBuilder form = new StringBuilder();
            if (fields != null) {
                for (Map.Entry<?, ?> field : fields.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(String.valueOf(field.getKey()), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body);
            outputStream.close();

            return Util.readReply(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (!this.message.equals("") && dialog != null) {
            dialog.hide();
            dialog.dismiss();
        }
        // Runs whether or not a dialog was shown.
        onpostcallcomplete.response(response);
    }
}
