/*
 * Implements FileSystem on JSR-75 FileConnection. Only one file is open at a time: open2 stores a
 * connection and a single stream in fields, read or write then use that stream, and close2
 * releases everything, so the fd arguments are ignored. Names that do not start with '/' are
 * placed in a folder under the first file-system root, which is created once and cached. listFiles
 * and isFolder open their own short-lived connections.
 */
package com.dradanor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class JsrFileStorage extends FileSystem {
	/**
	 * The connection and stream of the file opened by the last open2; the stream not matching that
	 * open's direction is null.
	 */
	private FileConnection connection = null;
	private java.io.InputStream inputStream = null;
	private DataOutputStream outputStream = null;
	private boolean creating = false;
	/**
	 * Full URL of the last opened file, returned by getDefaultFolder; null before the first open2.
	 */
	private String currentPath = null;
	/**
	 * Cached URL of the folder that holds relative names, built on the first relative open2.
	 */
	private String tempDirectory = null;

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#listFiles(java.lang.String)
	 */
	public String[] listFiles(String pathName) throws IOException {
		path = pathName;
		Enumeration e = null;
		// "/" lists the file-system roots. A path that is missing or is not a folder also falls
		// back to the roots, with path reset to "/".
		if (pathName.equals("/")) {
			e = FileSystemRegistry.listRoots();
			path = "/";
		} else {			
			FileConnection fc = (FileConnection) Connector.open(getRootUrl() + pathName);
			if (fc.exists()&& fc.isDirectory()) {
				e = fc.list();
				path = pathName;			
			} else {				   				
				e = FileSystemRegistry.listRoots();
				path = "/";
			}		
			// list() has read the whole folder, so the connection is done with.
			fc.close();
		}
		if (e == null) {
			throw new IOException("e==null");
		}
		String f;		
		Vector res = new Vector();		
        			
		while (e.hasMoreElements()) {
			f = (String) e.nextElement();	
			res.addElement(f);
		}
		// Copies the collected names into an array of exact size, in enumeration order.
		String[] result = new String[res.size()];
		Enumeration en = res.elements();
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) en.nextElement();
        } 	
		return result;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#isFolder(java.lang.String)
	 */
	public boolean isFolder(String pathName) throws IOException {
		FileConnection fc = null;
		// A null name is rejected before any connection is opened; the connection is closed in
		// finally whatever exists() or isDirectory() throw.
		if (pathName==null) {
			throw new IOException("step -4: pathName==null");
		}

		fc = (FileConnection) Connector.open(getRootUrl() + pathName);
		if (fc==null) {
			throw new IOException("step -3:" + getRootUrl() + pathName);
		}
		try {
			return  fc.exists()&& fc.isDirectory() ;
		} finally {
			fc.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#write(int, byte[], int, int)
	 */
	public int write(int fd, byte[] buf, int offset, int len) throws IOException {
		// outputStream is null unless the last open2 had create set, so write then throws
		// NullPointerException. It returns 0, not the byte count.
		outputStream.write(buf, offset, len);
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#read(int, byte[], int, int)
	 */
	public int read(int fd, byte[] buf, int offset, int len) throws IOException {
		// Returns the number of bytes read, or -1 at end of file, as InputStream.read does.
		return inputStream.read(buf, offset, len);
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#close2(int)
	 */
	public int close2(int fd)  throws IOException {
		// Each resource is closed and then nulled, so a second call finds nothing to close.
		if (inputStream != null)
			inputStream.close();
		inputStream = null;
		if (outputStream != null)
			outputStream.close();
		outputStream = null;
		if (connection != null)
			connection.close();
		connection = null;
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#getLength2(int)
	 */
	public int getLength2(int fd) throws IOException {
		int sz=0;
		// Returns 0 when no file is open; the long size is cast to int.
		if (connection != null)
        		sz=(int) connection.fileSize();
        return sz;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#createFolder(java.lang.String)
	 */
	public int createFolder(String fullpath) throws IOException {
		// Creates nothing: returns -1 when the path is missing and 0 when it exists.
		FileConnection fc = (FileConnection) Connector.open(getRootUrl() + fullpath);
		if (!fc.exists()) {
			fc.close();
			return -1 ;
		};
		fc.close();
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#open2(java.lang.String, boolean)
	 */
	public int open2(String fullpath, final boolean create) throws IOException {
		String s = fullpath;
		if (s.charAt(0) != '/') {
			if (tempDirectory == null) {
				try {
					Enumeration e = FileSystemRegistry.listRoots();
					if (e.hasMoreElements()) {							
						s = getRootUrl() + "/" + e.nextElement() + "predefgallery/predeftones/";							
						FileConnection fc = (FileConnection) Connector.open(s);
						if (!fc.exists())
							fc.mkdir();
						fc.close();
						tempDirectory = s;
					}
				} catch (Exception e) {
					throw new IOException("Can't create tmp directory");							
				}
			}
			s = tempDirectory + fullpath;
		} else {
			s = getRootUrl() + fullpath;					
		}
		currentPath =s;
		
		creating = create;
		connection = (FileConnection) Connector.open(s);
		// When creating, an existing file is truncated to zero length and a missing one is
		// created, so the write always starts on an empty file.
		if (create) {
			if (!connection.exists())
				connection.create();
			else
				connection.truncate(0);
		}
		if (!creating) {
			inputStream = connection.openInputStream();
			outputStream = null;
		} else {
			outputStream = connection.openDataOutputStream();
			inputStream = null;
		}
		return 0;
	}

	/**
	 * Takes a complete URL with no root prefix. The connection is closed at once: the stream keeps
	 * it open until the stream itself is closed.
	 */
	public java.io.InputStream openInputStream2(String filename) throws IOException {
		FileConnection connection = (FileConnection)Connector.open(filename);       
		InputStream in = connection.openInputStream();
		connection.close();
		return in;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#deleteFile(java.lang.String)
	 */
	public int deleteFile(String fullpath) throws IOException {
        // Does nothing and always returns 0; remove is the method that deletes.
        return 0;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#remove(java.lang.String)
	 */
	public int remove(String fullpath) throws IOException {

    	FileConnection fc = (FileConnection) Connector.open(getRootUrl() + fullpath);
		// A failing delete still closes the connection, and the exception then reaches the caller.
		try {
			fc.delete();
		} finally {
			fc.close();			
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#getRootUrl()
	 */
	protected String getRootUrl() {
		return "file://";
	}

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#getDefaultFolder()
	 */
	public String getDefaultFolder() {
		return currentPath;
	}

	public String getResponse() {
		// Fixed confirmation text, in Russian: "File saved".
		return "Файл сохранён";
	}
}
