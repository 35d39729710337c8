/*
 * Wraps the player of one playback. pause does nothing for a player that is not playing.
 */
package com.solrafen.snappii.audio;

import android.media.MediaPlayer;

/**
 * One audio being played in the app.
 */
public class PlaybackSession {
    private final MediaPlayer player;

    PlaybackSession(MediaPlayer player) {
        this.player = player;
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Package-private, so only AudioController can end a session.
     */
    void release() {
        player.release();
    }
}
