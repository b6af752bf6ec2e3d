/*
 * Edits note velocities in a lane: the constructor sets the value range and row offset. addNote
 * writes a note-on/off pair at the cursor for the lane's note at the current velocity, and
 * paintNote draws each event as a bar whose row comes from its velocity.
 */
package com.dradanor;

import javax.microedition.lcdui.Graphics;

/**
 * Velocity lane UI component.
 */
public class VelocityLane extends LaneBase {
  public VelocityLane(MainMenu parentMenu,final Song song,final int uniCFID){
    super(parentMenu,song,uniCFID);
    maxValue=0x7f;
    rowOffset=60;
    rowBaseParam=11;  
  }

  public void setNote(int note){
    this.note=note;
  }

  public int getNote() {
    return note;
  }

  /**
   * Adds a note only when the base addNote returns false: it lasts getDuration() ticks from the
   * cursor, and the note-off goes at start plus duration. The method returns true either way.
   */
  protected boolean addNote() {
    if (!super.addNote()) {
      final int duration = getDuration();
      final int note = this.note;
      final byte velocity = (byte)getRowBase(rowBaseParam);

      int startTick = getCursorTick();

      track.addNoteOn(startTick,(byte)note,velocity,
          getChannel(),duration,true);
      track.addNoteOff(startTick + duration,(byte)note,velocity,duration);
    }
    return true;
  }

  protected String getLabel(){
    return "none";
  }

  public String getTitle(){
    return title;
  }

  protected void paintNote(Graphics g, NoteEvent event,
      final int offsetTicks, final int offsetAmp) {
    int noteX = tickToX(event.tick + offsetTicks);
    int noteY = event.velocity + offsetAmp;
    noteY = toRow(noteY);
    final int duration = event.duration; // in ticks
    // Ticks scale to pixels: with ticksPerBeat 96 and beatWidth 16, a 48-tick note is 8 pixels
    // wide; a width of zero becomes 2.
    int wid = duration * beatWidth / Resolution.ticksPerBeat;
    if (wid == 0) {
      wid = 2;
    }
    if (noteX + wid < 0 || noteX >= laneWidth) {
      return;
    }
    final int border = 1;
    // A row outside 0..rowCount-1 is drawn as a 2-pixel mark just above the top row or at row
    // rowCount.
    if (noteY >= 0 && noteY < rowCount) {
      g.fillRect(noteX + border, noteY * rowHeight + 1, wid - border, rowHeight - 1);
    } else {
      g.fillRect(noteX + border, ( (noteY < 0) ? -1 : rowCount) * rowHeight + 1, 2,
      rowHeight - 1);
    }
  }

  protected byte toRow(int bottomRow){
    // Velocity 71 with offset 0 gives 131-71-60 = 0, the top row; higher velocities give negative
    // rows.
    return (byte) (131 - ( (int) bottomRow) - rowOffset);
  }

  protected int getRowBase(int uniCFID) {
    // The argument is ignored; the base is always the current velocity.
    return (byte)getVelocity();
  }

}
