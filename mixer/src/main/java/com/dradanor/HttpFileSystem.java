/*
 * Uses HTTP scripts on one server as a file system. Folder listings come from GET requests whose
 * bodies are ';'-terminated names. open2 either streams a file by GET or starts a POST upload that
 * sends the file's base name and ';' before the data written through write. connection, input,
 * output and state are shared fields, so only one open handle exists at a time. state holds
 * openHandle while open and invalidHandle otherwise. close2 ends an upload by reading the server's
 * reply, which getResponse returns.
 */
package com.dradanor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class HttpFileSystem extends FileSystem {
	public final String baseUrl = "http://www.music-files.example";
	public final String foldersScript = "/cgi-bin/me-folders-j2me.cgi";
	public final String listScript = "/cgi-bin/me-list-j2me.cgi";
	public final String uploadScript = "/cgi-bin/me-upload-j2me.cgi";

	public final String filesPath = "/midifiles";

	public final int invalidHandle = -1;
	public final int openHandle = 1;

	/**
	 * Current handle; read, write, getLength2 and close2 act only when the caller's handle equals
	 * it.
	 */
	private int state = -1;

	private javax.microedition.io.HttpConnection connection = null;
	private InputStream input = null;
	private DataOutputStream output = null;
	private boolean upload = false;
	private boolean rootListing = false;
	/**
	 * Body of the last upload reply; it stays empty until an upload is closed.
	 */
	private String responseBody = "";

	public HttpFileSystem() {
	}

	protected String getRootUrl() {
		return baseUrl;
	}

	public String[] listFiles(String path) throws IOException {
		this.path = path;

		// A path of length 0 or 1, such as "/", lists the top-level folders; anything longer lists
		// one folder.
		if (path.length() > 1) {
			return listFolder(path);
		}

		rootListing = true;
		return listRootFolders(path);
	}

	public boolean isFolder(String path) throws IOException {
		// A trimmed empty path throws StringIndexOutOfBoundsException here. A path is a folder
		// when it has no '.' anywhere, so "/a.b/c" counts as a file.
		path = path.trim();

		// throws on an empty path
		path.charAt(path.length() - 1);

		if (path.indexOf('.') == -1) {
			return true;
		}

		return false;
	}

	public int write(int handle, byte b[], int off, int len) throws IOException {
		if (handle != state) {
			throw new IOException("RemoteFile: Can't write:");
		}

		output.write(b, off, len);
		return 0;
	}

	public int read(int handle, byte b[], int off, int len) throws IOException {

		if (handle != state) {
			throw new IOException("RemoteFile: Can't read");
		}

		if (input != null) {
			// Returns the stream's count, or -1 at end of data.
			return input.read(b, off, len);
		}

		throw new IOException("RemoteFile: Can't read");
	}

	public int close2(int handle) throws IOException {

		if (state != handle) {
			// A handle that is not the open one is ignored and still returns 0.
			return 0;
		}

		if (input != null) {
			input.close();
		}

		// For an upload, closing the output ends the request body, and only then is the server's
		// reply read in, byte by byte.
		if (output != null) {
			output.close();

			DataInputStream in = new DataInputStream(connection.openInputStream());
			int ch;
			StringBuffer buf = new StringBuffer();
			while ((ch = in.read()) != -1) {
				buf.append((char) ch);
			}
			responseBody = buf.toString();
			in.close();
		}

		if (connection != null) {
			connection.close();
		}
		// Frees the single handle for the next open2.
		state = invalidHandle;
		return 0;
	}

	public String getResponse() {
		return responseBody;
	}

	public int getLength2(int handle) throws IOException {
		if (state != handle) {
			throw new IOException("RemoteFile: lenght()");
		}

		// HttpConnection gives -1 when the length is unknown, and the cast passes that on.
		long len = connection.getLength();

		return (int) len;
	}

	public int createFolder(String fname) throws IOException {
		return 0;
	}

	private int openUrl(String url) throws IOException {
		connection = null;
		input = null;

		connection = (HttpConnection) javax.microedition.io.Connector.open(url);

		connection.setRequestProperty("User-Agent",
				"Profile/MIDP-1.0 Configuration/CLDC-1.0");
		connection.setRequestProperty("Content-Language", "en-US");

		try {
			// If the body can't be opened, the connection is closed before the error is rethrown,
			// so no connection is left open.
			input = connection.openInputStream();
		} catch (IOException e) {
			connection.close();
			throw e;
		}

		if (input == null) {
			throw new IOException("RemoteFile: open()");
		}
		output = null;

		connection.getType();

		state = openHandle;
		return state;
	}

	public int open2(String s, boolean fw) throws IOException {
		// HTTP REQUEST IS SENT LATER!!!

		upload = fw;

		connection = null;
		input = null;

		// For reading, a value that is not a full http URL is taken as a path under filesPath on
		// the base server.
		if (!this.upload) {
			String url = null;

			if (s.startsWith("http://")) {
				url = s;
			} else {
				url = baseUrl + "" + filesPath + s;
			}

			return openUrl(url);
		}

		// UPLOADING

		connection = (HttpConnection) javax.microedition.io.Connector.open(baseUrl + uploadScript);
		connection.setRequestMethod(HttpConnection.POST);
		connection.setRequestProperty("User-Agent",
				"Profile/MIDP-1.0 Configuration/CLDC-1.0");
		connection.setRequestProperty("Content-Language", "en-US");

		// Takes the base name between the last '/' and the last '.': "/songs/tune.mid" gives
		// nameStart 7 and dotPos 11, so "tune". A name with a ';' or an empty base name, such as
		// "/.mid", is refused.
		int dotPos = s.lastIndexOf('.');
		if (dotPos < 0) {
			dotPos = s.length();
		}

		int nameStart = s.lastIndexOf('/');
		if (nameStart < 0) {
			nameStart = 0;
		} else {
			nameStart++;
		}

		if ((s.indexOf(';') >= 0) || (nameStart >= dotPos)) {
			connection.close();
			throw new IOException("incorrect name");
		}

		String basename = s.substring(nameStart, dotPos);

		output = new DataOutputStream(connection.openOutputStream());

		// The body begins with the base name and ';'; file bytes written through write follow.
		output.write(basename.getBytes());

		byte end[] = { ';' };
		output.write(end);
		input = null;

		state = openHandle;

		return state;
	}

	public int deleteFile(String fname) throws IOException {
		return 0;
	}

	public int remove(String name) throws IOException {
		return 0;
	}

	public void flush() throws IOException {
		if (output != null) {
			output.flush();
		}
	}

	private String[] listRootFolders(String rootDirectory) throws IOException {
		String folderUrl = baseUrl + foldersScript;
		String s = httpGet(folderUrl, null, null);
		return split(s, ';');
	}

	private String[] listFolder(String rootDirectory)
			throws IOException {

		// Takes the text between the first and last '/': "/rock/" gives "rock" and "/a/b/" gives
		// "a/b". A path with no '/' makes substring throw.
		int i = rootDirectory.lastIndexOf('/');
		int j = rootDirectory.indexOf('/');
		String folder = rootDirectory.substring(j + 1, i);
		String absUrl = baseUrl + listScript + "?folder=" + folder;

		String s = httpGet(absUrl, "folder", rootDirectory);
		return split(s, ';');
	}

	/**
	 * Returns one element per separator, each the text before it: "a;b;" gives {"a","b"}, while
	 * "a;b" gives only {"a"}, because text after the last separator is dropped.
	 */
	private String[] split(String s, char c) {
		int j = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				j++;
			}
		}

		String arr[] = new String[j];

		int l1 = 0;
		int i2;
		for (int j2 = 0; j2 < j; j2++) {
			i2 = s.indexOf(c, l1);
			arr[j2] = s.substring(l1, i2);
			l1 = i2 + 1;
		}

		return arr;
	}

	private String httpGet(String url, String argQualname, String argQualval)
			throws IOException {
		connection = null;
		input = null;
		InputStream in = null;

		int ch;
		StringBuffer buf = null;
		String s0 = "n/a";
		String s1 = "n/a";

		try {
			// Open url for listing of files
			connection = (HttpConnection) javax.microedition.io.Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0 DradaNor");
			connection.setRequestProperty("Content-Language", "en-US");

			s0 = "" + connection.getResponseCode();
			s1 = s0 + " " + connection.getResponseMessage();
			// An error page is no listing.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(s1);
			}

			in = new DataInputStream(connection.openInputStream());
			connection.getType();

			ch = 0;
			buf = new StringBuffer();
			// Each byte becomes one char, so multi-byte text arrives as separate characters.
			while ((ch = in.read()) != -1) {
				buf.append((char) ch);
			}
			in.close();
		} catch (Exception e) {
			// Every failure, including a non-OK status, reaches the caller as the same "try later"
			// message.
			throw new IOException("try later");
		} finally {
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return buf.toString();
	}

}
