/*
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.File), written for this project so
 * that SiemensFileStorage can run off the phone. Drive paths such as "e:/music/a.mid" and bare
 * names such as "a.mid" are files under one folder of this machine, given by the system property
 * com.siemens.mp.io.root (default: ~/.siemens/e). Only the members SiemensFileStorage calls exist.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
    private final Vector open = new Vector();

    static java.io.File resolve(String name) {
        // One-argument getProperty: MicroEmulator rewrites it for the classes it loads.
        String root = System.getProperty("com.siemens.mp.io.root");
        if (root == null)
            root = System.getProperty("user.home") + "/.siemens/e";
        if (name.length() > 1 && name.charAt(1) == ':')
            name = name.substring(2);
        return new java.io.File(root, name.replace('\\', '/'));
    }

    public static String[] list(String dir) throws IOException {
        java.io.File[] files = resolve(dir).listFiles();
        if (files == null)
            throw new IOException("no folder " + dir);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
        return names;
    }

    public static boolean isDirectory(String name) throws IOException {
        return resolve(name).isDirectory();
    }

    /** Returns 1 when the file or folder exists, else 0. */
    public static int exists(String name) {
        return resolve(name).exists() ? 1 : 0;
    }

    /** Returns 0 when the name is usable, -1 when it is not. */
    public static int checkFileName(String name) {
        return name.indexOf(';') < 0 && name.indexOf('*') < 0 && name.indexOf('?') < 0 ? 0 : -1;
    }

    public static int delete(String name) throws IOException {
        if (!resolve(name).delete())
            throw new IOException("can't delete " + name);
        return 1;
    }

    /** Opens the file for reading and writing, creating it where it is missing; returns its handle. */
    public int open(String name) throws IOException {
        java.io.File f = resolve(name);
        f.getParentFile().mkdirs();
        open.addElement(new RandomAccessFile(f, "rw"));
        return open.size() - 1;
    }

    private RandomAccessFile file(int fd) throws IOException {
        RandomAccessFile f = fd >= 0 && fd < open.size() ? (RandomAccessFile) open.elementAt(fd) : null;
        if (f == null)
            throw new IOException("bad handle " + fd);
        return f;
    }

    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        file(fd).write(buf, off, len);
        return len;
    }

    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        return file(fd).read(buf, off, len);
    }

    public int length(int fd) throws IOException {
        return (int) file(fd).length();
    }

    public int close(int fd) throws IOException {
        file(fd).close();
        open.setElementAt(null, fd);
        return 0;
    }
}
