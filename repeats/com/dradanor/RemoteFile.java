/*
 * Implements FileSource over HTTP. Folder and file names come from server scripts as
 * ';'-terminated text. Downloads are GET streams opened under a fixed MIDI folder. Uploads POST
 * the base file name and a ';', then the bytes passed to write(). One connection, input and output
 * are held at a time under a single handle value, so only one file is open at once. Calls must go
 * openFile, then read or write, then close2; close2 on an upload reads the server's reply into
 * content. Listing also overwrites the shared connection field. A path with a dot counts as a
 * file, any other as a folder.
 */
package com.dradanor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Accesses files via HTTP protocol.
 */
public class RemoteFile extends FileSource {
    public final String baseUrl = "http://www.tunebox.example";
    /**
     * Path to cgi script on web server which returns folder list.
     */
    public final String folderListPath = "/cgi-bin/me-folders-j2me.cgi";

    /**
     * Path to cgi script on web server which returns file list.
     */
    public final String fileListPath = "/cgi-bin/me-list-j2me.cgi";

    /**
     * Path to cgi script on web server which receives uploaded files.
     */
    public final String uploadPath = "/cgi-bin/me-upload-j2me.cgi";

    public final String midiFolderPath = "/midifiles";

    /**
     * Every successful open returns openedState, so handle values do not tell files apart; read,
     * write and close2 only compare against the current value.
     */
    public final int noHandle = -1;
    public final int openedState = 1;
    private int handle = noHandle;
    private HttpConnection connection = null;
    private InputStream input = null;
    private DataOutputStream output = null;
    private boolean uploading = false; // in uploading mode

    private boolean atRoot = false;

    /**
     * Reply from the most recent upload; close2 fills it and getContent returns it.
     */
    private String content = "";

    /**
     * A directory longer than one character lists the files in that folder, while "/" or "" asks
     * for the top-level folder list. The path is stored as given, and FileChooser reads it back
     * through getCurrentPath.
     */
    public String[] listEntries(String directory) throws IOException {
        currentPath = directory;
        if (directory.length() > 1) {
            return listFolder(directory);
        } else {
            atRoot = true;
            return listRootFolders(directory);
        }
    }

    public boolean isFolder(String path) throws IOException {
        char lastchar;
        path = path.trim();
        lastchar = path.charAt(path.length() - 1);
        // Only a dot decides: "/Sounds/" is a folder and "/Sounds/a.mid" a file, with no query to
        // the server.
        if (path.indexOf('.') == -1) {
            return true;
        }
        return false;
    }

    public int write(int handle, byte[] src, int offset, int length) throws IOException {
        if (handle == this.handle) {
            output.write(src, offset, length);
            return 0;
        } else {
            throw new IOException("RemoteFile: Can't write:");
        }
    }

    public int read(int handle, byte[] dst, int offset, int length) throws IOException {
        // Returns the stream's count, -1 at end of data; an upload has no input, so reads then
        // throw.
        if (handle == this.handle && input != null) {
            return input.read(dst, offset, length);
        } else {
            throw new IOException("RemoteFile: Can't read");
        }
    }

    /**
     * A handle other than the current one is ignored and 0 is still returned.
     */
    public int close2(int handle) throws IOException {
        if (this.handle == handle) {
            if (input != null) input.close();
            // For an upload, closing the output ends the POST body, and the response is then read
            // one byte at a time into content, each byte becoming one char.
            if (output != null) {
                output.close();
                StringBuffer reply = new StringBuffer();
                int c;
                DataInputStream in;
                InputConnection inConn = (InputConnection) connection;
                in = new DataInputStream(inConn.openInputStream());
                while ((c = in.read()) != -1) {
                    reply.append((char) c);
                }
                content = reply.toString();
                in.close();

            }
            if (connection != null) connection.close();
            // After the reset, read and write with the old handle value throw until the next open.
            this.handle = noHandle;
        }
        return 0;
    }

    public String getContent() {
        return content;
    }

    public int getLength2(int handle) throws IOException {
        if (this.handle == handle) {
            // Uses the length the connection reports, which is -1 when the server gives none.
            return (int) ((ContentConnection) connection).getLength();
        } else {
            throw new IOException("RemoteFile: lenght()");
        }
    }

    public int deleteFile(String name) throws IOException {
        //remotefile cannot delete files.
        return 0;
    }

    /**
     * Opening the input stream right away sends the GET request, which is HttpConnection's default
     * method, so read() can start at once.
     */
    private int openConnection(String fileName) throws IOException {
        connection = null;
        input = null;
        connection = (HttpConnection) Connector.open(fileName);
        // Set the request headers
        connection.setRequestProperty("User-Agent",
                "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "en-US");
        input = ((InputConnection) connection).openInputStream();
        if (input == null) throw new IOException("RemoteFile: open()");
        output = null;
        ContentConnection cc = (ContentConnection) connection;
        String type = cc.getType();
        handle = openedState;
        return handle;
    }

    public int openFile(String path, boolean uploadingMode) throws IOException {
        uploading = uploadingMode;
        connection = null;
        input = null;
        int res = noHandle;
        if (!uploading) {
            String fileName;
            // Absolute URLs are used as given; any other path is appended to the base URL and
            // midiFolderPath, so "/Sounds/a.mid" becomes the base plus "/midifiles/Sounds/a.mid".
            if (path.startsWith("http://")) { // full path
                fileName = path;
            } else { // relative path
                fileName = baseUrl + midiFolderPath + path;
            }
            res = openConnection(fileName);
        } else {
            connection = (HttpConnection) Connector.open(baseUrl + uploadPath);

            connection.setRequestMethod(HttpConnection.POST);
            // Set the request headers
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");

            String fileName = path;

            // Only the base name is sent: for "/Sounds/tune.MID" namePos is 8 and extPos 12,
            // giving "tune". The name is rejected if it contains ';', which ends the name in the
            // body, or if namePos >= extPos, as in "/Sounds/.MID".
            int extPos = fileName.lastIndexOf('.'); //first non-ext character
            if (extPos < 0) {
                extPos = fileName.length();
            }
            int namePos = fileName.lastIndexOf('/'); //first name character
            if (namePos < 0) {
                namePos = 0;
            } else {
                namePos = namePos + 1;
            }

            if ((fileName.indexOf(';') >= 0) || (namePos >= extPos))
            {
                connection.close();
                throw new IOException("incorrect name");
            }
            fileName = fileName.substring(namePos, extPos);

            OutputConnection occ = (OutputConnection) connection;
            output = new DataOutputStream(occ.openOutputStream());
            // The name and its terminator come first, so bytes from later write() calls follow
            // them in the body.
            output.write(fileName.getBytes());
            output.write(new byte[]{
                        0x3b
                    }); // the file name is terminated by ';'

            input = null;
            // No input stream exists until close2 opens one to read the reply.
            res = handle = openedState;

        }
        return res;
    }

    public int renameFile(String name) throws IOException {
        //remotefile does nothing.
        return 0;
    }

    public int createFolder(String pathname) throws IOException {
        //remotefile doesn't access filesystem.
        return 0;
    }

    protected String getBaseUrl() {
        return baseUrl;
    }

    public void flush() throws IOException {
        if (output != null) {
            output.flush();
        }
    }

    /**
     * The directory argument is not sent; the folder script returns the whole top-level list.
     */
    private String[] listRootFolders(String directory) throws IOException {
        String list[] = null;
        String QRYSTR = baseUrl + folderListPath;
        String buf = fetchText(QRYSTR, null, null); // no params
        list = splitEntries(buf, ';');
        return list;
    }

    private String[] listFolder(String directory) throws IOException {
        // The folder is the text between the first and last '/': "/Sounds/" gives "Sounds" and
        // "/a/b/" gives "a/b". The directory needs at least two '/' characters, or substring
        // throws.
        int q2 = directory.lastIndexOf('/');
        int q1 = directory.indexOf('/');
        String folder = directory.substring(q1 + 1, q2);
        String list[] = null;
        String QRYSTR = baseUrl + fileListPath	+ "?folder=" + folder;
        String buf = fetchText(QRYSTR, "folder", directory);
        list = splitEntries(buf, ';');
        return list;
    }

    /**
     * Only text followed by a separator counts: "a;b;" gives {"a","b"}, "a;b" gives {"a"}, an
     * empty reply gives an empty array, and ";;" gives two empty strings.
     */
    private String[] splitEntries(String s, char sep) {
        int count = 0;
        for (int i=0; i<s.length(); i++) {
            if (s.charAt(i) == sep) count++;
        }
        String entries[] = new String[count];
        int start = 0, semi;
        for (int j=0; j<count; j++) {
            semi = s.indexOf(sep, start);
            entries[j] = s.substring(start, semi);
            start = semi+1;
        }
        return entries;
    }

    /**
     * Every failure, from opening to reading, is rethrown as one IOException with a generic
     * message. The status is read but does not stop the body from being returned. The finally
     * block closes the stream and the connection on both paths.
     */
    private String fetchText(String QRYSTR, String parm, String value) throws IOException {
        DataInputStream in = null;
        connection = null;
        input = null;
        int status = -1;
        String contentType = null;
        String responseMessage = "n/a";

        try {
            connection = (HttpConnection) Connector.open(QRYSTR);
            connection.setRequestMethod(HttpConnection.GET);
            // Set the request headers
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0 Tunebox");
            connection.setRequestProperty("Content-Language", "en-US");
            status = connection.getResponseCode();
            responseMessage = "" + status + " " +
                    connection.getResponseMessage();
            // Get the reply
            in = new DataInputStream(((InputConnection) connection).openInputStream());

            contentType = ((ContentConnection) connection).getType();
            StringBuffer reply = new StringBuffer();
            int c;
            // Each byte becomes one char, so multi-byte characters in a name arrive split.
            while ((c = in.read()) != -1) {
                reply.append((char) c);
            }
            in.close();
            return reply.toString();
        } catch (Exception ioe) {
            throw new IOException("try later");
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
