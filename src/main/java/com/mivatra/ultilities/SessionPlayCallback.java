package com.mivatra.ultilities;

/**
 * Told by SessionPlaylistService when a playlist entry stops playing (isPlaying false) and when
 * the next one starts (isPlaying true).
 */
public interface SessionPlayCallback {
    /**
     * sessionNumber is the zero-based playlist index that PlaylistAdapter uses.
     */
    void sessionPlayComplete(int sessionNumber, boolean isPlaying, boolean isStopped);
}
