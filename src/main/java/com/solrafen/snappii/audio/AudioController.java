package com.solrafen.snappii.audio;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio at a time in the app; starting another ends the one before. The main screen
 * pauses the current one when it goes to the background.
 */
public class AudioController {
    private static AudioController instance;

    private PlaybackSession current;

    private AudioController() {
    }

    /**
     * Created lazily under the class lock.
     */
    public static synchronized AudioController getInstance(Context context) {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    /**
     * Starts playing the audio at the path or URL.
     */
    public synchronized PlaybackSession play(String source) throws IOException {
        // The previous audio is released first, even if the new one then fails to prepare.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
            // prepare blocks until the player is ready, including for a URL.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Releases the player so a failed start leaks nothing; current stays null.
            player.release();
            throw e;
        }
        final PlaybackSession session = new PlaybackSession(player);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Natural end of playback releases the player.
                finished(session);
            }
        });
        player.start();
        current = session;
        return session;
    }

    public synchronized PlaybackSession getCurrentPlaying() {
        return current;
    }

    public synchronized void stop() {
        if (current != null) {
            current.release();
            current = null;
        }
    }

    /**
     * A session that was already replaced was released by stop and is not released twice.
     */
    private synchronized void finished(PlaybackSession session) {
        if (current == session) {
            current.release();
            current = null;
        }
    }
}
