/*
 * Points the phone's file API at a known folder under the user's home, then saves, reopens and
 * plays a one-note song through it. Both the saved file and the file rendered for playback are
 * read straight from disk and compared with what the test expects.
 */
package com.dradanor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Siemens phone: its file API and player (stubs/siemens) instead of JSR-75 and MMAPI. */
public class SiemensTest {
    @Test
    public void savesOpensAndPlaysThroughTheSiemensApi() throws Exception {
        File root = new File(System.getProperty("user.home"), "siemens-e");
        new File(root, "c").mkdirs();
        // The property is set before boot so that every drive path the app resolves lands in this
        // folder.
        System.setProperty("com.siemens.mp.io.root", root.getPath());
        Phone.boot();
        assertTrue(CommandRunner.getFileSystem() instanceof SiemensFileStorage);

        Phone.newSongWithANote();
        Phone.saveAs("tune");
        // The browser's "/c/" folder maps to the "c" folder under the root.
        assertTrue(new File(root, "c/tune.mid").isFile());

        SongEditorForm opened = Phone.open("tune.mid");
        assertEquals("Violin", opened.instrumentChoice.getString(0));
        assertEquals("0:67:90:120", MidiFileTest.notes(opened.song, 0));

        Phone.command("Играть");
        Object player = Phone.field(Phone.field(Phone.controller.getSongManager(), "playback"), "player");
        // The player's state and song bytes are read by reflection; the song must equal the file
        // rendered at the top of the root.
        assertEquals(com.siemens.mp.media.Player.STARTED, Phone.field(player, "state"));
        assertArrayEquals(Files.readAllBytes(new File(root, "dradanor.mid").toPath()),
                (byte[]) Phone.field(player, "song"));
    }
}
