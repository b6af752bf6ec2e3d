package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidiController extends Thread {

  private MIDlet midlet = null;
  private MainMenu logger;
  private Sequencer sequencer = null;
  public final Display display;
  public final MidiController controller;

  private Settings store;
 
  /**
   * Static because MidiPlayerBackend reads it through getFileAccess to open the output it plays.
   */
  private static FileSource fileAccess = null;
  private FileSource cache = null;
  private PlaybackBackend playback = null;
  
  /**
   * Probes the device. The Siemens file API is tried first, with Siemens playback. Otherwise
   * JSR-75 file connections are used, with MMAPI playback only if Player exists. Each backend is
   * constructed only after its API class is found.
   */
  public MidiController(final MIDlet midletIn, final MainMenu loggerIn) {
    midlet = midletIn;
    logger = loggerIn;
    display = Display.getDisplay(midlet);
    controller = this;

    /*
     * Try to make device specific classes with reflection. First be sure that
     * required classes are present.
     */

    try
    {
        Class filety = null;
        Class jsrfilety = null;
        Class mpty = null;
        final String fileClass = "com.siemens.mp.io.File";
        final String jsrFileClass = "javax.microedition.io.file.FileConnection";
        final String playerClass = "javax.microedition.media.Player";

        try {
            filety = Class.forName( fileClass );
        }
        catch ( ClassNotFoundException cnfe ) { }

        if ( filety != null ) {
            fileAccess = new SiemensFileAccess();
            playback   = new SiemensPlaybackBackend();
        }
        else {
            try {
                jsrfilety = Class.forName( jsrFileClass );
            }
            catch ( ClassNotFoundException cnfe ) { }

            if ( jsrfilety != null ) {
                fileAccess = new JsrFileAccess();

                try {
                    mpty = Class.forName( playerClass );
                }
                catch ( ClassNotFoundException cnfe ) { }

                if ( mpty != null ) {
                    playback   = new MidiPlayerBackend();
                }
            }
        }
    }
    catch ( Exception nsme ) {
        final Alert a = new Alert( "Error", nsme.getMessage(), null, null );
        Display.getDisplay( midlet ).setCurrent( a );
    }

    // A missing backend only signals pause. The cache, sequencer and settings are still created.
    if ( playback == null || fileAccess == null )
        midlet.notifyPaused();

    cache = new RemoteFile();
    sequencer = new Sequencer(this, fileAccess);
    store = new Settings();
  }

  public Settings getStore() {
		return store;
  }
	
  public void playSong(final Song song, final int track) throws Exception {
    playSong(song, track, 0);
  }
	
  public void playSong(final Song song, final int track, final int startAt)
  throws Exception {
    // The previous player is closed and the sequencer rebound to device file access before new
    // output is prepared, since bindCache may have left it on the cache.
    playback.closeMidi();
    bindFileAccess();
	  Song s = song;
	  String uri;

    sequencer.prepareSong(s, startAt, true);
    uri = sequencer.getOutputUri();
    playback.startMidi(uri);
  }

  /*
   * Plays a single note with the given pitch and velocity. The channel
   * argument is not used.
   */
  public void playNote(byte midiNote, byte velocity, byte channel) {
    try {
      playback.closeMidi();
      bindFileAccess();
	    String uri;
  
       sequencer.prepareNote(midiNote, velocity);
      uri = sequencer.getOutputUri();
	    playback.startMidi(uri);
    } catch (Exception e) {
      // Failures are reported through the menu instead of thrown.
      logger.setComposition( "play " + e);
    }
  }

  public void releasePlayer() {
		playback.closeMidi();
  }

  public void run() {
  }

	private void pause() {
			for (int i = 0; i < 20000; i++) {

			}
	}

  public String readSong(final Song song, final String format)
  throws Exception {
    return sequencer.renderSong(song, 0, false, format);
  }

  public void stopPlayback() {
    sequencer.stop();
  }

  /**
   * A null uri yields an empty song with an initial tempo instead of parsing.
   */
  public Song loadSong(String uri) throws Exception {
	  Song s;
	  
	  if (uri != null) {
		  s = sequencer.parseSong(uri);		  
		  s.setUri(uri);
	  }
    else {
      s = new Song();
      s.setTempo(0, 500000 );
    }

    return s;
  }

  public Song newSong() {
	  Song song = new Song();
    return song;
  }

  public SequencerBase getPlayback()
  {
    return sequencer;
  }

  public void bindFileAccess()
  {
    sequencer.setFileSource(fileAccess);
  }

  public void bindCache()
  {
    sequencer.setFileSource(cache);
  }

  public static FileSource getFileAccess()
  {
    return fileAccess;
  }

  public FileSource getCache()
  {
    return cache;
  }
}
