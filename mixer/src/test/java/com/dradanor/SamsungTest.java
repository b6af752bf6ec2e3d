/*
 * Runs the mixer in the emulator with a record store behind its file browser and checks one round
 * trip: a new one-note song is played, saved twice under one name, opened again through the
 * browser, then played once more. The local saveAs skips the folder step that Phone.saveAs takes,
 * since this browser has a single place. Playback is checked by reading the playback object's clip
 * through reflected fields.
 */
package com.dradanor;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Samsung phone: no file API, so songs are RMS stores, played by AudioClip (stubs/samsung). */
public class SamsungTest {
    @Test
    public void savesOpensAndPlaysThroughTheRms() throws Exception {
        Phone.boot();
        assertTrue(CommandRunner.getFileSystem() instanceof RmsStorage);

        Phone.newSongWithANote();
        Phone.command("Играть");
        saveAs("tune");
        // Saving again replaces the store's record.
        saveAs("tune");
        // Opening with false fails when the store is missing, so this also shows that ".mid" was
        // added to the name; a single record shows that the second save replaced the first rather
        // than adding to it.
        assertEquals(1, RecordStore.openRecordStore("tune.mid", false).getNumRecords());

        SongEditorForm old = Phone.controller.compositionForm;
        Phone.mainMenu(1);
        // This browser lists its one place under an empty path, so browse waits for a browser
        // whose ticker reads "".
        Phone.browse("", "tune.mid");
        SongEditorForm opened = Phone.loaded(old);
        assertEquals("Violin", opened.instrumentChoice.getString(0));
        assertEquals("0:67:90:120", MidiFileTest.notes(opened.song, 0));

        Phone.command("Играть");
        Object clip = Phone.field(Phone.field(Phone.controller.getSongManager(), "playback"), "ac");
        assertEquals(Boolean.TRUE, Phone.field(clip, "playing"));
        RecordStore rendered = RecordStore.openRecordStore("dradanor.mid", false);
        assertEquals(1, rendered.getNumRecords());
        // The clip copies its bytes when it is made, so equal arrays show that it was built from
        // the record rendered into the "dradanor.mid" store.
        assertArrayEquals(rendered.enumerateRecords(null, null, false).nextRecord(), (byte[]) Phone.field(clip, "data"));
    }

    /** Save As: the RMS has one place, where the store gets the name with ".mid". */
    static void saveAs(String name) throws Exception {
        Phone.mainMenu(3);
        // Any browser with a ticker will do, since there is no folder to step into before saving.
        Phone.command(Phone.screen(d -> d instanceof FileBrowser && d.getTicker() != null), "Сохранить здесь");
        TextBox box = (TextBox) Phone.screen(d -> d instanceof TextBox);
        box.setString(name);
        Phone.command(box, "Сохранить");
        Phone.waitFor(() -> "Сохранено".equals(Phone.current().getTitle()));
    }
}
