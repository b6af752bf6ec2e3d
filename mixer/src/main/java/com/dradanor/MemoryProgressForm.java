package com.dradanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Abstraction for progress forms containing only progress gauge and memory
 * gauge, having only "cancel" button active.
 *
 */
public class MemoryProgressForm
	extends Form
	implements Runnable, CommandListener {

	private Gauge progressGauge;
	private Gauge memoryGauge;
	Runtime runtime;
	int totalMemory;
	volatile int progress;

	ProgressSource source;

	Displayable returnScreen;

	CommandRunner owner;

	public MemoryProgressForm( String title, ProgressSource source_p, Displayable return_p, CommandRunner owner_p ) {
		super( "DradaNor" );
		source = source_p;
		returnScreen = return_p;
		owner = owner_p;
		progress = 0;
		// Both gauges run from 0 to 100.
		progressGauge = new Gauge( title, false, 100, 0 );
		runtime = Runtime.getRuntime();
		totalMemory = (int) runtime.totalMemory();
		// Used memory in percent: with total 1000000 and free 250000 this gives 75.
		memoryGauge = new Gauge(
				"Память", false, 100, ( totalMemory - (int) runtime.freeMemory() ) * 100 / totalMemory );
		append( progressGauge );
		append( memoryGauge );
		addCommand( SongEditorForm.cancelCommand );
		setCommandListener( this );
	}

	private void updateGauges( int value ) {
		progressGauge.setValue( value );
		memoryGauge.setValue( ( totalMemory - (int) runtime.freeMemory() ) * 100 / totalMemory );
	}

	public void run() {
		try {
			// Only cancel() sets progress to 100, so the loop polls the source once a second until
			// cancelled or interrupted; the constructor set it to 0, so an early cancel also ends it.
			Thread.sleep( 1000 );
			while( progress < 100 ) {
				updateGauges( source.getValue() );
				Thread.sleep( 1000 );
			}
		} catch( Exception e ) {
		}
	}

	public void commandAction( Command c, Displayable d ) {
		// Any command on this form cancels, since cancel is the only command added.
		cancel();
		owner.display.setCurrent( returnScreen );
	}

	public void cancel() {
		source.refresh();
		progress = 100;
	}
}
