/*
 * Edits the volume and solo flag of each listed channel of a song. The constructor saves the
 * song's volumes and flags before it builds one checkbox and one gauge per channel. OK writes the
 * gauges and checkboxes into the song. Cancel writes the saved values back. Play applies the edits
 * and plays from the editor's scroll position; Play original restores the saved values and plays
 * from the same point.
 */
package com.dradanor;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * MIDI channels volume editor Form.
 *
 */
public class VolumeForm
    extends Form
    implements CommandListener
{
    private Gauge[] gauges;
    private ChoiceGroup[] channelGroups;
    private Vector channels = null;

    /** Reference to the current song. */
    private Project song;

    private Displayable returnScreen;

    private CommandRunner owner;

    private byte maxLevel = 16;
    private byte[] savedLevels = null;
    private boolean[] savedFlags = null;

	public VolumeForm( Project song, Vector channels, CommandRunner owner, Displayable returnScreen ) {
		super( "Громкость" );

		this.song = song;
		this.channels = channels;
		this.owner = owner;
		this.returnScreen = returnScreen;

		// Saved so restoreSaved can write them back on Cancel and Play original.
		savedLevels = this.song.getVolumes();
		savedFlags = this.song.getEnabledFlags();

		buildItems();
	}

	private void buildItems() {
		String[] defaultGroupContents = { "Соло (на передний план)" };
		String emptyLabel = "";
		int channelCount;
		int i;
		boolean[] flags;

		channelCount = channels.size();

		channelGroups = new ChoiceGroup[ channelCount ];
		gauges = new Gauge[ channelCount ];

		flags = song.getEnabledFlags();

		for( i = 0; i < channelCount; i++ ) {
			// Each entry is a Byte channel number, used directly as the index into the song's
			// per-channel flag and level arrays.
			byte channel = ( (Byte) channels.elementAt( i ) ).byteValue();
			String channelGroupLabel =
					"Канал #" + channel + ":\n "
					+ Config.instrumentNames[ song.getSlot( channel ) + 1 ];

			channelGroups[ i ] = new ChoiceGroup(
					channelGroupLabel, Choice.MULTIPLE, defaultGroupContents, null );

			channelGroups[ i ].setSelectedIndex( 0, flags[ channel ] );
			// Gauges run from 0 to maxLevel (16) and stand for levels 0 to 64; a saved level of 40
			// starts at 40*16/64 = 10.
			gauges[ i ] = new Gauge( emptyLabel, true, maxLevel, toIndex( savedLevels[ channel ] ) );

			append( channelGroups[ i ] );
			append( gauges[ i ] );
			append( "     " );
		}

		addCommand( SongEditorForm.playCommand );
		addCommand( SongEditorForm.playOriginalCommand );
		addCommand( SongEditorForm.stopCommand );
		addCommand( SongEditorForm.okCommand );
		addCommand( SongEditorForm.cancelCommand );
		setCommandListener( this );
	}

	public void commandAction( Command c, Displayable d ) {
		if( c == SongEditorForm.okCommand ) {
			saveToSong();
			MenuController.getDisplay().setCurrent( returnScreen );

		} else if( c == SongEditorForm.cancelCommand ) {
			restoreSaved();
			MenuController.getDisplay().setCurrent( returnScreen );

		} else if( c == SongEditorForm.playCommand ) {
			saveToSong();
			try {
				owner.playSong(
						song, 1, NoteEditorCanvas.scrollColumn * Config.ticksPerCell );
			} catch( Exception e ) {
				MenuController.getDisplay().setCurrent( new Alert( "Ошибка", "" + e, null, null ) );
			}

		} else if( c == SongEditorForm.playOriginalCommand ) {
			// The song gets the saved values back, but the gauges keep showing the edits, so a
			// later OK still writes them in.
			restoreSaved();
			try {
				owner.playSong(
						song, 1, NoteEditorCanvas.scrollColumn * Config.ticksPerCell );
			} catch( Exception e ) {
				MenuController.getDisplay().setCurrent( new Alert( "Ошибка", "" + e, null, null ) );
			}

		} else if( c == SongEditorForm.stopCommand ) {
			owner.stopPlayback();
		}
	}

	private void saveToSong() {
		boolean filtered;
		byte channel;
		int i;

		// The song is marked filtered when at least one channel has its solo box ticked.
		filtered = anySelected();
		for( i = 0; i < channels.size(); i++ ) {
			channel = ( (Byte) channels.elementAt( i ) ).byteValue();
			song.setVolume( channel, toLevel( gauges[ i ].getValue() ) );
			song.setEnabled( channel, channelGroups[ i ].isSelected( 0 ) );
		}
		song.setFiltered( filtered );
	}

	private boolean anySelected() {
		boolean filtered = false;
		int i;

		for( i = 0; i < channels.size(); i++ ) {
			if( channelGroups[ i ].isSelected( 0 ) )
				filtered = true;
		}

		return filtered;
	}

	/**
	 * Restores the volumes and flags saved when the form was opened.
	 */
	private void restoreSaved() {
		int i;

		// All 16 channels are restored, not only the listed ones, and the filter state is left to
		// updateFilter rather than set from the checkboxes.
		for( i = 0; i < 16; i++ ) {
			song.setVolume( i, savedLevels[ i ] );
			song.setEnabled( i, savedFlags[ i ] );
		}

		song.updateFilter();
	}

	private byte toLevel( int item ) {
		// Gauge 10 gives 10*64/16 = 40. Going back through toIndex rounds down, so a starting
		// level of 37 becomes 9 and is saved as 36.
		return (byte) ( item * 64 / maxLevel );
	}

	private int toIndex( byte level ) {
		return ( level * maxLevel ) / 64;
	}
}
