package com.dradanor;

import javax.microedition.lcdui.Graphics;

/**
 * Piano-roll view: rows are pitches, columns are time cells.
 */
public class NoteTrackView extends NoteEditorCanvas {

    public NoteTrackView(MenuController basis, Project score, int channel) {
        super(basis, score, channel);
        viewEnd = 127;
        scrollX = 60;
        cursorX = 11;
    }

    public void setChannel(int channel) {
        trackIndex = channel;
    }

    public int getChannel() {
        return trackIndex;
    }

    protected boolean commitSelection() {
        if (!super.commitSelection()) {
            int duration = currentAttr();
            int p = (byte)noteAtColumn(cursorX);
            int tx = currentPosition();

            // Adds the note and then a matching zero-velocity event at its end tick.
            score.addNote(tx, (byte)trackIndex, (byte)p, (byte)currentDuration(),
                    duration, true);
            score.addNoteEvent(tx + duration, (byte)trackIndex, (byte)p, duration);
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
        int wx = 0;
        wx += 1;

        int wy;
        int wr, wh;
        // wy is the horizontal start in pixels and wh the width, despite the names.
        wy = toPixelX(ev.time + dt);
        wr = rowOfPitch(ev.pitch + dp);
        wh = ev.duration * cellPixelW / Config.ticksPerCell;
        // Zero-length notes are drawn 2 pixels wide so they stay visible.
        if (wh == 0) {
            wh = 2;
        }

        if ((wy + wh) >= 0 && wy < cellWidth) {
            if (wr >= 0 && wr < gridRows) {
                g.fillRect(wy + wx, wr * cellPixelH + 1, wh - wx, cellPixelH - 1);
            } else {
                // Notes above or below the visible rows show as a 2-pixel marker just past the edge
                // row, in the band that the notes' clip leaves around the grid.
                wr = (wr < 0) ? -1 : gridRows;
                g.fillRect(wy + wx, wr * cellPixelH + 1, 2, cellPixelH - 1);
            }
        }
    }

    /**
     * With scrollX 60, pitch 71 lands on row 0 and pitch 60 on row 11.
     */
    protected byte rowOfPitch(int pitch) {
        return (byte)(131 - pitch - scrollX);
    }

    protected int noteAtColumn(int pianoRow) {
        return (byte)currentPitchRow();
    }
}
