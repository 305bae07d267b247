/*
 * Stores the playing and previous playlist positions as ints in the default shared preferences, so
 * they outlive the adapter and service that set them.
 */
package com.mivatra.ultilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps which playlist entry plays, zero-based, in the default shared preferences; -1 when none
 * plays.
 */
public class PlaylistManager {
    private final SharedPreferences sharedPreferences;

    private PlaylistManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PlaylistManager getInstance(Context context) {
        // Each call builds a new manager over the application context; all state sits in the
        // preferences, so separate instances agree.
        return new PlaylistManager(context.getApplicationContext());
    }

    public int getPlayingSessionNumber() {
        return sharedPreferences.getInt("PlayingSessionNumber", -1);
    }

    public void setPlayingSessionNumber(int sessionNumber) {
        // commit writes synchronously, so a read right after sees the new number.
        sharedPreferences.edit().putInt("PlayingSessionNumber", sessionNumber).commit();
    }

    public void setPreviousplayingSession(int sessionNumber) {
        sharedPreferences.edit().putInt("PreviousPlayingSession", sessionNumber).commit();
    }
}
