package com.fenmemex;

import android.content.Context;
import android.media.MediaPlayer;

/** A music track played from a raw resource; the player is made on first use. */
public class MusicTrack extends SceneObject {
    private final Context context;
    private final int rawId;
    private MediaPlayer player;

    public MusicTrack(Context context, int rawId) {
        this.context = context;
        this.rawId = rawId;
        // Not dirty, so a track in the tree never keeps the frame busy.
        dirty = false;
    }

    private synchronized MediaPlayer player() {
        if (player == null) {
            // create returns null when it fails, and every caller checks for that. The next call
            // tries again.
            player = MediaPlayer.create(context, rawId);
        }
        return player;
    }

    /** Plays the track from its start at the given volume. */
    public synchronized void play(float volume) {
        MediaPlayer p = player();
        if (p == null) {
            return;
        }
        p.setVolume(volume, volume);
        // Every play starts from the beginning, even if the track was already playing.
        p.seekTo(0);
        p.start();
    }

    /** Length of the track in milliseconds. */
    public synchronized int getDuration() {
        MediaPlayer p = player();
        return p == null ? 0 : p.getDuration();
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized void stop() {
        if (player != null) {
            player.stop();
            // After a release the player is dropped, and the next play makes a new one.
            player.release();
            player = null;
        }
    }
}
