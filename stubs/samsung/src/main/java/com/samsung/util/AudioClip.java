/*
 * Stand-in for the Samsung phone's sound clip (com.samsung.util.AudioClip), used by SoundPlayer2.
 * There is no sound here: a clip holds the bytes it was made from and whether it plays.
 */
package com.samsung.util;

public class AudioClip {
    final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    /**
     * Here loop and volume are ignored; on the phone they set repeats and loudness.
     */
    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
