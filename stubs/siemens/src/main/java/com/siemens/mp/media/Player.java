/*
 * Stand-in for the Siemens phone's media player (com.siemens.mp.media.Player), used by
 * SoundPlayer. There is no sound here: a player holds the song it was made from and its state.
 */
package com.siemens.mp.media;

public class Player {
    public static final int STARTED = 400;

    final byte[] song;
    private int state;

    Player(byte[] song) {
        this.song = song;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        // Here stop sets state 0, while a real Player stops in PREFETCHED.
        state = 0;
    }

    public void close() {
        state = 0;
    }
}
