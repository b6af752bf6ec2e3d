/*
 * Defines the operations a storage back end offers: listing folders, checking for folders, and
 * integer-handle file access via open2, read, write, getLength2 and close2. The base versions do
 * nothing and return null, false, 0 or empty strings, so subclasses override only what they
 * support.
 */
package com.dradanor;

import java.io.IOException;
import java.io.InputStream;

public class FileSystem {
	/**
	 * Path stored by the latest listing; getPath returns it.
	 */
	protected String path = "";	// full path

	public String[] listFiles(String rootDirectory) throws IOException {
		// A null listing is shown by FileBrowser as an empty list.
		return null;
	}

	public String getPath() {
		return path;
	}

	public boolean isFolder(String path) throws IOException {
		return false;
	}

	public String getDefaultFolder() {
		return "";
	}

	public int write(int handle, byte b[], int off, int len) throws IOException {
		return 0;
	}

	public int read(int handle, byte b[], int off, int len) throws IOException {
		return 0;
	}

	public int close2(int handle) throws IOException {
		return 0;
	}

	public int getLength2(int handle) throws IOException {
		return 0;
	}

	public int createFolder(String fname) throws IOException {
		return 0;
	}

	/**
	 * The second argument selects writing when true in the subclass shown.
	 */
	public int open2(String s, boolean s1) throws IOException {
		return 0;
	}

	public InputStream openInputStream2(String name) throws IOException {
		return null;
	}

	public int deleteFile(String fname) throws IOException {
		return 0;
	}

	public int remove(String name) throws IOException {
		return 0;
	}

	protected String getRootUrl() {
		return "";
	}

	public String getResponse() {
		return "";
	}
}
