package com.teldazo.kisahmotivasihidup;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL is
 * taken on the main thread in onStartCommand, so it reaches a download already running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.teldazo.kisahmotivasihidup.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.teldazo.kisahmotivasihidup.FileDownloader.broadcast.";
    private static final String EXTRA = "com.teldazo.kisahmotivasihidup.extra.";

    /** URI -> time of its latest cancel; downloads requested up to then stop. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancels.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromURI = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromURI == null || toPath == null) {
            error(request, getString(R.string.download_error_io, "no URI or path"));
            return;
        }
        if (isCancelled(fromURI, requestTime)) {
            send(new Intent(BROADCAST + "CANCELLED"), request);
            return;
        }
        // A file already at the path is kept unless the request asks to overwrite it.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", true) && new File(toPath).exists()) {
            send(new Intent(BROADCAST + "DOWNLOADED"), request);
            return;
        }
        send(new Intent(BROADCAST + "DOWNLOADING"), request);
        // Written beside the target and renamed at the end, so no partial file takes its name.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                error(request, getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error(request, getString(R.string.download_error_type, type));
                return;
            }
            long total = connection.getContentLength();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(fromURI, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress on the first block, then at most four times a second.
                    long now = System.nanoTime() / 1000000;
                    if (lastReport < 0 || now - lastReport >= 250) {
                        lastReport = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress, request);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                part.delete();
                send(new Intent(BROADCAST + "CANCELLED"), request);
            } else if (part.renameTo(new File(toPath))) {
                send(new Intent(BROADCAST + "DOWNLOADED"), request);
            } else {
                throw new IOException("cannot write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            error(request, getString(R.string.download_error_io, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True when the type, without its parameters, is one of the refused ones. */
    private static boolean isUnacceptable(String contentType, List<String> refused) {
        if (contentType == null || refused == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim();
        for (String r : refused) {
            if (r.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent, request);
    }

    /** Broadcasts locally with the request's extras added. */
    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
