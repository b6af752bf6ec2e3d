/*
 * A NoteEditorCanvas that edits one channel with a pitch-per-row layout. Rows map to pitches
 * through rowOfPitch and the scroll offset. Committing a selection that the base class doesn't
 * handle adds a note-on at the cursor, logged for undo, plus an unlogged note-off at its end.
 * drawNote draws notes inside the grid as cell-high bars, and notes outside the visible rows as
 * small edge markers.
 */
package com.dradanor;

import javax.microedition.lcdui.Graphics;

public class NoteTrackView extends NoteEditorCanvas {

    public NoteTrackView(MenuController basis, Project score, int channel) {
        super(basis, score, channel);
        viewEnd = 127;
        scrollRow = 60;
        cursorRow = 11;
    }

    public void setChannel(int channel) {
        trackIndex = channel;
    }

    public int getChannel() {
        return trackIndex;
    }

    protected boolean commitSelection() {
        if (!super.commitSelection()) {
            // The note-off goes at tx + duration and is not logged, so only the note-on enters the
            // undo log.
            int duration = currentDuration();
            byte p = (byte)noteAtRow(cursorRow);
            int tx = currentPosition();

            score.addNote(tx, (byte)trackIndex, p, currentVelocity(),
                    duration, true);
            score.addNoteOff(tx + duration, (byte)trackIndex, p, duration);
        }
        return true;
    }

    protected String getStatusText() {
        return "none";
    }

    public String resetTitle() {
        return title;
    }

    protected void drawNote(Graphics g, Event ev, int dt, int dp) {
        int x = toPixelX(ev.time + dt);
        int row = rowOfPitch(ev.pitch + dp);
        // Converts ticks to pixels: duration 48 with cellPixelW 6 and ticksPerCell 24 gives 12. A
        // zero result becomes 2, so very short notes stay visible.
        int width = ev.duration * cellPixelW / Config.ticksPerCell;
        if (width == 0) {
            width = 2;
        }

        // Drawn only when some part can fall in the visible width. The +1 and -1 leave a one-pixel
        // gap between neighbouring cells.
        if ((x + width) >= 0 && x < cellWidth) {
            if (row >= 0 && row < gridRows) {
                g.fillRect(x + 1, row * cellPixelH + 1, width - 1, cellPixelH - 1);
            } else {
                // Notes above or below the visible rows show as a 2-pixel marker just past the edge
                // row, in the band that the notes' clip leaves around the grid.
                row = (row < 0) ? -1 : gridRows;
                g.fillRect(x + 1, row * cellPixelH + 1, 2, cellPixelH - 1);
            }
        }
    }

    /**
     * With scrollRow 60, pitch 71 lands on row 0 and pitch 60 on row 11.
     */
    protected byte rowOfPitch(int pitch) {
        return (byte)(131 - pitch - scrollRow);
    }

    protected int noteAtRow(int pianoRow) {
        // The pitch comes from currentPitchRow, narrowed to a byte; the row argument does not
        // affect it.
        return (byte)currentPitchRow();
    }
}
