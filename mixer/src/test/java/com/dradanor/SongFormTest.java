/*
 * Before each test, a new song gets a piano on channel 0 with a note at tick 0 and a drum note on
 * channel 9 at tick 960. Each test then gives commands on the form or its sub-screens and checks
 * the song, the form's items, the player, or the file that playback rendered. Helpers wait for a
 * sub-screen, found by class or title, before filling its fields, and wait to return to the list
 * or form afterwards, because Phone.command acts on whatever screen is current.
 */
package com.dradanor;

import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SongFormTest {
    SongEditorForm form;

    @Before
    public void newSongWithAPiano() throws Exception {
        Phone.boot();
        form = Phone.newSong();
        // List item 1 is program 0; the rendered song later reports it in slot 0.
        Phone.addInstrument(form, 1);
        form.song.addNote(0, (byte) 0, (byte) 60, (byte) 90, 240, false);
        form.song.addNoteOff(240, (byte) 0, (byte) 60, 240);
        form.song.addNote(960, (byte) 9, (byte) 36, (byte) 90, 240, false);
        form.song.addNoteOff(1200, (byte) 9, (byte) 36, 240);
    }

    @Test
    public void playRendersTheSongAndStopReleasesThePlayer() throws Exception {
        // The count taken before playing must return after Stop, showing that playback left no
        // extra connection open.
        int connections = Phone.openFileConnections();
        Phone.command("Играть");
        assertEquals(Player.STARTED, Phone.player().getState());
        Project played = Phone.rendered();
        assertEquals(0, played.getSlot(0));
        assertEquals(60, Phone.firstNote(played.getTrack(0)).pitch);
        assertEquals(36, Phone.firstNote(played.getTrack(9)).pitch);
        Phone.command("Стоп");
        // Stop drops the player itself, so player() gives null rather than a stopped player.
        assertNull(Phone.player());
        assertEquals(connections, Phone.openFileConnections());
    }

    @Test
    public void changeAndRemoveInstrument() throws Exception {
        // Row 1 of the choice holds channel 0's piano, so the change lands in slot 0: list item 41
        // gives program 40.
        form.instrumentChoice.setSelectedIndex(1, true);
        Phone.command("Поменять инструмент");
        Phone.select(Phone.screen(d -> d instanceof SongEditorForm.InstrumentList), 41);
        assertEquals("Violin", form.instrumentChoice.getString(1));
        assertEquals(40, form.song.getSlot(0));

        Phone.waitFor(() -> Phone.current() == form);
        // The row still selected is channel 0's, so its slot is emptied, its notes are gone and
        // one row remains.
        Phone.command("Убрать инструмент");
        assertEquals(1, form.instrumentChoice.size());
        assertEquals(Project.EMPTY_SLOT, form.song.getSlot(0));
        assertNull(Phone.firstNote(form.song.getTrack(0)));
    }

    @Test
    public void instrumentListPlaysAPreview() throws Exception {
        // A fixed seed makes the preview's loudness known: the first nextInt of seed 7, masked to
        // 0..127, is the expected velocity.
        form.random = new Random(7);
        Phone.command("Добавить инструмент");
        List instruments = (List) Phone.screen(d -> d instanceof SongEditorForm.InstrumentList);
        // List item 25 is program 24, which the rendered preview puts in slot 0.
        instruments.setSelectedIndex(25, true);
        Phone.command("Играть");
        assertEquals(Player.STARTED, Phone.player().getState());
        Project played = Phone.rendered();
        assertEquals(24, played.getSlot(0));
        // Middle C at the random loudness.
        assertEquals(60, Phone.firstNote(played.getTrack(0)).pitch);
        assertEquals(new Random(7).nextInt() & 0x7f, Phone.firstNote(played.getTrack(0)).velocity);
        // A preview leaves the instrument list on screen.
        assertTrue(Phone.current() == instruments);
    }

    @Test
    public void volumesOkKeepsTheGaugesAndCancelRestores() throws Exception {
        Phone.command("Громкость дорожек");
        Form volumes = (Form) Phone.screen(d -> d instanceof VolumeForm);
        // Rows follow the instrument choice: channel 9, then channel 0.
        ((ChoiceGroup) volumes.get(3)).setSelectedIndex(0, true);
        ((Gauge) volumes.get(4)).setValue(4);
        // Play applies the form to the song at once: gauge 4 gives volume 16, and channel 9 is
        // muted, so its rendered track is empty. Cancel then restores volume 32 and channel 9.
        Phone.command("Играть");
        assertEquals(16, form.song.getVolume(0));
        assertTrue(form.song.shouldPlay(0));
        assertFalse(form.song.shouldPlay(9));
        assertNull(Phone.rendered().getTrack(9).first());
        Phone.command("Отмена");
        assertEquals(32, form.song.getVolume(0));
        assertTrue(form.song.shouldPlay(9));

        Phone.waitFor(() -> Phone.current() == form);
        Phone.command("Громкость дорожек");
        ((Gauge) ((Form) Phone.screen(d -> d instanceof VolumeForm)).get(4)).setValue(12);
        Phone.command("OK");
        // Gauge 12 gives 48, so a volume is four times its gauge value; OK keeps it after the form
        // closes.
        assertEquals(48, form.song.getVolume(0));
    }

    @Test
    public void tempoChangesAreInsertedEditedAndDeleted() throws Exception {
        Phone.command("Вариации темпа");
        List tempos = (List) Phone.screen(d -> d instanceof EventListScreen);
        // Rows read bar:beat:tick - bpm, and a new song starts at 120.
        assertEquals("0:0:0 - 120", tempos.getString(0));
        insertTempo(null, "2", "90");
        insertTempo(null, "1", "60");
        // Rows are kept in order by bar, so bar 1 comes before bar 2 although it was inserted
        // later.
        assertEquals(3, tempos.size());
        assertEquals("1:0:0 - 60", tempos.getString(1));
        assertEquals("2:0:0 - 90", tempos.getString(2));

        insertTempo(Integer.valueOf(2), "2", "100");
        assertEquals("2:0:0 - 100", tempos.getString(2));
        // 600000 microseconds per beat is 60,000,000 divided by 100 bpm, read at tick 1920, where
        // the "2:0:0" row sits.
        assertEquals(600000, MidiFileTest.tempoAt(form.song, 1920));

        // An empty field or a tempo of 0 leaves the edited entry as it was.
        insertTempo(Integer.valueOf(2), "2", "");
        insertTempo(Integer.valueOf(2), "2", "0");
        assertEquals("2:0:0 - 100", tempos.getString(2));
        assertEquals(600000, MidiFileTest.tempoAt(form.song, 1920));

        tempos.setSelectedIndex(2, true);
        Phone.command("Удалить вставку");
        assertEquals(2, tempos.size());
        // Once the row is deleted, no tempo is found at tick 1920, which tempoAt reports as -1.
        assertEquals(-1, MidiFileTest.tempoAt(form.song, 1920));
    }

    /** Insert (row null) or edit of a row: the form's bar and bpm fields, then OK. */
    private void insertTempo(Integer row, String bar, String bpm) throws Exception {
        List tempos = (List) Phone.current();
        // A null row gives the insert command; otherwise picking the row opens the same form,
        // found by its title.
        if (row == null)
            Phone.command("Вставка темпа");
        else
            Phone.select(tempos, row.intValue());
        Form f = (Form) Phone.screen(d -> "Вставка темпа".equals(d.getTitle()));
        ((TextField) f.get(0)).setString(bar);
        ((TextField) f.get(1)).setString(bpm);
        Phone.command("OK");
        // The wait makes the next call's Phone.current() the list again.
        Phone.waitFor(() -> Phone.current() == tempos);
    }

    @Test
    public void sizeSetsTheTimeSignature() throws Exception {
        setSize("3", "3");
        assertEquals(3, form.song.getBeatsPerBar());
        // The power is the M field as typed: 3 stays 3.
        assertEquals(3, form.song.getBeatPower());
        // An empty field leaves the size as it was and returns to the song.
        setSize("", "2");
        assertEquals(3, form.song.getBeatsPerBar());
        assertEquals(3, form.song.getBeatPower());
    }

    private void setSize(String n, String m) throws Exception {
        // setSize runs twice, and the second run needs the form back on screen before the command.
        Phone.waitFor(() -> Phone.current() == form);
        Phone.command("Размер N/M");
        Form size = (Form) Phone.screen(d -> "Размер N/M".equals(d.getTitle()));
        ((TextField) size.get(0)).setString(n);
        ((TextField) size.get(1)).setString(m);
        Phone.command("OK");
    }

    @Test
    public void seekMovesTheEditorsToTheNoteAtThatPercent() throws Exception {
        ((Gauge) form.get(1)).setValue(5);
        Phone.command("Стоп");
        // The gauge at 5 seeks to the drum note at tick 960, and the editors scroll to its cell:
        // the tick divided by ticks per cell.
        assertEquals(960 / Config.ticksPerCell, NoteEditorCanvas.scrollColumn);
        // The editors scroll back; the gauge has not moved since, so the next command keeps that.
        NoteEditorCanvas.scrollColumn = 0;
        Phone.command("Стоп");
        assertEquals(0, NoteEditorCanvas.scrollColumn);

        // The drum row of a new song has no notes: the form seeks without throwing and plays.
        SongEditorForm empty = Phone.newSong();
        ((Gauge) empty.get(1)).setValue(3);
        Phone.command("Играть");
        // With no notes to seek to, the scroll stays at 0 and playback still starts.
        assertEquals(0, NoteEditorCanvas.scrollColumn);
        assertEquals(Player.STARTED, Phone.player().getState());
    }

    @Test
    public void backShowsTheMainMenu() throws Exception {
        Phone.command("Назад");
        // Back returns to the controller's main menu list.
        Phone.waitFor(() -> Phone.current() == Phone.controller.getMenuList());
    }
}
