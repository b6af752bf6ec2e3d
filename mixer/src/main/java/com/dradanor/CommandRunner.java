package com.dradanor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the device backends, the sequencer and the settings of one MIDlet, and routes every
 * playback and file request through them.
 */
public class CommandRunner extends Thread {

  private MIDlet midlet = null;
  private MenuController logger;
  private Sequencer sequencer = null;
  public final Display display;
  public final CommandRunner controller;

  private Config store;
 
  /**
   * Static because MidiPlayerBackend reads it through getFileSystem to open the output it plays.
   */
  private static FileSystem fileAccess = null;
  /**
   * Created after the device probe, whatever backend was found. bindCache points the sequencer at
   * it instead of fileAccess.
   */
  private FileSystem cache = null;
  /**
   * Never null once the constructor returns, because Callback stands in when no player API exists,
   * so callers reset and process it without checks.
   */
  private Callback playback = null;
  /** The clipboard of the track editors. */
  private final EventEditor eventEditor = new EventEditor();
  
  /**
   * Probes the device. The Siemens file API is tried first, with Siemens playback. Otherwise
   * JSR-75 file connections are used, with MMAPI playback only if Player exists. Without either
   * file API the RMS is used, with Samsung playback only if AudioClip exists. Each backend is
   * constructed only after its API class is found.
   */
  public CommandRunner(final MIDlet midletIn, final MenuController loggerIn) {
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
        Class siemensFileType = null;
        Class jsrFileType = null;
        Class playerType = null;
        final String fileClass = "com.siemens.mp.io.File";
        final String jsrFileClass = "javax.microedition.io.file.FileConnection";
        final String playerClass = "javax.microedition.media.Player";

        // Class.forName throws ClassNotFoundException when the API is absent. Swallowing it leaves
        // the type null, which selects the next branch.
        try {
            siemensFileType = Class.forName( fileClass );
        }
        catch ( ClassNotFoundException cnfe ) { }

        if ( siemensFileType != null ) {
            fileAccess = new SiemensFileStorage();
            playback   = new SoundPlayer();
        }
        else {
            try {
                jsrFileType = Class.forName( jsrFileClass );
            }
            catch ( ClassNotFoundException cnfe ) { }

            if ( jsrFileType != null ) {
                fileAccess = new JsrFileStorage();

                try {
                    playerType = Class.forName( playerClass );
                }
                catch ( ClassNotFoundException cnfe ) { }

                if ( playerType != null ) {
                    playback   = new MidiPlayerBackend();
                }
            }
            else {
                fileAccess = new RmsStorage();
                try {
                    Class.forName( "com.samsung.util.AudioClip" );
                    playback   = new SoundPlayer2();
                }
                catch ( ClassNotFoundException cnfe ) { }
            }
        }
    }
    catch ( Exception nsme ) {
        // Any other failure while constructing a backend is shown as an alert. fileAccess or
        // playback may then still be null, which the checks below handle.
        final Alert a = new Alert( "Error", nsme.getMessage(), null, null );
        Display.getDisplay( midlet ).setCurrent( a );
    }

    // A missing backend only signals pause. The cache, sequencer and settings are still created.
    if ( playback == null || fileAccess == null )
        midlet.notifyPaused();
    // Without a player API the empty hooks of Callback stand in: nothing sounds.
    if ( playback == null )
        playback = new Callback();

    cache = new HttpFileSystem();
    // The sequencer starts on the device file access, which is null only if a backend constructor
    // threw above.
    sequencer = new Sequencer(this, fileAccess);
    store = new Config();
  }

  public Config getStore() {
		return store;
  }
	
  public void playSong(final Project song, final int track) throws Exception {
    playSong(song, track, 0);
  }
	
  /**
   * Exceptions from preparing the song reach the caller, unlike the note previews, which report
   * them through the menu.
   */
  public void playSong(final Project song, final int track, final int startAt)
  throws Exception {
    // The previous player is closed and the sequencer rebound to device file access before new
    // output is prepared, since bindCache may have left it on the cache.
    playback.reset();
    bindFileAccess();

    sequencer.prepareSong(song, startAt, true);
    playback.process(sequencer.getOutputUri());
  }

  /*
   * Plays a single note of the given instrument (negative: the drum kit) and pitch. The third
   * argument is not used.
   */
  public void playNote(byte instrument, byte midiNote, byte channel) {
    sound(instrument, midiNote, Project.DEFAULT_VELOCITY);
  }

  /*
   * Previews an instrument: middle C, where the note editor starts, at the given velocity. The
   * third argument is not used.
   */
  public void previewInstrument(byte instrument, byte velocity, byte channel) {
    sound(instrument, (byte) 60, velocity);
  }

  /**
   * Same order as playSong: release the old player, rebind to device files, then prepare and play
   * the output.
   */
  private void sound(byte instrument, byte midiNote, byte velocity) {
    try {
      playback.reset();
      bindFileAccess();
      sequencer.prepareNote(instrument, midiNote, velocity);
      playback.process(sequencer.getOutputUri());
    } catch (Exception e) {
      // Failures are reported through the menu instead of thrown.
      logger.showError( "play " + e);
    }
  }

  public void releasePlayer() {
		playback.reset();
  }

  public void run() {
  }

	private void pause() {
			for (int i = 0; i < 20000; i++) {

			}
	}

  /**
   * Renders from tick 0 in the given format. No bind happens here, so the sequencer uses whichever
   * file source was bound last.
   */
  public String saveSong(final Project song, final String format)
  throws Exception {
    return sequencer.renderSong(song, 0, false, format);
  }

  public void stopPlayback() {
    sequencer.stop();
  }

  /**
   * A null uri yields an empty song with an initial tempo instead of parsing.
   */
  public Project loadSong(String uri) throws Exception {
	  Project s;
	  
	  if (uri != null) {
		  s = sequencer.parseSong(uri);		  
		  s.setName(uri);
	  }
    else {
      s = new Project();
      // 500000 microseconds per quarter note is 120 beats per minute, the MIDI default tempo, set
      // at tick 0.
      s.createTempoEvent(0, 500000 );
    }

    return s;
  }

  /**
   * Unlike loadSong(null), the project gets no tempo event.
   */
  public Project newSong() {
    return new Project();
  }

  public ProgressSource getProgress()
  {
    return sequencer;
  }

  /**
   * Must run before preparing output after bindCache, since both set the sequencer's single file
   * source.
   */
  public void bindFileAccess()
  {
    sequencer.setFileSource(fileAccess);
  }

  /**
   * Binds the site's file system, as bindFileAccess binds the phone's.
   */
  public void bindCache()
  {
    sequencer.setFileSource(cache);
  }

  /**
   * Returns null until a runner has been constructed.
   */
  public static FileSystem getFileSystem()
  {
    return fileAccess;
  }

  public FileSystem getCache()
  {
    return cache;
  }

  public EventEditor getEventEditor()
  {
    return eventEditor;
  }
}
