package com.dradanor;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

/**
 * <p>This class plays a sound through the Siemens media API.</p>
 */
public class SoundPlayer
    extends Callback
{
    /** Currently used player, or null. */
    private Player player = null;

    /**
     * Starts playing the given sound.
     * @param filename locator of the sound.
     * @exception Exception if something gone wrong during the playback startup.
     */
    void process( String filename )
        throws Exception
    {
        // Only one player is kept: the previous one is closed before a new one replaces it.
        if( player != null )
            player.close();

        player = Manager.createPlayer( filename );
        player.start();
    }

    /**
     * Stops the playback.
     * @exception Exception if the player fails to stop
     */
    void execute() throws Exception {
        // Needs an earlier process() call; after reset() or before any playback, player is null.
        player.stop();
    }

    /**
     * Resets this playback engine, releasing the used resources.
     */
    void reset() {
        if( player != null )
            player.close();

        player = null;
    }
}
