/*
 * Stand-in for the Siemens phone's media manager (com.siemens.mp.media.Manager), used by
 * SoundPlayer: it reads the song named by a "file://" locator through the com.siemens.mp.io.File
 * stand-in and hands it to a silent Player.
 */
package com.siemens.mp.media;

import com.siemens.mp.io.File;

import java.io.IOException;

public class Manager {
    public static Player createPlayer(String locator) throws IOException {
        String name = locator.startsWith("file://") ? locator.substring(7) : locator;
        if (File.exists(name) == 0)
            throw new IOException("no such song " + locator);
        File file = new File();
        int fd = file.open(name);
        byte[] song = new byte[file.length(fd)];
        for (int n = 0, r = 0; n < song.length && r >= 0; n += r)
            r = file.read(fd, song, n, song.length - n);
        file.close(fd);
        return new Player(song);
    }
}
