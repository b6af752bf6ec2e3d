package com.dradanor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for the source of file data.
 */
public class FileSource {
  protected String currentPath="";

  /**
   * Enumerate folders and files in the directory.
   * @param directory Directory path
   * @return Array of first level children of the folder
   * @throws IOException
   */
  public String[] listEntries(String directory) throws IOException {
    // Returns null for no entries. FileChooser shows null as an empty list.
    return null;
  }

  /**
   * Query the current path.
   * @return current path
   */

  public String getCurrentPath(){
    // A subclass may change currentPath while listing. FileChooser takes this value after every
    // listing.
    return currentPath;
  }

  /**
   * query if given path is a file or folder.
   * @param path String
   * @throws IOException
   * @return boolean
   */
  public boolean isFolder(String path) throws IOException {
    return false;
  }

  /**
   * Write to file mapped through the handle.
   * @param handle int
   * @param src byte[]
   * @param offset int
   * @param length int
   * @throws IOException
   * @return int
   */
  public int write(int handle,byte[] src,int offset,int length) throws IOException {
    return 0;
  }

  /**
   * read from file mapped through the handle.
   * @param handle int
   * @param dst byte[]
   * @param offset int
   * @param length int
   * @throws IOException
   * @return int Number of bytes read from file
   */
  public int read(int handle,byte[] dst,int offset,int length) throws IOException {
    return 0;
  }

  /**
   * Close file mapped through the handle.
   * @param handle int
   * @throws IOException
   * @return int Returns 0
   */
  public int close2(int handle) throws IOException {
    return 0;
  }

  /**
   * get length of file mapped by handle
   * @param handle int
   * @throws IOException
   * @return int length
   */
  public int getLength2(int handle) throws IOException {
    return 0;
  }

  /**
   * Delete a file.
   * @param name String Name of the file to delete
   * @throws IOException
   * @return int Returns 0
   */
  public int deleteFile(String name) throws IOException {
    return 0;
  }

  /**
   * open file.
   * @param path String
   * @param wr boolean
   * @throws IOException
   * @return int handle
   */
  public int openFile(String path,boolean wr) throws IOException {
    // The returned handle is what callers pass to read, write, getLength2 and close2. RemoteFile
    // treats wr as upload mode.
    return 0;
  }

/**
 * open file stream.
 *
 * @return stream of the file
 * @param path String
 * @throws IOException
 */
public InputStream openStream(String path) throws IOException {
  return null;
}

/**
 * Rename a file.
 * @param name String
 * @throws IOException
 * @return int Returns 0
 */
public int renameFile(String name) throws IOException {
  return 0;
}

/**
 * create a folder in filesystem if the filesystem is read-write.
 * @param pathname String
 */
public int createFolder(String pathname) throws IOException {
  return 0;
}

/**
 * Get base URL of the file source.
 * @return base URL
 */
protected String getBaseUrl(){
  return "";
}

/**
 * get description about the file system
 * @return human-readable description
 */
public String getDescription() {
  return "";
}

/**
 * get contents of the file
 * @return content of the file
 */

public String getContent() {
  // In RemoteFile this is the server's reply to the last upload.
  return "";
}
}
