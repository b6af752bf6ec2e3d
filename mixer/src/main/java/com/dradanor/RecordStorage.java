/*
 * Keeps a byte array as the single record of a named RMS store. Loading takes the first record and
 * falls back to 16 default bytes when the store is empty.
 */
package com.dradanor;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStorage {
    /**
     * Default byte i is 0x23 + i, giving the values 35 through 50.
     */
    public static final int DEFAULT_KEY_OFFSET = 0x23;
    public static final String DRUM_GRID_NAME = "Сетка ударных";

    static byte[] loadRecord(String recordStoreName) throws Exception {
        byte[] result = null;
        // The store is not created here, so a missing store throws to the caller instead of
        // yielding the defaults.
        RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
        RecordEnumeration re = store.enumerateRecords(null, null, false);
        if (re.hasNextElement()) {
            result = re.nextRecord();
        }
        store.closeRecordStore();
        if (result == null) {
        	result = new byte[16];
            for (int i =0; i < result.length; i++)
				result[i] = (byte)(DEFAULT_KEY_OFFSET + i);
        } 
        return result;
    }
    
    static void saveRecord(String recordStoreName, byte[] data) {
        try {
			// Deleting the store first leaves exactly one record after saving. Every error,
			// including a missing store, is ignored.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
		}
        try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			store.addRecord(data,0,data.length);
			store. closeRecordStore();
   	   	} catch(Exception e) {
   	   	}
    }
}
