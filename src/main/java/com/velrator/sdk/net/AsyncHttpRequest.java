package com.velrator.sdk.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP GET request off the UI thread and tells the callback, if one is set,
 * whether the server answered with a 2xx status.
 */
public class AsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

    private int timeout;

    private IAsyncResult callback = null;

    /**
     * @param timeout - connect and read timeout in seconds
     */
    public AsyncHttpRequest(int timeout) {
        this.timeout = timeout;
    }

    public void setCallback(IAsyncResult callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            int status = connection.getResponseCode();
            Log.i("MobileSDK", "HTTP GET answered " + status);
            return status >= 200 && status < 300;
        } catch (IOException e) {
            Log.e("MobileSDK", "HTTP GET failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback == null) {
            return;
        }
        if (success) {
            callback.onTrackBackSuccess();
        } else {
            callback.onTrackBackFailure();
        }
    }
}
