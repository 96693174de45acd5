package com.teldazo.kisahmotivasihidup;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page /7.html on the stream's host and port in the background, and
 * hands the parsed TrackInfo (null when it cannot) to its listener on the main thread.
 */
public class UrlInfoLoader extends AsyncTask<String, Void, TrackInfo> implements PendingLoadTask {

    public interface OnLoadListener {
        void onLoadTrackInfo(TrackInfo trackInfo);
    }

    static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final OnLoadListener listener;

    public UrlInfoLoader(OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast v1 servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String body = readPage(connection.getInputStream());
            // The line may be wrapped in <html><body>; this also decodes entities such as &amp;.
            return TrackInfo.parse(Html.fromHtml(body).toString());
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onLoadTrackInfo(trackInfo);
    }
}
