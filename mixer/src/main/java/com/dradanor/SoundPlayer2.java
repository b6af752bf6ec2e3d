/*
 * Plays a sound stored in a record store through an AudioClip. process opens the store named by
 * the stripped path, reads the first record from the enumeration, closes the store in a finally
 * block and starts playback. execute and reset stop the clip, and reset also drops it.
 */
package com.dradanor;

import com.samsung.util.AudioClip;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SoundPlayer2 extends Callback {

    private AudioClip ac;

    void process(String name) throws Exception {
        byte data[] = null;
        int lenght = 0;
        int codec = 0;

        // Passing false means a store that doesn't exist raises an exception instead of being
        // created.
        RecordStore fileRecord = RecordStore.openRecordStore(RmsStorage.stripPath(name), false);
        int lastRecordId = 0;
        try {
            RecordEnumeration re = fileRecord.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                lastRecordId = re.nextRecordId();
                data = fileRecord.getRecord(lastRecordId);
                lenght = data.length;
            }
            re.destroy();
        } finally {
            fileRecord.closeRecordStore();
        }

        // An empty store leaves data null and length 0 for the clip.
        ac = new AudioClip(3, data, codec, lenght);
        ac.play(1, 100);
    }

    void execute() throws Exception {
        // Requires a prior process call; otherwise ac is null.
        ac.stop();
    }

    void reset() {
    	if (ac != null) {
            ac.stop();
    	}
    	// Clearing the clip lets a later reset skip stop.
    	ac = null;
    }
}
