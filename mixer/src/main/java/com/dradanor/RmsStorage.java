package com.dradanor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RMS <-> FileSystem interface.
 *
 */
public class RmsStorage
    extends FileSystem
{
    /** Internal reference to RMS record storage. */
    private RecordStore recordStore = null;

    /** Internal reference to RMS stream. */
    private InputStream recordInput = null;

    /** Id of the current record. */
    private int currentRecordId = 0;

    /**
     * List the RMS names.
     * @param startWith prefix to filter
     * @return array of stores' names
     * @exception IOException
     */
    public String[] listFiles( String startWith )
	throws IOException
    {
	// The prefix is not applied; the names of all record stores are returned. The RMS has no
	// folders, so the listing's path is empty.
	path = "";
	return RecordStore.listRecordStores();
    }

    /**
     * Returns the name (path) of the storage - if implemented.
     * @return user-friendly path to further refer, or null
     */
    public String getPath() {
        return path;
    }

    /**
     * Find out whether given path refers a folder.
     * @param url the path
     * @return true if path reffers to a folder
     * @exception IOException if something gone wrong
     */
    public boolean isFolder( String url )
	throws IOException
    {
        return false;
    }

    /**
     * Writes the data to the storage.
     * @param handle handle of the opened file (limitation: one file at a time)
     * @param buffer what we hold here...
     * @param offset skip that many
     * @param length so much bytes
     * @return if nonzero is returned then it's an error code
     * @exception IOException if some I/O exception occurs
     */
    public int write( int handle, byte[] buffer, int offset, int length )
	throws IOException
    {
	// Only one store is open at a time, so the handle argument is not used here or in read, close2
	// or getLength2.
	if( recordStore != null )
	    try {
		// Every call adds a separate record. A file written in several calls becomes several
		// records, yet opening it for reading exposes only the first record found.
		recordStore.addRecord( buffer, offset, length );
		return 0;
	    } catch( RecordStoreException e ) {
		throw new IOException( e.getMessage() );
	    }
	throw new IOException( "не открылся" );
    }

    /**
     * Read the data from the RMS storage.
     * @param handle handle of the file from where we read
     * @param buffer where we read to
     * @param offset starting with...
     * @param length count of bytes to read
     * @return < 0 if it's an error code, otherwise number of actually read bytes
     * @exception IOException if some I/O error occurs
     */
    public int read( int handle, byte[] buffer, int offset, int length )
	throws IOException
    {
	// Only a store opened for reading with a record has a stream; -1 marks its end.
	if( recordInput != null )
	    length = recordInput.read( buffer, offset, length );
	else
	    throw new IOException( "не открылся" );

	return length;
    }

    /**
     * Closes C file handle.
     * @return if nonzero is returned then it's an error code
     * @exception IOException if some I/O exception occurs
     */
    public int close2( int handle )
	throws IOException
    {
	try {
	    if( recordStore != null ) {
		// Both references are cleared so later read/write calls throw until the store is opened
		// again.
		recordStore.closeRecordStore();
		recordStore = null;
		recordInput = null;
	    }
	} catch( RecordStoreException e ) {
	    throw new IOException( e.getMessage() );
	}
	return 0;
    }

    /**
     * Returns length of the stream.
     * @param handle handle of the file from where we read
     * @return length of the stream, or an error code specified negative
     * @exception IOException
     */
    public int getLength2( int handle )
	throws IOException
    {
	if( recordInput != null )
	{
	    try {
		// This is the size of the record that open2 picked for reading; with no record read,
		// 0 is returned instead.
		return recordStore.getRecordSize( currentRecordId );
	    } catch( RecordStoreException e ) {
		throw new IOException( e.getMessage() );
	    }
	} else
	    return 0;
    }

    /**
     * Checks that the given store exists; RMS has no folders.
     * @param dir path and store name
     * @return 0 if the store exists, -1 otherwise
     * @exception IOException
     */
    public int createFolder( String dir )
	throws IOException
    {
	dir = stripPath( dir );
	RecordStore rs = null;
	try {
	    // Opened with createIfNecessary false, so a missing store is reported as -1 instead of
	    // being created. Open errors are swallowed and leave rs null.
	    rs = RecordStore.openRecordStore( dir, false );
	} catch( RecordStoreException e ) {
	}
	if( rs != null )
	    try {
		rs.closeRecordStore();
	    } catch( RecordStoreException e ) {
	    }
	else
	    return -1; // not found

        return 0;
    }

    /**
     * Opens given C file handle.
     * @param filename file name / full path
     * @param write open file for writing?
     * @return if nonzero is returned then it's an error code
     * @exception IOException if some I/O error occurs
     */
    public int open2( String filename, boolean write )
	throws IOException
    {
	filename = stripPath( filename );
	// path is set before opening, so getPath reports the name even if opening then fails.
	path = filename;
	// A store holds one file, so writing starts on a new store.
	if( write )
	    remove( filename );
	try {
	    // With write true a missing store is created; with write false a missing store throws.
	    recordStore = RecordStore.
		openRecordStore( filename, write );

	    if( recordStore != null ) {
		if( write )
		    ;
		else {
		    // With no filter and no comparator, RMS gives no defined record order, so "first"
		    // means the first one enumerated.
		    RecordEnumeration re =
			recordStore.enumerateRecords( null, null, false );

		    if( re.hasNextElement() )
		    {
			currentRecordId = re.nextRecordId();
			recordInput = new ByteArrayInputStream(
			    recordStore.getRecord( currentRecordId ) );
		    }
		}

		return 0;
	    } else
		throw new IOException( "не найден в RMS" );

	} catch( RecordStoreException e ) {
	    // Cleared so later calls see no open store after a failed open.
	    recordStore = null;
	    throw new IOException( e.toString() + " открываем.." );
	}
    }

    /**
     * Removes the file from the file system.
     * @param file file identifier
     * @return successful or not
     * @exception IOException if not
     */
    public int deleteFile( String file )
	throws IOException
    {
	return 0;
    }

    /**
     * Removes the storage from the file system.
     * @param file file identifier (RMS name (not full path))
     * @return successful or not
     * @exception IOException if not
     */
    public int remove( String file )
	throws IOException
    {
	file = stripPath( file );
	try {
	    // A missing store or a failed delete is ignored, so the result is always 0.
	    RecordStore.deleteRecordStore( file );
	} catch( RecordStoreException e ) {
	}

	return 0;
    }

    /**
     * Returns URL part for filesystem: name. For RMS there is no such thing.
     * @return empty string
     */
    protected String getRootUrl() {
	return "";
    }

    /**
     * Returns default folder for given filesystem.
     * @return user-friendly path to user's folder, or null
     */
    public String getDefaultFolder() {
        return path;
    }

    /**
     * Returns response for the last operation.
     * @return response specific to RMS
     */
    public String getResponse() {
        return "успешно сохранено в RMS";
    }

    /**
     * Strip the path and return the simple file name.
     * @param path full path name
     * @return simle file name
     */
    public static String stripPath( String path ) {
        int i = path.lastIndexOf( '/' );
        // The test is i > 0, so a slash at index 0 is kept: "a/b/song" gives "song", but "/song"
        // stays "/song".
        if( i > 0 )
            path = path.substring( i + 1 );
        return path;
    }

    /**
     * Opens the store and returns a stream over its first record.
     * @param url store name / full path
     * @return stream of the first record, or null if the store is empty
     * @exception IOException if the store can't be opened
     */
    public InputStream openInputStream2( String url )
	throws IOException
    {
	url = stripPath( url );
	path = url;
	try {
	    // The store stays open after this returns; close2 must be called to release it.
	    recordStore = RecordStore.
		openRecordStore( url, false );

	    if( recordStore != null ) {
		RecordEnumeration re =
		    recordStore.enumerateRecords( null, null, false );

		if( re.hasNextElement() )
		{
		    currentRecordId = re.nextRecordId();
		    // The stream reads the byte array returned by getRecord, not the live record.
		    return new ByteArrayInputStream(
			recordStore.getRecord( currentRecordId ) );
		}

		return null;
	    } else
		throw new IOException( "не найден в RMS" );

	} catch( RecordStoreException e ) {
	    recordStore = null;
	    throw new IOException( e.toString() + " открываем.." );
	}
    }
}
