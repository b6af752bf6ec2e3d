package com.dradanor;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayerBackend extends PlaybackBackend
{
  private Player player = null;

  /**
   * At most one Player is held; any previous one is closed before the stream is reopened.
   */
  void startMidi( String uri ) throws Exception
  {
    if ( player != null )
      player.close();

    player = Manager.createPlayer( MidiController.getFileAccess().openStream( uri ), "audio/midi" );
    player.start();
  }

  void stopMidi() throws Exception
  {
    if ( player != null )
      player.stop();
  }

  void closeMidi()
  {
    if ( player != null )
      player.close();

    // Cleared so that repeated calls, and stopMidi, do nothing.
    player = null;
  }
}
