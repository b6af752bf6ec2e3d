/*
 * Edits the notes of one track of a Project on a MIDP Canvas, as a grid whose columns are time
 * cells and whose rows are pitches, with a blinking cursor, a bottom attribute panel and a menu
 * drawn on the same canvas. The constructor computes the layout and starts a repaint loop by
 * handing itself to Display.callSerially; run repaints, sleeps briefly and queues itself again
 * while running is true, and showNotify and hideNotify switch that loop on and off. keyPressed
 * moves the cursor, scrolls, plays, selects or deletes, and sets cursorDirty and needRepaint so
 * that drawScreen redraws the grid or the panel only when needed. While inMenu is set, keys go to
 * MenuHandler, whose items start selections, move or copy edits, stretch inserts and recorder
 * calls through EventEditor and the project. Subclasses supply the mapping between grid rows and
 * pitches through noteAtRow and rowOfPitch.
 */
package com.dradanor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Piano-roll style editor canvas for a single track, with a bottom attribute panel
 * and a pop-up menu for playback and selection editing.
 */
public abstract class NoteEditorCanvas extends Canvas implements Runnable {

	private MIDlet midlet;
	/**
	 * Supplies the MIDlet and the CommandRunner used for playback and event editing.
	 */
	private MenuController host;
	private CommandRunner commands;
	protected Project score;
	private Thread thread;
	private Display display;
	/**
	 * Index of the edited track; drawing and editing only touch events whose track equals it.
	 */
	protected int trackIndex;
	
	protected MenuHandler menu = null;
	/**
	 * When true, keys go to menu.handleKey and paint draws the menu instead of the grid.
	 */
	protected boolean inMenu = false;
	protected boolean inSelection = false;
	/**
	 * Set by the ИЗМЕНИТЬ menu item after the selected notes are removed; while set, drawGrid
	 * previews them shifted by the cursor's offset from the anchor, and KEY_NUM5 applies that
	 * move.
	 */
	protected boolean copyMode = false;
	protected boolean showMessage = false;
	protected ScrollPanel panel;
	private String message = "";
	/**
	 * Cursor tick and pitch row saved when copy mode starts; the move is the current cursor
	 * position minus these.
	 */
	protected int copyAnchorX = 0;
	protected int copyAnchorY = 0;
	
	/**
	 * Keeps the callSerially repaint loop alive; cleared while the menu is shown and by
	 * hideNotify.
	 */
	private boolean running;
	private int tickCount;
	protected byte attrValue;
	/**
	 * Requests a redraw of the attribute panel on the next frame.
	 */
	private boolean needRepaint = true;
	/**
	 * Requests a redraw of the grid on the next frame; drawScreen clears both flags after drawing.
	 */
	private boolean cursorDirty = true;
	/**
	 * Toggled every frame so the cursor marks blink.
	 */
	private boolean blinkPhase = true;
	private boolean pending = false;
	/**
	 * Frames counted since a key was pressed; 0 means no key is held and paint does no
	 * auto-repeat.
	 */
	private int keyHeldCount = 0;
	protected int lastKey = Canvas.KEY_NUM1;
	private final int margin = 6;

	// Cursor and scrolling coordinates
	protected short cursorRow = 0;
	/**
	 * Both are relative to the view.
	 */
	protected static short cursorColumn = 0;
	/**
	 * Cursor cell drawn in the previous frame, so drawScreen can erase its marks before drawing
	 * the new ones.
	 */
	private short prevCursorRow = 0;
	private short prevCursorColumn = 0;	
	/**
	 * First visible column, counted in cells. It is static like cursorColumn, so every
	 * editor instance shares one scroll position.
	 */
	protected static short scrollColumn = 0;
	// horizontal step when scrolling past the grid edge
	private short stepSize = 5;
	/**
	 * Cells in one bar, recomputed from the time signature before each bar scroll.
	 */
	private short barCells = 32;
	/**
	 * Limits for the vertical keys: scrollRow goes up only while it is at least viewStart +
	 * octaveRows, and down only while scrollRow + cursorRow stays below viewEnd.
	 */
	protected short viewStart = 0;
	protected short viewEnd = 15;
	/**
	 * Row offset of the view. It changes only in steps of octaveRows, so it is always a multiple of
	 * 12.
	 */
	protected short scrollRow = 0;
	// rows per octave
	protected short octaveRows = 12;
	private byte menuKey = KEY_POUND;
	protected int maxScroll = 0;
	/**
	 * Pixel size of one grid cell, set in updateLayout.
	 */
	protected short cellPixelW;
	protected short cellPixelH;

	// Offset from the top-left corner of the canvas to the top-left corner of the grid
	protected short gridLeft;
	protected short gridTop;  
	
	protected short canvasWidth;
	protected short canvasHeight;
	/**
	 * Height of the attribute panel; toolbarY is the canvas y where it begins.
	 */
	protected short panelHeight;
	protected short toolbarY;
	/**
	 * Pixel width and height of the whole grid including its closing line, not of a single cell.
	 */
	protected short cellWidth;
	protected short cellHeight;
	/**
	 * Number of visible cell columns and pitch rows; gridRows is always a whole number of octaves.
	 */
	protected short gridCols;
	protected short gridRows;
	protected String title = " Начнем! ";
	/**
	 * Last error or status text; resetTitle copies it into title.
	 */
	protected String lastMessage = " ";
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Scratch values shared by the drawing methods; each draw call overwrites them, so they carry
	 * nothing between calls.
	 */
	private int pixelX, pixelY, markIdx, barIdx, windowStart, windowEnd, cursorTick, staffY;

	// Note under the cursor, and the note being dragged in copy mode
	private Event hoverNote = null;
	private Event dragNote = null;
	private byte curPitch;
	private int column;
	/**
	 * Marks an unset selection bound; it is far enough below zero that toColumn gives a column
	 * left of the grid and no bracket is drawn.
	 */
	public static final int NO_SELECTION = -1000;

	/**
	 * Selection bounds in absolute ticks.
	 */
	private int selectStart = NO_SELECTION;
	private int selectEnd   = NO_SELECTION;

	/**
	 * Images for the attribute panel, loaded once and shared by all instances.
	 */
	protected static Image imgAttr, imgAttractive, imgCursor, imgData, imgDataCursor, imgDot, imgTriplet;

	static {
		// On an IOException the image being loaded and all after it in this block stay null.
		try {
			imgAttr = Image.createImage("/com/dradanor/img/attr.PNG");
			imgAttractive = Image.createImage("/com/dradanor/img/attractive.PNG");
			imgCursor = Image.createImage("/com/dradanor/img/attrcur.PNG");
			imgDataCursor = Image.createImage("/com/dradanor/img/attrdatacur.PNG");
			imgData = Image.createImage("/com/dradanor/img/attrdata.PNG");
			imgDot = Image.createImage("/com/dradanor/img/dot.PNG");
			imgTriplet = Image.createImage("/com/dradanor/img/triplet.PNG");

		} catch (IOException e) {}
	}
	
	/**
     * Creates a new NoteEditorCanvas instance.
     * 
     * @param menuController the menu controller
     * @param score the project to edit
     * @param trackIndex the track to edit
     */
	public NoteEditorCanvas (MenuController menuController, Project score, int trackIndex) {
		// The host must already hold a MIDlet and a song manager, since both are read here.
		this.host = menuController;
		this.score = score;
		this.trackIndex = trackIndex;
		
		this.midlet = host.getMidlet();
		this.commands = host.getSongManager();
		display = Display.getDisplay(midlet);
		// Must run before MenuHandler is built, because MenuHandler's field initializers and
		// constructor read canvasWidth and canvasHeight.
		updateLayout();

		running = true;
		menu = new MenuHandler();
		panel = new ScrollPanel();
		tickCount = 0;
		setMessage("Режим Правки");

		// Starts the repaint loop; run keeps requeuing itself while running is true.
		display.callSerially(this);
	}
	
	/**
	 * Recalculates all size-dependent fields based on current canvas dimensions.
	 */
	protected void updateLayout() {
		// Cells are 4 by 2 pixels, or 4 by 4 on screens taller than 128 pixels.
		cellPixelW = 4;  cellPixelH = 2;
		if (getHeight() > 128) cellPixelH = 4;
		
		gridLeft = 16;   
		gridTop  = 5;

		canvasWidth  = (short) getWidth();
		canvasHeight = (short) getHeight();
		
		panelHeight = 21;
		toolbarY = (short) (canvasHeight - panelHeight);
			
		// Columns that fit right of the keyboard strip with a 5-pixel margin. With width 128 this
		// is (128 - 16 - 5) / 4 = 26.
		gridCols = (short) ((canvasWidth  - gridLeft - 5 ) / cellPixelW);
		// Rows are rounded down to whole octaves. With height 160 and 4-pixel cells, (160 - 21 - 4
		// - 6) / 48 = 2 octaves, so 24 rows.
		gridRows = (short) (((canvasHeight - panelHeight - cellPixelH - 6) / (octaveRows * cellPixelH)) * octaveRows); 

		// With 26 columns of 4 pixels this is 105 pixels, the extra pixel holding the closing
		// line.
		cellWidth = (short) (gridCols * cellPixelW + 1);
		cellHeight = (short) (gridRows * cellPixelH + 1);

		maxScroll = score.getShortResolution() / (cellPixelW * 8);		
	}

	/**
	 * Each branch changes cursor or scroll state and sets cursorDirty and needRepaint when the
	 * grid or panel must be redrawn; the actual drawing happens in the next paint.
	 */
	protected void keyPressed(int keyCode) {
		// The menu takes every key while it is open, and no cursor state changes.
		if (inMenu) {
			menu.handleKey(keyCode);
			return;
		}
		lastKey = keyCode;
		// Starts the hold counter that paint uses for auto-repeat; keyReleased sets it back to 0.
		if (keyHeldCount == 0) {
			keyHeldCount = 1;
		}
		switch (keyCode) {
		// Key code -7 plays the whole song from tick 0; errors are kept in lastMessage.
		case -7:
			try { commands.playSong(score, 1, 0);
			} catch (Exception e) { lastMessage = "!"+e+"\n"; }
			break;
		// Key code -4 scrolls the view right by one bar. With 4 beats per bar and beat power 2,
		// barCells is 4 * (32 >> 2) = 32 cells.
		case -4:
			barCells = (short) (score.getBeatsPerBar() * (32 >> score.getBeatPower()));
			scrollColumn += barCells;
			cursorDirty = true;
			needRepaint = true;
			// Moving the cursor drops the sub-cell offset, so currentPosition lands on the start
			// of the new cell.
			panel.clearGridOffset();
			break;
		case -3:
			barCells = (short) (score.getBeatsPerBar() * (32 >> score.getBeatPower()));
			// Only scrolls back by a whole bar, so scrollColumn never goes negative.
			if (scrollColumn >= barCells) {
				scrollColumn -= barCells;
				cursorDirty = true;
				needRepaint = true;
			}
			panel.clearGridOffset();
			break;
		// Key code -2 moves down one octave, inside the grid when the cursor has room, otherwise
		// by scrolling the view.
		case -2:
			if (cursorRow < gridRows - octaveRows) {
				cursorRow += octaveRows;
			} else if (scrollRow + cursorRow < viewEnd - octaveRows) {
				scrollRow += octaveRows;
				cursorDirty = true;
			}
			cursorDirty = true;
			needRepaint = true;
			panel.clearGridOffset();
			break;
		// Key code -1 moves up one octave, inside the grid first, then by scrolling.
		case -1:
			if (cursorRow >= octaveRows) {
				cursorRow -= octaveRows;
			} else if (scrollRow >= viewStart + octaveRows) {
				scrollRow -= octaveRows;
				cursorDirty = true;
			}
			cursorDirty = true;
			needRepaint = true;
			panel.clearGridOffset();
			break;
		// These two keys change the value of the selected panel tab.
		case KEY_POUND:
			scrollPanelFirst();
			needRepaint = true;
			break;
		case KEY_STAR:
			scrollPanelPrev();
			needRepaint = true;
			break;
		// Cycles plain, dotted and triplet lengths, but only while the length tab is selected.
		case KEY_NUM0:
			panel.cycleStepMode();
			needRepaint = true;
			break;
		// Plays from the tick of the first visible column.
		case KEY_NUM1:
			try { commands.playSong(score, 1, scrollColumn * Config.ticksPerCell);
			} catch (Exception e) { lastMessage = "!"+e+"\n"; }
			break;
		// One row up; at the top of the grid the view scrolls up an octave and the cursor moves to
		// row 11, so the absolute row drops by one. scrollRow 24 with cursorRow 0 becomes
		// scrollRow 12 with cursorRow 11, absolute row 23.
		case KEY_NUM2:
			if (cursorRow > 0) {
				cursorRow--;
			} else if (scrollRow >= octaveRows + viewStart) {
				scrollRow -= octaveRows;
				cursorRow += octaveRows - 1;
				cursorDirty = true;
				needRepaint = true;
			}
			panel.clearGridOffset();
			break;
		case KEY_NUM3:
			// track 9 is played as percussion
			commands.playNote((byte) (trackIndex == 9 ? -10 : score.getSlot(trackIndex)),
				(byte) noteAtRow(cursorRow), (byte) 0);
			break;
		case KEY_NUM4:
			if (cursorColumn > 0) {
				cursorColumn--;
			} else {
				// At the left edge the view scrolls back by up to stepSize cells, and cursorColumn is
				// set so that scrollColumn + cursorColumn drops by exactly one. For example,
				// scrollColumn 3 becomes scrollColumn 0 with cursorColumn 2. At scrollColumn 0 nothing
				// moves.
				if (scrollColumn >= stepSize) {
					scrollColumn -= stepSize;
					cursorColumn += stepSize - 1;
				} else if (scrollColumn > 0) {
					cursorColumn += scrollColumn - 1;
					scrollColumn = 0;
				}
				cursorDirty = true;
				needRepaint = true;
			}
			panel.clearGridOffset();
			break;
		// Selects or toggles the note under the cursor, or applies a pending copy-mode move.
		case KEY_NUM5:
			commitSelection();
			cursorDirty = true;
			needRepaint = true;
			break;
		// At the right edge the view scrolls by stepSize and the absolute column still grows by
		// one: with 26 columns, scrollColumn 0 and cursorColumn 25 become scrollColumn 5 and
		// cursorColumn 21.
		case KEY_NUM6:
			if (cursorColumn < gridCols - 1) {
				cursorColumn++;
			} else {
				scrollColumn += stepSize;
				cursorColumn -= stepSize - 1;
				cursorDirty = true;
				needRepaint = true;
			}
			panel.clearGridOffset();
			break;
		// Moves to the next panel tab.
		case KEY_NUM7:
			scrollPanelNext();
			needRepaint = true;
			break;
		// One row down; at the bottom of the grid the view scrolls down an octave and the cursor
		// goes to the first row of the new last block.
		case KEY_NUM8:
			if (cursorRow < gridRows - 1) {
				cursorRow++;
			} else if (scrollRow + cursorRow < viewEnd) {
				scrollRow += octaveRows;
				cursorRow -= octaveRows - 1;
				cursorDirty = true;
				needRepaint = true;
			}
			panel.clearGridOffset();
			break;
		// Inside a selection this only ends the selection; otherwise it removes the note under the
		// cursor.
		case KEY_NUM9:
			deleteNote();
			cursorDirty = true;
			needRepaint = true;
			break;
		// Any other key opens the menu if it maps to FIRE and otherwise stops playback.
		default:
			switch (getGameAction(keyCode)) {
			case Canvas.FIRE:
				openMenu();
				break;
			default:
				commands.stopPlayback();
				break;
			}
			break;
		}
	}

	/**
	 * Maps a grid row of the current view to a pitch; drawScreen moves the cursor to row 4
	 * whenever the result falls outside 0 to 127.
	 */
	protected abstract int noteAtRow(int row);
	/**
	 * Maps a pitch to a grid row; drawNote clamps rows outside the grid to just above or below it.
	 */
	protected abstract byte rowOfPitch(int pitch);

	/**
	 * Applies the pending copy/move edit or toggles the selection of the note under the cursor.
	 * @return true if an action was taken, false otherwise.
	 */
	protected boolean commitSelection() {

		// On a note with no selection active, a one-tick selection is started at the cursor, and
		// the inSelection branch below then toggles that note in the same call.
		if (!copyMode && ! inSelection && (hoverNote != null)) {
			selectStart = selectEnd = currentPosition();
			startSelection();
		}

		if (copyMode) {
			// Pitch offset in rows from the anchor. The tick offset and the panel's velocity delta
			// also go to moveSelected, and both copy mode and the selection end afterwards.
			int dp = currentPitchRow() - copyAnchorY;
			if (this instanceof PercussionEditor) { dp = -dp; }
			EventEditor.moveSelected(score, (byte) trackIndex,
				currentPosition() - copyAnchorX, dp, panel.getVelocity());
			copyMode = false;
			endSelection();
			return true;
		} else if (inSelection) {
			if (hoverNote != null) {
				// also toggle the matching note-off event
				if (hoverNote.duration > 0) {
					// The matching note-off is the first later event with the same track and pitch
					// and velocity 0; if none is found only the note itself toggles.
					Event next = hoverNote.next;
					while (next != null && ( next.track != hoverNote.track || next.pitch != hoverNote.pitch 
						|| next.velocity != 0 )) {
						next = next.next;
					}
					if (next != null)
						next.selected = (byte) (1 - hoverNote.selected);
				} 
				// The flag flips between 0 and 1 through 1 - value.
				hoverNote.selected = (byte) (1 - hoverNote.selected);
			} else {
				// Pressing on an empty cell during a selection leaves selection mode.
				endSelection();
			}
			// The bounds are cleared after each toggle, so the bracket marks disappear while the
			// flags on the notes remain.
			selectStart = selectEnd = NO_SELECTION;
			return true;
		}
		return false;
	}

	protected void deleteNote() {
		if (inSelection) {
			endSelection();
		} else {
			// On a note, removeNote uses that note's own tick, track, pitch and value. On an empty
			// cell it uses the cursor position and pitch with value 127.
			if (hoverNote != null)
				score.removeNote(hoverNote.time, hoverNote.track, hoverNote.pitch, hoverNote.velocity);
			else
				score.removeNote(currentPosition(), (byte) trackIndex,
					(byte) noteAtRow(cursorRow),
					(byte) 127);
		}
	}

	/**
	 * KEY_NUM7 calls scrollPanelNext, KEY_STAR lowers the selected value and KEY_POUND raises it
	 * through scrollPanelFirst.
	 */
	protected void scrollPanelNext() { panel.nextParam(); }
	protected void scrollPanelPrev() { panel.decreaseParam(); }
	protected void scrollPanelFirst()   { panel.increaseParam(); }
	protected String getStatusText() { 	return "none"; }

	/**
	 * A held navigation or value key triggers a full redraw on release, covering frames that
	 * skipped the grid during auto-repeat.
	 */
	protected void keyReleased(int keyCode) {
		if (keyHeldCount > 0) {
			if (lastKey == Canvas.KEY_NUM4 || lastKey == Canvas.KEY_NUM6
				|| lastKey == Canvas.KEY_NUM2 || lastKey == Canvas.KEY_NUM8
				|| lastKey == -61 || lastKey == -62 || lastKey == KEY_POUND || lastKey == KEY_STAR )
				refreshView();
		}
		keyHeldCount = 0;
	}

	/**
	 * Sets the title text and repaints.
	 */
	public void setTitle(String t) {
		title = t;
		repaint();
	}

	private void openMenu() {
		inMenu = true;
		menu.openCurrentMenu();
	}

	private void closeMenu() {
		inMenu = false;
	}
	
	/**
	 * Called to paint the editor Canvas.
	 */
	protected void paint(Graphics g) {
		// Earlier drawing leaves a translation in place, so it is reset to the canvas origin
		// first.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, canvasWidth, canvasHeight);
				
		if (inMenu) {
			menu.paintMenu(g);  
			// The repaint loop stops while the menu is shown; handleKey restarts it after each
			// menu key.
			running = false;
		} else {
			// auto-repeat for held navigation keys
			if (keyHeldCount > 0) { 
				// The counter runs from 1 to 6 over five frames; from the sixth frame on, each
				// frame sends the held key again through keyPressed.
				if (keyHeldCount < 6) {
					keyHeldCount++;
				} else if (lastKey == Canvas.KEY_NUM4 || lastKey == Canvas.KEY_NUM6
					|| lastKey == Canvas.KEY_NUM2 || lastKey == Canvas.KEY_NUM8
					|| lastKey == -61 || lastKey == -62 || lastKey == KEY_POUND || lastKey == KEY_STAR )
				{
					// The cursor is forced visible during repeat so it does not blink out while
					// moving.
					blinkPhase = true;
					keyPressed(lastKey);
				}
				resetTitle();
			}

			drawScreen(g);
		}
	}
	
	/**
	 * Called by {@link #paint(Graphics)} to draw incremental screen updates.
	 */
	protected void drawScreen(Graphics g) {
		g.setColor(224, 192, 224);
		g.setGrayScale(0);
		g.setFont(font);
		
		// The grid is redrawn only when cursorDirty is set; an out-of-range pitch at the cursor
		// row resets the row first.
		if (cursorDirty) {
			int nc = noteAtRow(cursorRow);
			if (nc < 0 || nc > 127) {
				cursorRow = 4;
			}
			drawGrid(g);
		}

		if (needRepaint) {
			drawPanel(g);
		}

		// Cursor marks are drawn in grid coordinates, around the grid outside its frame.
		g.translate(gridLeft -g.getTranslateX(), gridTop -g.getTranslateY());

		// erase cursor marks at the previous position
		g.setColor(192, 192, 224);
		// Erases the previous marks by drawing them in the grid background color.
		pixelX = prevCursorColumn * cellPixelW;
		pixelY = prevCursorRow * cellPixelH + 1;
		drawCursorMarks(g, pixelX, pixelY);

		// blinking cursor marks at the current position
		if (blinkPhase)
			g.setColor(192, 0, 0);
		else
			g.setColor(192, 192, 224);
		pixelX = cursorColumn * cellPixelW;
		pixelY = cursorRow * cellPixelH + 1;
		drawCursorMarks(g, pixelX, pixelY);

		prevCursorColumn = cursorColumn;
		prevCursorRow = cursorRow;
		blinkPhase = !blinkPhase;

		// The message bar is drawn only on a frame that also redraws the grid, then once only; it
		// covers the panel until the panel is drawn again.
		if (showMessage && cursorDirty) {
			drawMessageBar(g);
			showMessage = false;		
		}

		cursorDirty = false;
		needRepaint = false;
	}


	/**
	 * Clears everything above the panel, draws the keyboard strip, then draws in coordinates
	 * relative to the grid origin.
	 */
	private void drawGrid(Graphics g) {
		g.setColor(192, 192, 224);
		g.fillRect(0, 0, canvasWidth, toolbarY);
		g.setColor(0);
		g.drawRect(0, 0, canvasWidth-1, toolbarY);
		drawKeyboard(g);
		g.translate(gridLeft, gridTop);
		
		// horizontal row lines
		g.setGrayScale(96);
		for (pixelY = 0 ; pixelY < cellHeight ; pixelY += cellPixelH) {
			g.drawLine(0, pixelY, cellWidth-1, pixelY);
		}

		// fill cursor row strip
		g.setColor(192, 160, 160);
		// Highlights the cursor row across the grid.
		pixelY = cursorRow * cellPixelH + 1;
		g.fillRect(0, pixelY, cellWidth-1, cellPixelH-1);

		// thin gray beat lines
		g.setGrayScale(96);
		// Cells per beat. Beat power 2 gives 8; any beat power above 5 would give 0, so it is
		// raised to 1.
		int t = 32 >> score.getBeatPower();
		if (t == 0) t = 1;
		// Pixel of the first beat line after column 0. With t 8 and scrollColumn 3 it is (8 - 3) *
		// 4 = 20, which is column 5, absolute column 8. When scrollColumn is a multiple of t,
		// column 0 gets no line; the frame drawn later covers it.
		int dt = (t - scrollColumn % t)*cellPixelW;
		for (pixelX = dt ; pixelX < cellWidth; pixelX += t*cellPixelW)
			g.drawLine(pixelX, 0, pixelX, cellHeight-1);

		// bar lines
		int bar = t * score.getBeatsPerBar();
		g.setColor(0);
		dt = ( bar - (scrollColumn % bar))*cellPixelW;
		for (pixelX = dt; pixelX < cellWidth; pixelX += bar*cellPixelW)
			g.drawLine(pixelX, 0, pixelX, cellHeight - 1);
		
		// notes in the visible window
		g.setClip(1, -2, cellWidth-2, cellHeight+4);
		g.setColor(0x0);		
		// The walk starts 512 cells before the view, so notes that began that far left are still
		// visited for the hover test; drawNote draws only those whose start falls on the grid.
		windowStart = (scrollColumn - 512)  * Config.ticksPerCell ;
		windowEnd  = (scrollColumn + gridCols ) * Config.ticksPerCell;
		cursorTick = currentPosition();
		// Last tick of the cursor cell; with ticksPerCell 6 and cursorTick 60 it is 65.
		int cursorEnd  = cursorTick + Config.ticksPerCell -1;
		curPitch = (byte) noteAtRow(cursorRow);
		// The hover note is found anew on every grid redraw, and the panel and delete keys rely on
		// it.
		hoverNote = null;

		g.setGrayScale(0);
		activeNote = score.getNoteAt(windowStart, trackIndex);

		while (activeNote != null && activeNote.time  <= windowEnd )  {
			// Velocity-0 events are skipped; only notes with a velocity are drawn.
			if (activeNote.track == trackIndex && activeNote.velocity != 0) {
				// A note is under the cursor if it starts by the end of the cursor cell and ends
				// after the cursor tick, a zero duration counting as one tick. A note at tick 60
				// of length 12 is under cursorTick 66, since 60 <= 71 and 66 < 72.
				if (activeNote.time <= cursorEnd
					&& activeNote.pitch == curPitch 
					&& cursorTick < (activeNote.time + (activeNote.duration == 0 ? 1 : activeNote.duration)) ) {
					// note under the cursor
					hoverNote = activeNote;
					// Outside a selection the hover note is bright red; inside one it is dark red
					// when unselected and bright red when selected.
					if (!inSelection) {
						 g.setColor(192, 0, 0);
					} else if (hoverNote.selected == 0) {
						g.setColor(128, 0, 0);

					} else { g.setColor(192, 0, 0); }
					drawNote(g, activeNote, 0, 0);
					g.setColor(0);
				} else if (activeNote.selected == 1) {
					g.setColor(192, 0, 0);
					drawNote(g, activeNote, 0, 0);
					g.setColor(0);
				} else {
					drawNote(g, activeNote, 0, 0);
				}
			}
			activeNote = activeNote.next;
		}
		
		// Draw the dragged copy at its pending offset
		if (copyMode) {
			int tt = currentPosition() - copyAnchorX;
			int tp = currentPitchRow() - copyAnchorY;
			// The pitch sign is flipped for PercussionEditor exactly as in commitSelection, so the
			// preview matches what moveSelected is given.
			if (this instanceof PercussionEditor) { tp = -tp; }
			// Previews every note of this track in the recorder's removed notes, shifted by tt
			// ticks and tp rows.
			activeNote = score.getRecorder().getRemovedNotes().first();
			while (activeNote != null) {
				if (activeNote.track == trackIndex && activeNote.velocity != 0) {
					g.setColor(128, 0, 0);
					drawNote(g, activeNote, tt, tp);
					g.setColor(0);
				}
				activeNote = activeNote.next;
			}
		}

		// Widens the clip to the whole area above the panel so marks outside the grid frame can be
		// drawn.
		g.setClip(-gridLeft, -gridTop, canvasWidth, toolbarY);

		// Cursor column line
		g.setColor(192, 160, 160);
		pixelX = cursorColumn * cellPixelW;
		g.drawLine(pixelX, 0, pixelX, cellHeight - 1);
		
		g.setGrayScale(0);
		g.drawRect(0, 0, cellWidth-1, cellHeight-1);
		drawSelectionMarks(g);
		
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * The start bracket opens to the right and is drawn for columns 0 to gridCols - 1; the end
	 * bracket opens to the left and needs a column from 1 to gridCols - 1.
	 */
	private void drawSelectionMarks(Graphics g) { 
		// selection start and end brackets
		g.setColor(64, 32, 224);
		column = toColumn(selectStart);
		pixelX = column * cellPixelW;
		if ( ! (column < 0 || column >= gridCols)) {
			g.drawLine(pixelX, -1, pixelX, cellHeight);
			g.drawLine(pixelX, -1, pixelX + cellPixelW , -1);
			g.drawLine(pixelX, cellHeight, pixelX + cellPixelW, cellHeight);
		}

		column = toColumn(selectEnd);
		pixelX = column * cellPixelW;
		if ( ! (column <= 0 || column >= gridCols)) {
			g.drawLine(pixelX, -1, pixelX, cellHeight);
			g.drawLine(pixelX, -1, pixelX - cellPixelW, -1);
			g.drawLine(pixelX, cellHeight, pixelX - cellPixelW, cellHeight);
		}
	}
		
	/**
	 * Draws three-line wedges above and below the cursor column and left and right of the cursor
	 * row; the left wedge sits on the keyboard strip at x -13.
	 */
	private void drawCursorMarks(Graphics g, int x, int y) {
		pixelY = -2;
		for (barIdx=0; barIdx<3; barIdx++) // Top marks
			g.drawLine(x-barIdx, pixelY-barIdx, x+barIdx, pixelY-barIdx);
		pixelY = cellHeight+1;
		for (barIdx=0; barIdx<3; barIdx++)  // Bottom marks
			g.drawLine(x-barIdx, pixelY+barIdx, x+barIdx, pixelY+barIdx);
		pixelX = -13;   // left marks
		for (markIdx=0; markIdx<3; markIdx++)
			g.drawLine(pixelX-markIdx, y-markIdx, pixelX-markIdx, y+markIdx);
		pixelX = cellWidth;
		for (markIdx=0; markIdx<3; markIdx++)   // right marks
			g.drawLine(pixelX+markIdx, y-markIdx, pixelX+markIdx, y+markIdx);									
	}

	// Draws a note shifted by the given tick and pitch offsets; rows outside the grid are clamped.
	protected void drawNote(Graphics g, Event note, int dt, int dr) {
		// Only the start of a note is marked, as a block two pixels wide, whatever its length.
		pixelX = toPixelX(note.time + dt);
		pixelY = rowOfPitch(note.pitch + dr) ;
		if (pixelX >= 0 && pixelX < cellWidth) {
			if (pixelY < 0) pixelY = -1;
			else

			if (pixelY >= gridRows)  {
				pixelY = (gridRows);
			}
			g.fillRect (pixelX+1, pixelY*cellPixelH + 1, 2, cellPixelH-1);
		}
	}

	// Draws the keyboard strip left of the grid, one octave (12 rows) per step
	protected void drawKeyboard(Graphics g) {
		// Vertical lines bounding the keyboard strip.
		g.drawLine(margin-2, gridTop, margin-2, gridTop + cellHeight-1);
		g.drawLine(gridLeft-2, gridTop, gridLeft-2, gridTop + cellHeight-1);
		
		int x2 = cellPixelH + 1;
		// For each 12-row block, bars are filled at rows 1, 3, 5, 8 and 10 and lines are drawn
		// between rows; the line after the loop closes the last block.
		for (staffY = gridTop; staffY < gridTop + cellHeight - 1;
				staffY += cellPixelH * 12) {
			g.drawLine(margin-3, staffY, gridLeft - 2, staffY);
			int y = staffY+1-cellPixelH/2;
			g.fillRect(margin-2, y + cellPixelH, gridLeft - 10, x2);
			g.fillRect(margin-2, y + cellPixelH*3, gridLeft - 10, x2);
			g.fillRect(margin-2, y + cellPixelH*5, gridLeft - 10, x2);
			g.fillRect(margin-2, y + cellPixelH*8, gridLeft - 10, x2);
			g.fillRect(margin-2, y + cellPixelH*10, gridLeft - 10, x2);
			
			y = staffY + cellPixelH + 1;
			g.drawLine(margin-2, y, gridLeft - 2, y);
			y = staffY + cellPixelH*3 + 1;
			g.drawLine(margin-2, y, gridLeft - 2, y);
			y = staffY + cellPixelH*5 + 1;
			g.drawLine(margin-2, y, gridLeft - 2, y);   
			y = staffY + cellPixelH*7;
			g.drawLine(margin-2, y, gridLeft - 2, y);
			y = staffY + cellPixelH*8 + 1;
			g.drawLine(margin-2, y, gridLeft - 2, y);
			y = staffY + cellPixelH*10 + 1;
			g.drawLine(margin-2, y, gridLeft - 2, y);
		}
		g.drawLine(margin-3, staffY, gridLeft - 2, staffY);
	}

	private void drawPanel(Graphics g) { panel.drawScrollPanel(g); }
	
	/**
	 * The bar covers the attribute panel at full canvas width, so barX is always 0.
	 */
	private void drawMessageBar(Graphics g) {
		Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		short barWidth  = canvasWidth;
		short barHeight = panelHeight;
		int barX = (canvasWidth - barWidth) / 2;
		short barY = toolbarY;
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(160,160,224);
		g.setClip(barX, barY, barWidth, barHeight);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(0);
		g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
		int ty = 0;
		// A newline at index 0 does not count, and the message is drawn as one line.
		if (message.indexOf('\n') > 0) {
			// Two lines, collapsed to one if the bar is too low
			ty = barY + (barHeight - 2*barFont.getBaselinePosition())/2;
			if (barHeight < 2*barFont.getHeight()) {
				// The replacement is stored back, so the message stays on one line afterward.
				message = message.replace('\n', ' ');
				ty = barY + (barHeight - barFont.getBaselinePosition())/2;
			}
		} else {
			ty = barY + (barHeight - barFont.getBaselinePosition())/2;
		}
		g.drawString(message, barX + barWidth/2, ty, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Forces a full screen refresh on the next paint cycle.
	 */
	public void refreshView() {
		// Also copies lastMessage into the title.
		resetTitle();
		cursorDirty = true;
		needRepaint = true;		
	}

	/**
	 * Asks for a panel redraw only; the grid is left as it is.
	 */
	public void requestRedraw() { needRepaint = true; }

	/**
	 * Each call is one frame: repaint, a pause, then the next call is queued through callSerially,
	 * which runs after the pending paint.
	 */
	public void run() {
		try {
			if (running) {
				repaint();
				tickCount++;
				// Every 200 frames the title shows free memory and a garbage collection is
				// requested.
				if (tickCount % 200 == 0) {
					// Free memory maintenance
					title = "<gc:"+Runtime.getRuntime().freeMemory()+">  ";
					System.gc();
				}
				Thread.sleep(10);
				display.callSerially(this);
			}
		} catch (Exception ie) {
			lastMessage = ""+ie+"\n";
		}
	}

	
	protected int currentPosition() { 
		// Gives the absolute tick of the cursor: whole cells times ticksPerCell, plus the sub-cell
		// offset from the grid tab. With ticksPerCell 6, scrollColumn 10, cursorColumn 3 and offset 2
		// this is 80.
		return (scrollColumn + cursorColumn) * Config.ticksPerCell + panel.gridOffset();
	}

	/**
	 * Converts an absolute tick to a column relative to the view; integer division truncates
	 * toward zero.
	 */
	protected int toColumn(int value) {
		return value / Config.ticksPerCell - scrollColumn;
	}

	/**
	 * Converts an absolute tick to a pixel x relative to the grid. With ticksPerCell 6, tick 80
	 * and scrollColumn 10 this is 320 / 6 - 40 = 13.
	 */
	protected int toPixelX(int tick) {
		return (tick * cellPixelW / Config.ticksPerCell - scrollColumn * cellPixelW);
	}

	/**
	 * The absolute row 0 is pitch row 131, and each row down is one lower. scrollRow only moves in
	 * steps of 12, so every 12-row block of the grid starts on a row that is 11 mod 12.
	 */
	protected int currentPitchRow() { return 131 - (scrollRow + cursorRow); }
	protected byte currentVelocity() { return panel.getVelocity(); }
	protected int currentDuration() { return panel.stepSizeValue(); }

	/**
	 * Also returns the new title.
	 */
	public String resetTitle() { title = lastMessage; return title; }

	/**
	 * Resets the screen and restarts the repaint loop. Overrides {@link Canvas#showNotify()}.
	 */
	protected void showNotify() {
		refreshView();
		// The loop must be queued again, since hideNotify or the menu stopped it.
		running = true;
		display.callSerially(this);
	}
	
	/**
	 * Stops the repaint loop.
	 */
	protected void hideNotify() {
		running = false;
		// Forces the hover note to be found again after the canvas returns.
		hoverNote = null;
	}
	
	/**
	 * Loads a selection only when both bounds are set and start is not after end; flags from an
	 * earlier selection are cleared first.
	 */
	protected void startSelection() {
		if (selectStart != NO_SELECTION && selectEnd != NO_SELECTION && selectStart <= selectEnd) {
			if (inSelection) {
				EventEditor.clearSelection(score, (byte) trackIndex);
			}
			inSelection = true;
			commands.getEventEditor().load (score, (byte) trackIndex, selectStart, selectEnd, true);
			setMessage("Режим Выделения");
		}
		activeNote = score.getNoteAt(selectEnd, trackIndex);
	}
	
	/**
	 * Clears the flags on the track's events as well as the bounds.
	 */
	protected void endSelection() {
		EventEditor.clearSelection(score, (byte) trackIndex);
		inSelection = false;
		selectStart = selectEnd = NO_SELECTION;
		setMessage("Режим Правки");
	}

	/**
	 * The message appears on the next frame that redraws the grid.
	 */
	private void setMessage(String msg) {
		showMessage = true;
		message = msg;		
	}

	/**
	 * {@link ScrollPanel} - bottom attribute panel showing and editing note parameters.
	 */
	private class ScrollPanel{
		/**
		 * Index of the highlighted tab, one of the mode constants below.
		 */
		protected int selectedTab = -1;  // -1 = no tab selected
		public final int modeOff = -1;
		public final int modeGrid = 0;   // position within the cell
		public final int modeNote = 1;	 // note length
		public final int modeInfo = 2;   // pitch / instrument
		public final int modeDelta = 3;  // velocity
				
		public int tabWidth = 25;
		public int tabHeight = 9;

		/**
		 * Points at baseValues normally and at altValues in copy mode; the code tells them apart
		 * by reference with ==.
		 */
		private int[] currentValues;
		private int[] baseValues;
		private int[] altValues;  // values used in copy mode

		private int paramCount = 4;
		/**
		 * Index into stepSizes, the note length in cells before any dot or triplet change.
		 */
		private int stepIndex;
		private byte [] stepSizes = {1, 2, 4, 8, 16, 32};  
		protected int stepMode;  // 0 = plain, 1 = dotted, 2 = triplet
		
		public ScrollPanel() {

			// The percussion editor starts on the info tab, which shows the instrument name;
			// others start with no tab.
			if ( NoteEditorCanvas.this instanceof PercussionEditor)
				selectedTab = modeInfo;
			else
				selectedTab = modeOff;
			
			baseValues = new int[paramCount];
			altValues = new int[paramCount];
			currentValues = baseValues;

			currentValues [modeGrid] = 0 ;
			// The length default is replaced right away by updateStepSize; velocity starts at 90.
			currentValues [modeNote] = 10;
			currentValues [modeInfo] = 0 ;
			currentValues [modeDelta] = 90;
			resetValues();
			// Index 3 is 8 cells.
			stepIndex = 3;
			stepMode = 0;
			updateStepSize();
		}
		
		/**
		 * Zeroes the copy-mode values, so the offset and velocity delta of a new move start at 0.
		 */
		public void resetValues() {
			altValues[0] = 0;
			altValues[1] = 0;
			altValues[2] = 0;
			altValues[3] = 0;
		}
		
		public void useBaseValues() { currentValues = baseValues; }
		public void useAltValues()  { currentValues = altValues;  }
		
		/**
		 * Cycles -1, 0, 1, 2, 3 and back to -1. In copy mode the length and info tabs are skipped
		 * by recursion, so from tab 0 the next is 3; the recursion ends because tabs -1, 0 and 3
		 * are allowed.
		 */
		public void nextParam() {
			selectedTab ++ ;
			if (selectedTab >= paramCount)
				selectedTab = -1;
			if (currentValues == altValues && ! hasParamEdit()) {
					nextParam();
			}
		}
		
		// In copy mode the length and pitch tabs cannot be selected
		public boolean hasParamEdit() {
			return !(currentValues == altValues && (selectedTab == modeNote || selectedTab == modeInfo));
		}
		
		public void clearGridOffset() {
			currentValues[modeGrid] = 0;
		}
		
		/**
		 * Does nothing while both a hover note and a drag note exist. The offset stops at
		 * ticksPerCell - 1 and velocity at 127; the info tab has no value to change.
		 */
		public void increaseParam() {
			if (hoverNote != null &&  dragNote != null) return;
			switch (selectedTab) {
			case modeGrid:
				if (currentValues[modeGrid] < Config.ticksPerCell - 1)
					currentValues[modeGrid] ++;
				break;
			case modeNote: 
				if (stepIndex < stepSizes.length-1)
					stepIndex += 1;
				updateStepSize();
				break;
			case modeDelta: 
				if (currentValues[modeDelta] < 127)
					currentValues[modeDelta]++;
				break;
			}
		}   

		/**
		 * Velocity stops at 1 in normal mode, while the copy-mode delta may go down to -127.
		 */
		public void decreaseParam() {
			if (hoverNote != null &&  dragNote != null) return;
			switch (selectedTab) {
			case modeGrid: 
				if (currentValues[selectedTab] > 0)
					currentValues[selectedTab] --;
				break;
			case modeNote: 
				if (stepIndex > 0)
					stepIndex -= 1;
				updateStepSize();
				break;
			case modeDelta: 
				if (currentValues == baseValues) {
					if (currentValues[selectedTab] > 1) currentValues[selectedTab] --;
				// in copy mode the delta may go down to -127
				} else if  (currentValues == altValues) {
					if (currentValues[selectedTab] > -127) currentValues[selectedTab] --;
				}
				break;
			}
		}
		
		public int gridOffset() { return currentValues[modeGrid]; }
		/**
		 * The delta ranges from -127 to 127, so the byte cast keeps its sign and value.
		 */
		public byte getVelocity() { return (byte) currentValues[modeDelta]; }
		
		/**
		 * Length in ticks is ticksPerCell times the cell count, times 3/2 when dotted or 2/3 as a
		 * triplet. With ticksPerCell 6 and 8 cells this is 48, 72 dotted or 32 triplet.
		 */
		private void updateStepSize() {
			int stepSize = Config.ticksPerCell * stepSizes[stepIndex];
			switch (stepMode) {
			case 1:
				stepSize = stepSize*3/2; break; 
			case 2:
				stepSize = stepSize*2/3; break;
			}
			currentValues[modeNote] = stepSize;
		}

		public int stepSizeValue() {
			return currentValues[modeNote];
		}
		
		public void cycleStepMode() {
			if (selectedTab == modeNote) {
				stepMode = (stepMode+1) % 3;
				updateStepSize();
			}
		}
		
		/**
		 * Draws the attribute panel at the bottom of the screen.
		 */
		public void drawScrollPanel(Graphics g) {
			// Draws in coordinates relative to the top of the panel.
			g.translate(-g.getTranslateX(), toolbarY -g.getTranslateY());
			g.setClip(0, 0, canvasWidth, panelHeight);
			// The first panel draw in copy mode creates a placeholder dragNote and switches to the
			// zeroed alt values; leaving copy mode drops it and returns to the base values.
			if ( ! copyMode ) {
				dragNote = null;
				useBaseValues();
				if ( ! hasParamEdit())
					nextParam();
			} else if ( dragNote == null) {
				dragNote = new Event(0, (byte) 0, (byte) 0, (byte) 0, 0); 
				useAltValues();
				resetValues();
			}

			// Help mode uses orange colors and shows the hover note or copy-mode values instead of
			// the values of a new note.
			boolean help = copyMode || hoverNote != null;			
			
			// Draw tab strip
			g.drawImage(imgAttr, 0, panelHeight, Graphics.BOTTOM | Graphics.LEFT);

			// Clear panel background
			if (canvasWidth > imgAttr.getWidth()) {
				if (help)
					g.setColor(224,160, 128); 
				else
					g.setColor(160,160,224);
				g.fillRect(imgAttr.getWidth(), 0, canvasWidth, panelHeight - tabHeight);
				g.setColor(255,255,255); 
				g.fillRect(imgAttr.getWidth(), panelHeight - tabHeight, canvasWidth, panelHeight);
				g.setColor(0,0,0); 
				g.drawLine(imgAttr.getWidth(), panelHeight - tabHeight, canvasWidth, panelHeight - tabHeight);
				g.drawRect(imgAttr.getWidth() - 1, 0, canvasWidth - imgAttr.getWidth(), panelHeight - 1);
			}
			// Highlight the selected tab
			if (selectedTab != modeOff) {
				
				g.setClip(selectedTab * tabWidth, panelHeight - tabHeight, tabWidth + 1, tabHeight);
				if (help)
					g.drawImage(imgCursor, 0, panelHeight, Graphics.BOTTOM | Graphics.LEFT);
				else
					g.drawImage(imgAttractive, 0, panelHeight, Graphics.BOTTOM | Graphics.LEFT);

				g.setClip(0, 0, canvasWidth, panelHeight - tabHeight);
				
				if (help)
					g.setColor(224,160, 128);
				else
					g.setColor(160,160,224);
				g.fillRect(0, 0, canvasWidth, panelHeight - tabHeight);
				g.setColor(0);
				g.drawRect(0, 0, canvasWidth-1, panelHeight - tabHeight);
			} else {
				g.setClip(0, 0, canvasWidth, panelHeight - tabHeight);
				if (help)
					g.drawImage(imgDataCursor, 0, 0, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(imgData, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, canvasWidth, panelHeight - tabHeight);

			// Draw the values of the current note
			int yq = 10;
			int nudge = 1;
			int xq0 = 0;
			int xq1 = 0;
			int xq2 = 0;
			int xq3 = 0;
			// Style argument passed to NoteGlyphs: 1 in help mode, 0 otherwise.
			int param = help ? 1 : 0;
			
			// Picks the note whose values are shown: in copy mode a made-up event holding the
			// offset and delta, in help mode the hover note, otherwise the note that the cursor
			// and panel values describe.
			if (copyMode) {
				activeNote = new Event(gridOffset(), (byte) trackIndex, (byte) 0, getVelocity(), 0);
			} else if (help) {
				activeNote = hoverNote;
			} else {
				activeNote = new Event(currentPosition(), (byte) trackIndex, (byte) noteAtRow(cursorRow), getVelocity(), stepSizeValue());
			}
			
			int beatsPerMeasure = score.getBeatsPerBar();
			int beatValue       = 1 << score.getBeatPower();
			// Ticks in one bar. With short resolution 24 in 4/4 this is 24 * 4 * 4 / 4 = 96, and
			// shortTicks, the ticks in one beat, is 24.
			int beatTicks  = (score.getShortResolution() * 4) * beatsPerMeasure / beatValue;
			int shortTicks = score.getShortResolution() << 2 >> (score.getBeatPower());

			switch (selectedTab) {
			// With no tab selected, position and length are shown scaled by 100 and 1000 per bar,
			// followed by pitch and velocity.
			case modeOff: 
				xq0 = 25;
				xq1 = 50;
				xq2 = 75;
				xq3 = 100;

				NoteGlyphs.drawNumber(g, activeNote.time*100 /beatTicks,  2, xq0-nudge, yq, param);
				NoteGlyphs.drawNumber(g, activeNote.duration*1000 /beatTicks, 3, xq1-nudge, yq, param);
				// The note track view shows pitch as a note name with an octave; other editors
				// show the raw pitch number.
				if (NoteEditorCanvas.this instanceof NoteTrackView) {
					NoteGlyphs.drawNote(g, activeNote.pitch % 12, xq2-nudge, yq, param);   // pitch
					NoteGlyphs.drawNumber(g,  activeNote.pitch / 12, 0, xq2 - nudge - 12, yq, param);   // octave
				} else {
					NoteGlyphs.drawNumber(g, activeNote.pitch , 0, xq2 - nudge - 12, yq, param);   // pitch	
				}
				NoteGlyphs.drawNumber(g, activeNote.velocity,0, xq3-nudge, yq, param);  // velocity			
				break;
								
			case modeGrid:   // bar : beat : tick / ticks per beat
				xq0 = 25; xq1 = 38; xq2 = 55; xq3 = 70;
				// With 96 ticks per bar, 4 beats and time 130 this shows bar 1, beat 130 * 4 / 96
				// % 4 = 1 and tick 130 % 24 = 10 of 24.
				NoteGlyphs.drawNumber(g, (activeNote.time / (beatTicks)),  0, xq0, yq, param);
				// Two single pixels form a colon between the numbers.
				g.drawLine(xq0+1, yq-4, xq0+1, yq-4);
				g.drawLine(xq0+1, yq-2, xq0+1, yq-2);
				NoteGlyphs.drawNumber(g, (activeNote.time * beatsPerMeasure / (beatTicks) % beatsPerMeasure ), 0,xq1, yq, param);
				g.drawLine(xq1+1, yq-4, xq1+1, yq-4);
				g.drawLine(xq1+1, yq-2, xq1+1, yq-2);
				NoteGlyphs.drawNumber(g, (activeNote.time % (shortTicks)),  0,xq2, yq, param);			
				NoteGlyphs.drawNumber(g, (shortTicks), 0, xq3, yq, param);
 				break;
				
			case modeNote: // Duration
				xq0 = 41; xq1 = 58; xq2 = 75; xq3 = 90;
				int xq4 = 15;
				if (!help) {
					// fraction 1/n with dot or triplet mark
					NoteGlyphs.drawNumber(g, 1, 0, xq4, yq, param);
					g.drawLine(xq4+1, yq, xq4+3, yq-5);
					// The denominator reads stepSizes from the other end, so stepIndex 3 shows 1/4
					// and a longer step shows a smaller denominator.
					NoteGlyphs.drawNumber(g, stepSizes[stepSizes.length-1-stepIndex], 0, xq4+13, yq, param);
					switch (stepMode) {
					case 1:
						g.drawImage(imgDot, xq0, yq+1, Graphics.BOTTOM | Graphics.RIGHT); break;
					case 2: 
						g.drawImage(imgTriplet, xq0, yq+1, Graphics.BOTTOM | Graphics.RIGHT); break;
					}
				}
				NoteGlyphs.drawNumber(g, activeNote.duration*(beatsPerMeasure) / (beatTicks),  0, xq1, yq, param);
				g.drawLine(xq1+1, yq-4, xq1+1, yq-4);
				g.drawLine(xq1+1, yq-2, xq1+1, yq-2);
				NoteGlyphs.drawNumber(g, activeNote.duration%(shortTicks),  0, xq2, yq, param);
				NoteGlyphs.drawNumber(g, (shortTicks), 0, xq3, yq, param);		
				break;				
				
			case modeInfo: // pitch or percussion instrument name
				if (NoteEditorCanvas.this instanceof NoteTrackView) {
					xq0 = 50; xq1 = 75;
					NoteGlyphs.drawNote(g, activeNote.pitch % 12, xq0 - nudge, yq, param);
					NoteGlyphs.drawNumber(g,  activeNote.pitch / 12, 0, xq0-nudge-12, yq, param);
					NoteGlyphs.drawNumber(g, activeNote.pitch, 0, xq1-nudge-12, yq, param);
				} else if (NoteEditorCanvas.this instanceof PercussionEditor) {
					xq0 = 2;
					g.setFont(font);
					
					// The percussion name comes from the cursor row's pitch, not from the shown
					// note, offset by 35 into Config.labels.
					g.drawString(Config.labels[noteAtRow(cursorRow)-35], xq0, yq+3, Graphics.BOTTOM | Graphics.LEFT);
				}; break;
			case modeDelta: // velocity
				xq0 = 55;
				if (copyMode) {
					// The label ends just left of the number.
					g.drawString("Delta:", xq0-18, yq+3, Graphics.BOTTOM | Graphics.RIGHT);
				} 
				NoteGlyphs.drawNumber(g, activeNote.velocity,  0, xq0-nudge, yq, param);
				break;
			}
			// Clears the panel flag here as well as in drawScreen.
			needRepaint = false;
		}
		
	}
	
	/**
	 * Builds the menu tree once; items without their own invoke carry a key code, so choosing one
	 * runs the same switch in handleMenuKey as pressing that key.
	 */
	private class MenuHandler implements CommandListener {
		private String menuTitle;
		
		private MenuPage currentMenu;
		private MenuPage rootMenu;
		// pixel height of a menu row
		private int rowHeight = 14;
		private int rowCount = 4;
		private int menuX = 10;
		private int menuY = 10;
		private int menuWidth = 80;
		private int markStartPos = NO_SELECTION; 
		private int markEndPos = NO_SELECTION;
		private short padX = 8;
		private short padY = 4;
		/**
		 * Read from canvasWidth and canvasHeight at construction, so the layout must be computed
		 * first.
		 */
		private short menuW = (short) (canvasWidth - 2*padX);
		private short menuH = (short) (canvasHeight - 2*padY);
		
		public MenuHandler() {
			// Taller screens get five rows of 18 pixels instead of four of 14.
			if (canvasHeight > 128) {
				rowCount = 5;
				rowHeight = 18;
			}
			if (canvasWidth > 120) 
				menuWidth  = 100;
			
			// Centered horizontally and placed a quarter of the free height down.
			menuX = (canvasWidth -menuWidth)/2;	
			menuY = (canvasHeight -rowCount*rowHeight)/4;

			rootMenu = new MenuPage("МЕНЮ", null, menuX, menuY, menuWidth, rowCount, rowHeight);

			// Playback menu
			MenuPage playMenu = new MenuPage("ПЛЭЙ", rootMenu, menuX, menuY, menuWidth, rowCount, rowHeight);
			playMenu.addItem(new MenuItem("ВСЁ", 0) {
				public boolean invoke() {
					try { commands.playSong(score, 1, 0);
					} catch (Exception e) { lastMessage = "!"+e+"\n"; }
					return true;
				}
			});
			playMenu.addItem(new MenuItem("ЭКРАН", 0) {
				public boolean invoke() {
					// Plays with mode 3 from the tick of the first visible column.
					try { commands.playSong(score, 3, scrollColumn * Config.ticksPerCell);
					} catch (Exception e) { lastMessage = "!"+e+"\n"; }
					return true;
				}
			});
			playMenu.addItem(new MenuItem("СТОП", 0) {
				public boolean invoke() { 
					commands.stopPlayback();
					return true;
				}
			});
			
			rootMenu.addItem(playMenu);

			// Editing menu
			MenuPage editMenu = new MenuPage("ПРАВКА", rootMenu, menuX, menuY, menuWidth, rowCount, rowHeight); 
			MenuPage selectMenu = new MenuPage("ВЫДЕЛИТЬ", editMenu, menuX, menuY, menuWidth, rowCount, rowHeight);
			selectMenu.addItem(new MenuItem("НАЧАЛО", KEY_NUM1));
			selectMenu.addItem(new MenuItem("КОНЕЦ", KEY_NUM2));
			selectMenu.addItem(new MenuItem("СНЯТЬ", 0){
				public boolean invoke() {
					endSelection();
					return true;
				}
			});
			editMenu.addItem(selectMenu);
			// Removes the selected notes from the track and enters copy mode anchored at the
			// cursor; drawGrid previews the removed notes from the recorder until KEY_NUM5 applies
			// the move.
			editMenu.addItem(new MenuItem("ИЗМЕНИТЬ", 0) {
				public boolean invoke() {
					copyMode = true;
					EventEditor.removeSelected(score, (byte) trackIndex);					
					copyAnchorX = currentPosition(); 
					copyAnchorY = currentPitchRow();
					setMessage("Режим правки");
					return true;
				}
			});
			editMenu.addItem(new MenuItem("КОПИРОВАТЬ", KEY_NUM3));
			MenuPage insertMenu = new MenuPage("ВСТАВИТЬ", editMenu, menuX, menuY, menuWidth, rowCount, rowHeight);
			insertMenu.addItem(new MenuItem("РАЗДВИНУТЬ", KEY_NUM4));
			insertMenu.addItem(new MenuItem("ЗАМЕНИТЬ", KEY_NUM5));
			insertMenu.addItem(new MenuItem("НАЛОЖИТЬ", KEY_NUM6));
			editMenu.addItem(insertMenu);
			editMenu.addItem(new MenuItem("УДАЛИТЬ ОТМЕЧЕННОЕ", KEY_NUM8));
			editMenu.addItem(new MenuItem("Delete", KEY_NUM7));	
			rootMenu.addItem(editMenu);

			MenuPage undoMenu = new MenuPage("ОТКАТ", rootMenu, menuX, menuY, menuWidth, rowCount, rowHeight);
			undoMenu.addItem(new MenuItem("НАЗАД", KEY_STAR));
			undoMenu.addItem(new MenuItem("ВПЕРЕД", KEY_POUND));
			rootMenu.addItem(undoMenu);
			
			// Return to the main form
			MenuItem backItem = new MenuItem("НАЗАД", 0) {
				// Returning true closes the menu after the form is refreshed.
				public boolean invoke() { 
					SongEditorForm.instance.refreshSeek();
					return true; 
				}
			};
			rootMenu.addItem(backItem);
			
			MenuItem keysItem = new MenuItem("КЛАВИШИ", 0) {
				public boolean invoke() {
					Form f = new Form("Функции клавиш");
					f.addCommand(SongEditorForm.okCommand);
					// The OK command reaches commandAction, which shows this canvas again.
					f.setCommandListener(MenuHandler.this);
					f.append(" <Левый софт>,<Центр джоя> - Меню\n <1> - Играть от курсора\n <Правый софт> - Стоп <3> - Играть ноту под курсором\n <4>,<6>,<2>,<8> - Навигация\n <Джой вверх>,<вниз> - На октаву выше, ниже\n <Джой влево>,<вправо> - На экран назад, вперёд\n <5> - Вставить ноту\n <9> - Удалить ноту\n <7> - Выбрать атри\n <*>,<#>,<0> - Изменить текущий параметр\n Выбирать параметры нот\nдо того как их вставлять!!!");
					display.setCurrent(f); return true; }
				};
			rootMenu.addItem(keysItem);

			currentMenu = rootMenu;
		}
		
		public void commandAction(Command c, Displayable d) {
			// Just go back to the editor screen
			display.setCurrent(NoteEditorCanvas.this);
		}
			
		public void openCurrentMenu() {
			// The menu always opens at the root with its cursor on the first item.
			currentMenu = rootMenu;
			currentMenu.resetCursor();
		}

		protected void paintMenu(Graphics g) {
			currentMenu.paintPage(g);
		}

		public void noOp() { }

		/**
		 * Handles a key or menu item code.
		 * @return true if the menu should be closed
		 */
		private boolean handleMenuKey(int key) {
			switch (key) {
			// Key code -6 goes up one page; at the root the switch falls through to return true,
			// closing the menu.
			case -6:
				if (currentMenu.getParentPage() != null) {
					currentMenu = currentMenu.getParentPage();
					return false;
				}
				break;
			case Canvas.KEY_POUND: score.getRecorder().applyIfPending(); break;
			case Canvas.KEY_STAR : score.getRecorder().applyIfDirty() ; break;
			// These keys close the menu without doing anything.
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM9:
				break;
			// startSelection loads the range only once both bounds are set and start is not after
			// end.
			case Canvas.KEY_NUM1:
				selectStart = currentPosition();	
				markStartPos = selectStart; 
				startSelection();
				break;
			case Canvas.KEY_NUM2:
				selectEnd = currentPosition();
				markEndPos = selectEnd;
				startSelection();
				break;
			case Canvas.KEY_NUM3:
				// Loads the current range with false as the last argument, unlike startSelection,
				// which passes true.
				commands.getEventEditor().load(score, (byte) trackIndex, selectStart, selectEnd, false);
				break;
			case Canvas.KEY_NUM4: 
				// Each insert applies the editor's stretch at the cursor in its own mode, then
				// ends the selection.
				commands.getEventEditor().applyStretch(score, (byte) trackIndex, currentPosition(), EventEditor.MODE_SPREAD);
				endSelection();
				break;
			case Canvas.KEY_NUM5: 
				commands.getEventEditor().applyStretch(score, (byte) trackIndex, currentPosition(), EventEditor.MODE_REPLACE);
				endSelection();
				break;
			case Canvas.KEY_NUM6: 
				commands.getEventEditor().applyStretch(score, (byte) trackIndex, currentPosition(), EventEditor.MODE_OVERLAY);
				endSelection();
				break;
			case Canvas.KEY_NUM7: 
				// Deletes only a range whose start is before its end; otherwise the selection
				// stays.
				if (selectStart < selectEnd) {		
					commands.getEventEditor().deleteRange(score, (byte) trackIndex, selectStart, selectEnd);
					endSelection();
				}
				break;
			case Canvas.KEY_NUM8: 
				EventEditor.removeSelected(score, (byte) trackIndex);
				endSelection();
				break;
			default: 
				switch (getGameAction(key)) {
				// A game action of 0 is handled like LEFT: one page up, or close the menu at the
				// root.
				case 0:
				case Canvas.LEFT:
					// back to the parent page, or close the menu at the root
					if (currentMenu.getParentPage() != null) {        
						currentMenu = currentMenu.getParentPage();	
						return false;
					}
					return true;
				case Canvas.UP:
					currentMenu.moveUp();
					return false;
				case Canvas.RIGHT:
				case Canvas.FIRE:
				case Canvas.GAME_A:
					// Opening a sub-page returns false and keeps the menu open; a leaf returns its
					// own result.
					return currentMenu.invoke();
				case Canvas.DOWN:
					currentMenu.moveDown();
					return false;
				default:
					// Unknown keys are reported in lastMessage and leave the menu open.
					lastMessage = "Def:" + key + "  " + getGameAction(key); 
					return false;
				}
			}
			// Every case that breaks out of the switch closes the menu.
			return true;
		}

		protected void handleKey(int keyCode) {
			// Since paint stopped the loop while the menu was drawn, it is restarted here after
			// every key, with a full redraw queued.
			boolean endPause = handleMenuKey(keyCode);
			if (endPause) closeMenu();
			running = true;
			refreshView();
			display.callSerially(NoteEditorCanvas.this);

		}

		/**
		 * Pages extend MenuItem, so a page can sit in another page's child list; invoke on a page
		 * acts on its selected child.
		 */
		private class MenuPage extends MenuItem {
			private Vector children = null;  
			private MenuPage parentPage; 
			
			private int originX;
			private int originY;
			private int width;
			private int bodyHeight;
			/**
			 * Rows that fit in the body, used by addItem to decide whether the page scrolls.
			 */
			private int clipHeight;
			private int topIndex;
			private int selected;
			private int visibleRows;
			private int rowCount;
			private int rowHeight;
			private boolean scrollable;
			
			public MenuPage(String label, MenuPage parent, int x, int y, int w, int rows, int rowHeight) {
				super(label, 0);
				children = new Vector();
				parentPage = parent;
				originX = x;
				originY = y;
				width = w;
				this.rowHeight = rowHeight; 
				rowCount = rows;
				visibleRows = 0;
				bodyHeight = rowCount * this.rowHeight;
				
				clipHeight = bodyHeight + 1;
				resetCursor();
			}

			public void addItem(MenuItem m) {
				children.addElement(m);
				// With 4 rows of 14 pixels clipHeight is 57, so 4 rows fit; a fifth child makes
				// the page scrollable.
				visibleRows = clipHeight / rowHeight;
				if (visibleRows >= children.size()) {
					scrollable = false;
					visibleRows = children.size() ;
				} else {
					scrollable = true;
				}
				bodyHeight = visibleRows * rowHeight;
			}

			protected void paintPage(Graphics g) {
				// Translations build up here; paint resets them at the start of each frame.
				g.translate(originX, originY);  							
				// Header
				g.setColor(96,64,128);
				g.fillRect(0, 1, width, rowHeight - 1);
				g.setColor(0);			
				g.drawRect(0, 1, width-1, rowHeight-1);
				g.setClip(0, 1, width - 1, rowHeight - 1);
				g.setColor(255,255,255);			
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)); 
				g.drawString(getLabel(), (width-4)/2, 3, Graphics.TOP | Graphics.HCENTER);
				g.setFont(Font.getDefaultFont());
				g.setClip(0, 0, getWidth(), getHeight());
				// Draw items
				g.translate(0, rowHeight);
				g.setColor(0);      											// Black
				g.fillRect(0, 0, width, clipHeight);  				// Clears menu area
				g.setClip(1, 1, width-1, clipHeight-1);
				// Always draws rowCount rows; rows past the last child stay empty.
				for (int y = 0; y < rowCount; y++) {
					if (y == selected) g.setColor(160,160,224);	// Blue
					else g.setGrayScale(255);                     // White
					g.fillRect(0, y*rowHeight+1, width-1, rowHeight-1);
					g.setGrayScale(0);                            // Black text
					if (y + topIndex < children.size()) {

						MenuItem menuItem = (MenuItem)children.elementAt(topIndex + y);
						g.drawString(menuItem.getLabel(), 5, y*rowHeight+2, Graphics.TOP | Graphics.LEFT); 

						if (menuItem instanceof MenuPage) {
							// submenu arrow
							if (y == selected) g.setColor(160,160,224);
							else g.setGrayScale(255);                     // White
							
							// Clears a narrow column at the right edge and draws a three-line
							// arrow for items that open a sub-page.
							g.fillRect(width - 6, y*rowHeight+1, 3, rowHeight-1);

							g.setColor(0);
							int arrowX = width - 3;
							int arrowY = y*rowHeight + rowHeight / 2;
							
							for (int line = 0; line < 3; line++) {
								g.drawLine(arrowX-line, arrowY-line, arrowX-line, arrowY+line);
							}
						}
					}
				}
			}
			
			public boolean invoke() { 
				MenuItem child = (MenuItem) children.elementAt(topIndex + selected); 
				if (child instanceof MenuPage) {
					((MenuPage) child).resetCursor();
					currentMenu = (MenuPage) child;
					return false; 
				} else {
					return child.invoke();
				}
			}
			
			public MenuPage getParentPage() { return parentPage; }
			public void resetCursor() { topIndex = 0; selected = 0; }		
			/**
			 * When scrollable, the list scrolls instead of moving the highlight while the
			 * highlight is on one of the top two rows and earlier items are hidden.
			 */
			public void moveUp() {	
				if (topIndex + selected > 0) {
					if (scrollable && selected <= 1 && topIndex > 0) topIndex--;
					else selected--;
				}
			}
			public void moveDown() {
				if (topIndex + selected < children.size()-1) {
					// When scrollable, the list scrolls instead of moving the highlight once the
					// highlight reaches the second-to-last visible row and more items lie below.
					if (scrollable && selected >= visibleRows-2 && topIndex + visibleRows < children.size()) topIndex++;
					else selected++;
				}
			}
		}  // End MenuPage 	
		
		/**
		 * A plain item passes its code to handleMenuKey; items with code 0 override invoke
		 * instead.
		 */
		class MenuItem {
			private String itemLabel;
			private int itemCode;

			public MenuItem() {}
			
			public MenuItem(String label, int code) {
				itemLabel = label;
				itemCode = code;
			}
			
			public String getLabel() {
				return itemLabel;
			}
			public boolean invoke() {
				return handleMenuKey(itemCode);
			}
		}

	}   // End MenuHandler

	/**
	 * Scratch event shared by drawGrid, drawScrollPanel and startSelection; each overwrites it
	 * before use.
	 */
	private Event activeNote;

}
