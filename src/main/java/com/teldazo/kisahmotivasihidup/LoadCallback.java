package com.teldazo.kisahmotivasihidup;

/**
 * Hears the info loaded for a playlist entry (null when there is none).
 */
interface LoadCallback {
    void onPlaylistInfo(PlaylistInfo info);
}
