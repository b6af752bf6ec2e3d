/*
 * Plays a MIDI file through MMAPI: process closes any earlier player, then opens the URI through
 * CommandRunner's static file system and starts a new one; execute stops it, and reset closes and
 * drops it.
 */
package com.dradanor;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayerBackend extends Callback
{
  private Player player = null;

  void process( String uri ) throws Exception
  {
    if ( player != null )
      player.close();

    player = Manager.createPlayer( CommandRunner.getFileSystem().openInputStream2( uri ), "audio/midi" );
    player.start();
  }

  void execute() throws Exception
  {
    if ( player != null )
      player.stop();
  }

  void reset()
  {
    if ( player != null )
      player.close();

    // Cleared so that repeated calls, and execute, do nothing.
    player = null;
  }
}
