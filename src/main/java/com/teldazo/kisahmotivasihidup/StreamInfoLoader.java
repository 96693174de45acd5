package com.teldazo.kisahmotivasihidup;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote audio file's ID3 tag in the background, and hands the AudioInfo (null when there
 * is none or the file cannot be read) to its listener on the main thread.
 */
public class StreamInfoLoader extends AsyncTask<String, Void, AudioInfo> implements PendingLoadTask {

    public interface OnLoadListener {
        void onLoadAudioInfo(AudioInfo audioInfo);
    }

    private final OnLoadListener listener;

    public StreamInfoLoader(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(UrlInfoLoader.TIMEOUT_MILLIS);
            connection.setReadTimeout(UrlInfoLoader.TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return AudioInfo.read(in, connection.getContentLength());
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo) {
        listener.onLoadAudioInfo(audioInfo);
    }
}
