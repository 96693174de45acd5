package com.teldazo.kisahmotivasihidup;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    // The kept player type, STREAM when none is kept or the kept name is not a PlayerType.
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        return Playlist.constant(PlayerType.class, name, PlayerType.STREAM);
    }
}
