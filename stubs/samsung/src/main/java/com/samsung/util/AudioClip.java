/*
 * Stand-in for the Samsung phone's sound clip (com.samsung.util.AudioClip), used by SoundPlayer2.
 * There is no sound here: a clip holds the bytes it was made from and whether it plays.
 */
package com.samsung.util;

public class AudioClip {
    public static final int TYPE_MIDI = 3;

    final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (type != TYPE_MIDI || data == null || length <= 0)
            throw new IllegalArgumentException("no MIDI data");
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
