/*
 * Runs the note and drum editors inside the emulated phone and reads the song's tracks back as
 * time:pitch:duration words. Key codes are fed on the display's event thread, and menu rows are
 * picked by walking down with DOWN and pressing FIRE. Each test starts from a fresh song with a
 * piano added, so choice row 0 opens the drum grid and row 1 the note editor. Tick values follow
 * from 30-tick cells: cell 3 is 90, cell 16 is 480 and cell 32 is 960.
 */
package com.dradanor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EditorTest {
    // Root menu rows and their sub-menus' rows.
    static final int PLAY = 0, EDIT = 1, UNDO = 2, BACK = 3, KEYS = 4;
    static final int SELECT = 0, MODIFY = 1, COPY = 2, INSERT = 3, DELETE_MARKED = 4, DELETE_RANGE = 5;

    SongEditorForm form;
    /**
     * The editor opened by the last edit() call; keys() and menu() send to it.
     */
    NoteEditorCanvas editor;

    @Before
    public void newSongWithAPiano() throws Exception {
        Phone.boot();
        form = Phone.newSong();
        Phone.addInstrument(form, 1);
    }

    /** Opens the editor of the choice's row. */
    private NoteEditorCanvas edit(int row) throws Exception {
        form.instrumentChoice.setSelectedIndex(row, true);
        Phone.command("Редактировать выбранную дорожку");
        editor = (NoteEditorCanvas) Phone.screen(d -> d instanceof NoteEditorCanvas);
        return editor;
    }

    /** Presses and releases the keys on the event thread, then waits for the editor's repaint. */
    private void keys(int... codes) throws Exception {
        for (int code : codes) {
            // Both calls run inside callSerially, so they reach the canvas on the event thread,
            // press before release.
            MenuController.display.callSerially(() -> {
                editor.keyPressed(code);
                editor.keyReleased(code);
            });
            // Settling before the forced repaint lets the next key or assertion see this key's
            // effect.
            Phone.settle();
            editor.repaint();
            editor.serviceRepaints();
        }
    }

    /** Opens the menu and picks a row on each level. */
    private void menu(int... rows) throws Exception {
        // FIRE on the editor opens the menu, and each level after it is reached by DOWN presses
        // and another FIRE.
        keys(editor.getKeyCode(Canvas.FIRE));
        for (int row : rows) {
            for (int i = 0; i < row; i++)
                keys(editor.getKeyCode(Canvas.DOWN));
            keys(editor.getKeyCode(Canvas.FIRE));
        }
    }

    private void right(int cells) throws Exception {
        for (int i = 0; i < cells; i++)
            keys(Canvas.KEY_NUM6);
    }

    private void left(int cells) throws Exception {
        for (int i = 0; i < cells; i++)
            keys(Canvas.KEY_NUM4);
    }

    /** The note-ons of a track as "time:pitch:duration" words. */
    private String notes(int track) {
        StringBuffer s = new StringBuffer();
        for (Event e = form.song.getTrack(track).first(); e != null; e = e.next)
            if (!(e instanceof BinaryChunk) && e.velocity != 0)
                s.append(e.time).append(':').append(e.pitch).append(':').append(e.duration).append(' ');
        return s.toString().trim();
    }

    @Test
    public void noteEditorInsertsDeletesUndoesAndRedoes() throws Exception {
        // KEY_NUM5 puts a 240-tick note of pitch 60 and velocity 90 at the cursor, and KEY_NUM9
        // removes it. Undo's row 0 brings the note back and row 1 takes it away again.
        assertTrue(edit(1) instanceof NoteTrackView);
        keys(Canvas.KEY_NUM5);
        assertEquals("0:60:240", notes(0));
        assertEquals(90, Phone.firstNote(form.song.getTrack(0)).velocity);
        keys(Canvas.KEY_NUM9);
        assertEquals("", notes(0));
        menu(UNDO, 0);
        assertEquals("0:60:240", notes(0));
        menu(UNDO, 1);
        assertEquals("", notes(0));
    }

    @Test
    public void drumGridInsertsItsKeysAndPlaysThem() throws Exception {
        assertTrue(edit(0) instanceof PercussionEditor);
        // Opening the drum grid is enough to store a grid in the record store.
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(RecordStorage.DRUM_GRID_NAME));
        // The panel, redrawn by its next-tab key, shows the key of the cursor's row.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM7);
        Field panelNote = NoteEditorCanvas.class.getDeclaredField("activeNote");
        panelNote.setAccessible(true);
        // After the two key presses the panel's note carries key 36, one above the first default
        // key 35, and KEY_NUM5 inserts that key on channel 9.
        assertEquals(36, ((Event) panelNote.get(editor)).pitch);
        keys(Canvas.KEY_NUM5);
        assertEquals("0:36:240", notes(9));
        keys(Canvas.KEY_NUM3);
        // KEY_NUM3 starts playback, and the song rendered for it has key 36 first on track 9.
        assertEquals(Player.STARTED, Phone.player().getState());
        assertEquals(36, Phone.firstNote(Phone.rendered().getTrack(9)).pitch);
    }

    @Test
    public void cursorAndScrollKeysMoveWhereNotesGo() throws Exception {
        edit(1);
        // Three cells right is tick 90.
        right(3);
        keys(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        // Traced from the expected result: KEY_NUM2 raises the pitch one step to 61, code -1
        // raises it twelve to 73, and code -4 moves the view 32 cells (960 ticks) right, to 1050.
        keys(-1, Canvas.KEY_NUM5);
        keys(-4, Canvas.KEY_NUM5);
        assertEquals("90:61:240 90:73:240 1050:73:240", notes(0));
        // Codes -3 and -2 take back the scroll and the octave, and KEY_NUM8 lowers the pitch one
        // step, giving 90:60. One cell left then gives 60:60.
        keys(-3, -2, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        left(1);
        keys(Canvas.KEY_NUM5);
        // Notes of one time keep the order they were put in.
        assertEquals("60:60:240 90:61:240 90:73:240 90:60:240 1050:73:240", notes(0));
    }

    @Test
    public void attributePanelSetsTheNextNote() throws Exception {
        edit(1);
        // Tab 1 is the length: one step up is a half, then dotted.
        keys(Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_POUND, Canvas.KEY_NUM0);
        // Tab 3 is the velocity.
        keys(Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_STAR, Canvas.KEY_STAR);
        keys(Canvas.KEY_NUM5);
        // The dotted half is 480 + 240 = 720 ticks. Two star presses leave the velocity at 88, two
        // below the default 90.
        assertEquals("0:60:720", notes(0));
        assertEquals(88, Phone.firstNote(form.song.getTrack(0)).velocity);
    }

    @Test
    public void playKeysAndPlayMenuRenderFromTheScreen() throws Exception {
        edit(1);
        // Notes at tick 0 and, after the 960-tick scroll, at 960.
        keys(Canvas.KEY_NUM5, -4, Canvas.KEY_NUM5);
        keys(Canvas.KEY_NUM1);
        assertEquals(Player.STARTED, Phone.player().getState());
        // KEY_NUM1 renders from the screen's start, which is tick 0 here.
        assertEquals(0, Phone.firstNote(Phone.rendered().getTrack(0)).time);
        menu(PLAY, 2);
        // Play row 2 releases the player.
        assertNull(Phone.player());
        menu(PLAY, 0);
        // The tempo, and both notes with their ends.
        assertEquals(5, Phone.rendered().getTrack(0).size());
        menu(PLAY, 2);
        // Code -7 starts playback again without the menu.
        keys(-7);
        assertEquals(Player.STARTED, Phone.player().getState());
    }

    /** Notes at cells 0 and 16, the first one selected. */
    private void selectFirstOfTwo() throws Exception {
        edit(1);
        keys(Canvas.KEY_NUM5);
        right(16);
        keys(Canvas.KEY_NUM5);
        left(16);
        menu(EDIT, SELECT, 0);
        // The selection runs from cell 0 to cell 12 (tick 360), so only the note at 0 is inside.
        right(12);
        menu(EDIT, SELECT, 1);
    }

    @Test
    public void copyThenInsertOverlaysReplacesAndSpreads() throws Exception {
        selectFirstOfTwo();
        menu(EDIT, COPY);
        right(20);
        // Cursor at cell 32 (tick 960): row 2 adds the copy there.
        menu(EDIT, INSERT, 2);
        assertEquals("0:60:240 480:60:240 960:60:240", notes(0));
        menu(UNDO, 0);
        assertEquals("0:60:240 480:60:240", notes(0));
        left(16);
        // At cell 16, row 1 replaces the note at 480 with an equal copy, so the track reads the
        // same.
        menu(EDIT, INSERT, 1);
        assertEquals("0:60:240 480:60:240", notes(0));
        // Row 0 puts the copy at 480 and pushes the old note 240 ticks on, to 720.
        menu(EDIT, INSERT, 0);
        assertEquals("0:60:240 480:60:240 720:60:240", notes(0));
    }

    @Test
    public void insertWithNothingCopiedLeavesTheTrack() throws Exception {
        edit(1);
        keys(Canvas.KEY_NUM5);
        // Nothing was selected before COPY, so neither insert row changes the track.
        menu(EDIT, COPY);
        menu(EDIT, INSERT, 0);
        menu(EDIT, INSERT, 1);
        assertEquals("0:60:240", notes(0));
    }

    @Test
    public void deleteMarkedAndDeleteRange() throws Exception {
        selectFirstOfTwo();
        menu(EDIT, DELETE_MARKED);
        assertEquals("480:60:240", notes(0));
        menu(UNDO, 0);
        assertEquals("0:60:240 480:60:240", notes(0));

        // From cell 12, two left is cell 10 (300) and four right is cell 14 (420). The range holds
        // no note start, yet the note at 480 moves back 120, to 360.
        left(2);
        menu(EDIT, SELECT, 0);
        right(4);
        menu(EDIT, SELECT, 1);
        menu(EDIT, DELETE_RANGE);
        assertEquals("0:60:240 360:60:240", notes(0));
        // Track 0 starts with the song's tempo, which the undo must not take for the track.
        menu(UNDO, 0);
        assertEquals("0:60:240 480:60:240", notes(0));
    }

    @Test
    public void key5MarksTheNoteUnderTheCursorWithItsEnd() throws Exception {
        edit(1);
        keys(Canvas.KEY_NUM5);
        // Cell 8 is tick 240. The second KEY_NUM5 on the note just put there marks it instead of
        // adding another.
        right(8);
        keys(Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        menu(EDIT, DELETE_MARKED);
        assertEquals("0:60:240", notes(0));
        // No note-off of the deleted note stays behind.
        for (Event e = form.song.getTrack(0).first(); e != null; e = e.next)
            assertTrue(e.pitch != 61);
    }

    @Test
    public void modifyMovesTheSelectedNotes() throws Exception {
        selectFirstOfTwo();
        // Back to cell 0. Two cells right and one pitch step up move the selected note to 60:61
        // when KEY_NUM5 confirms.
        left(12);
        menu(EDIT, MODIFY);
        right(2);
        keys(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertEquals("60:61:240 480:60:240", notes(0));
        menu(UNDO, 0);
        assertEquals("0:60:240 480:60:240", notes(0));
    }

    @Test
    public void keyHelpAndBack() throws Exception {
        edit(1);
        menu(KEYS);
        // The help screen is recognised by its title; OK returns to the same editor, and Back
        // returns to the song form.
        Phone.waitFor(() -> "Функции клавиш".equals(Phone.current().getTitle()));
        Phone.command("OK");
        Phone.waitFor(() -> Phone.current() == editor);
        menu(BACK);
        Phone.waitFor(() -> Phone.current() == form);
    }
}
