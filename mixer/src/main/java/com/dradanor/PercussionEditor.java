package com.dradanor;

/**
 * Drum grid of channel 9: each row is one drum key. The keys come from the grid kept in the RMS,
 * 35..50 until one is stored.
 */
public class PercussionEditor extends NoteEditorCanvas {
    private byte[] keys;

    public PercussionEditor(MenuController basis, Project score) {
        // Percussion is fixed to channel 9.
        super(basis, score, 9);
        try {
            keys = RecordStorage.loadRecord(RecordStorage.DRUM_GRID_NAME);
        } catch (Exception e) {
            // No grid is stored yet: the default one is stored.
            keys = new byte[viewEnd - viewStart + 1];
            for (int i = 0; i < keys.length; i++)
                keys[i] = (byte) (RecordStorage.DEFAULT_KEY_OFFSET + i);
            RecordStorage.saveRecord(RecordStorage.DRUM_GRID_NAME, keys);
        }
    }

    /**
     * A row off the grid gives -1, which drawScreen moves back onto it.
     */
    protected int noteAtRow(int row) {
        // row is relative to the view, and scrollRow turns it into a grid index.
        row += scrollRow;
        return row >= 0 && row < keys.length ? keys[row] : -1;
    }

    protected byte rowOfPitch(int pitch) {
        int row = 0;
        // Linear search. If a key appears twice, the first row wins.
        while (row < keys.length && keys[row] != pitch)
            row++;
        // A key missing from the grid is drawn below its last row.
        return (byte) (row - scrollRow);
    }

    protected boolean commitSelection() {
        if (!super.commitSelection()) {
            int tx = currentPosition();
            byte key = (byte) noteAtRow(cursorRow);
            score.addNote(tx, (byte) trackIndex, key, currentVelocity(), currentDuration(), true);
            // currentDuration() is called three times and must return the same value each time, or
            // the note-off will not line up with the note.
            score.addNoteOff(tx + currentDuration(), (byte) trackIndex, key, currentDuration());
        }
        return true;
    }
}
