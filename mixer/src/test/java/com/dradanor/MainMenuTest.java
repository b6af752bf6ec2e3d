/*
 * Exercises the main menu of one booted phone that all tests share: new song, save, save-as, open,
 * the progress form and continue. Saved files land under C, which the app names /c/, and are
 * checked both through the app and directly with java.io. Because the phone is shared, each test
 * first sets up the song state it needs.
 */
package com.dradanor;

import java.io.File;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {
    static final File C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void newSongListsTheDrumChannel() throws Exception {
        SongEditorForm form = Phone.newSong();
        assertEquals(1, form.instrumentChoice.size());
        assertEquals("Ударные", form.instrumentChoice.getString(0));
        // A new song has only the drum channel, 9.
        assertEquals(9, form.instrumentChoice.getSelectedByte());
    }

    @Test
    public void saveRefusesWithoutASongOrANewSong() throws Exception {
        // With no loaded form, both save rows (2 and 3) refuse. After a new song, row 2 gives a
        // different alert that points to save-as.
        Phone.controller.compositionForm = null;
        Phone.mainMenu(2);
        assertEquals("Нечего сохранять!", Phone.alertText());
        Phone.mainMenu(3);
        assertEquals("Нечего сохранять!", Phone.alertText());
        Phone.newSong();
        Phone.mainMenu(2);
        assertEquals("Попробуй <Сохранить как>", Phone.alertText());
    }

    @Test
    public void saveAsThenOpenGivesTheSameSong() throws Exception {
        SongEditorForm form = Phone.newSongWithANote();
        Phone.saveAs("first");
        assertTrue(new File(C, "first.mid").isFile());

        // Comparing the connection count before and after shows that no folder listing or read is
        // left open.
        int connections = Phone.openFileConnections();
        SongEditorForm opened = Phone.open("first.mid");
        // Listing folders and reading the file leave no file connection open.
        assertEquals(connections, Phone.openFileConnections());
        assertNotSame(form, opened);
        assertEquals("/c/first.mid", opened.getSongName());
        // After opening, the Violin channel is listed before the drum channel.
        assertEquals("Violin", opened.instrumentChoice.getString(0));
        assertEquals("Ударные", opened.instrumentChoice.getString(1));
        assertEquals("0:67:90:120", MidiFileTest.notes(opened.song, 0));
    }

    /** A failed open cancels its progress form at once, and the form's thread ends. */
    @Test
    public void cancelledProgressFormStops() throws Exception {
        // Built directly on the song manager's progress, so cancel can be called before the thread
        // has polled.
        MemoryProgressForm progress = new MemoryProgressForm("", Phone.controller.getSongManager().getProgress(),
                Phone.controller.getMenuList(), Phone.controller.getSongManager());
        Thread polling = new Thread(progress);
        polling.start();
        // The five-second join bound stops a hung thread from blocking the run.
        progress.cancel();
        polling.join(5000);
        assertFalse(polling.isAlive());
    }

    @Test
    public void saveOverwritesTheOpenedFile() throws Exception {
        Phone.newSong();
        Phone.saveAs("second");
        SongEditorForm form = Phone.open("second.mid");
        // Entry 41 of instrumentNames is Violin, which the reopened file shows after row 2 saves
        // over second.mid.
        Phone.addInstrument(form, 41);
        Phone.mainMenu(2);
        Phone.waitFor(() -> "Сохранено".equals(Phone.current().getTitle()));
        assertEquals("Violin", Phone.open("second.mid").instrumentChoice.getString(0));
    }

    @Test
    public void continueReturnsToTheLoadedSong() throws Exception {
        SongEditorForm form = Phone.newSong();
        // Row 5 returns to the loaded form.
        Phone.mainMenu(5);
        Phone.waitFor(() -> Phone.current() == form);
    }
}
