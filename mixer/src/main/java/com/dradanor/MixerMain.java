package com.dradanor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main application class. Responsible of aplication launch and exit.
 *
 */
public class MixerMain
	extends MIDlet
{
    /** Handler of the MIDlet reference. */
    public static MIDlet midlet = null;

    /** Screen shown on start. */
    private SplashCanvas mainScreen;

    /**
     * Creates the start screen, displaying it.
     */
    public void startApp() {
	// The instance is published before the splash screen is built, so code run from SplashCanvas
	// can already reach it through midlet.
	midlet = this;
	mainScreen = new SplashCanvas( this );
	Display.getDisplay( this ).setCurrent( mainScreen );
    }

    /**
     * Handler of the application pause.
     */
    public void pauseApp() {
    }

    /**
     * Handler of the application destruction.
     * @param unconditional unconditional flag
     */
    public void destroyApp( boolean unconditional ) {
	// Tells the application manager that this MIDlet has entered the destroyed state.
	notifyDestroyed();
    }
}
