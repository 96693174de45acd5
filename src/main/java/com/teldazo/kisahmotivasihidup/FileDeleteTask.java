/*
 * Deletes the given paths on a background thread and hands one combined outcome to an optional
 * callback on the main thread.
 */
package com.teldazo.kisahmotivasihidup;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Stays true when no paths are given.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as gone, and one failed delete does not stop
            // the remaining paths.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
