package com.evvatec.ahmedabadautometer.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the UI thread into the Images folder as name + ".jpg", where the
 * screens look for city icons, city backgrounds and the avatar. A failed download leaves no file,
 * so the screens download it again next time.
 */
public class DownloadFile extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private String url;
    private String name;

    public DownloadFile(Context context, String url, String name) {
        this.mContext = context;
        this.url = url;
        this.name = name;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Util.createFolderDirectory(mContext);
        File file = new File("/mnt/sdcard/Android/data/com.evvatec.ahmedabadautometer/Images/" + name + ".jpg");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
