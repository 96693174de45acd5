package com.teldazo.kisahmotivasihidup;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled audio file's ID3 tag in the background, and hands the AudioInfo (null when there
 * is none) to its listener on the main thread. Closes the descriptor.
 */
public class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, AudioInfo> implements PendingLoadTask {

    private final StreamInfoLoader.OnLoadListener listener;

    public AssetInfoLoader(StreamInfoLoader.OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        InputStream in = null;
        try {
            in = file.createInputStream();
            return AudioInfo.read(in, file.getLength());
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // A failure to close does not lose the info already read.
            try {
                if (in != null) {
                    in.close();
                } else {
                    file.close();
                }
            } catch (IOException | RuntimeException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo) {
        listener.onLoadAudioInfo(audioInfo);
    }
}
