/*
 * Implements FileSystem by delegating to the Siemens File API with numeric file handles. Names
 * that contain '/' or '\\' get the "e:" prefix and bare names are passed unchanged, so
 * "/music/a.mid" becomes "e:/music/a.mid" while "a.mid" stays as it is. listFiles, isFolder and
 * deleteFile add the prefix to every name.
 */
package com.dradanor;

import com.siemens.mp.io.File;

import java.io.IOException;

public class SiemensFileStorage extends FileSystem {
	private String currentPath= null;
    /**
     * One instance serves every open handle; the fd values come from its open call.
     */
    private File file = new File();    
    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#listFiles(java.lang.String)
     */
    public String[] listFiles(String pathName) throws IOException {
        path = pathName;
        return File.list(getRootUrl() + pathName);    	
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#isFolder(java.lang.String)
     */
    public boolean isFolder(String pathName) throws IOException {
        return File.isDirectory(getRootUrl() + pathName);

    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#write(int, byte[], int, int)
     */
    public int write(int fd, byte[] buf, int offset, int len) throws IOException {
        return file.write(fd, buf, offset, len);
    }

	/* (non-Javadoc)
	 * @see com.dradanor.FileSystem#read(int, byte[], int, int)
	 */
	public int read(int fd, byte[] buf, int offset, int len) throws IOException {
		return file.read(fd, buf, offset, len);
	}

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#close2(int)
     */
    public int close2(int fd)  throws IOException {
        return file.close(fd);
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#getLength2(int)
     */
    public int getLength2(int fd) throws IOException {
        return file.length(fd);
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#createFolder(java.lang.String)
     */
    public int createFolder(String pathName) throws IOException {        
    	// Creates nothing: it returns the File.exists result for the name, with the same prefix
    	// rule as open2.
    	String s = pathName;
		if (s.indexOf('/')>=0 || s.indexOf('\\')>=0) 
    		return File.exists(getRootUrl() + pathName);
    	else    		
    		return File.exists(pathName);
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#open2(java.lang.String, boolean)
     */
    public int open2(String fullpath, boolean aCreate) throws IOException {        
    	// aCreate is ignored. The resolved name is stored so getDefaultFolder can report it.
    	if (fullpath.indexOf('/')>=0 || fullpath.indexOf('\\')>=0)
    		currentPath = getRootUrl() + fullpath;
    	else
    		currentPath = fullpath;
        return file.open(currentPath);
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#deleteFile(java.lang.String)
     */
    public int deleteFile(String fullpath) throws IOException {        
    	// Deletes nothing; it returns the File.checkFileName result for the prefixed name.
    	return File.checkFileName(getRootUrl() + fullpath);
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#remove(java.lang.String)
     */
    public int remove(String fullpath) throws IOException {  // erase file!  
    	if (fullpath.indexOf('/')>=0 || fullpath.indexOf('\\')>=0)
    		return File.delete(getRootUrl() + fullpath);
    	else
    		return File.delete(fullpath);
    }

    /* (non-Javadoc)
     * @see com.dradanor.FileSystem#getRootUrl()
     */
    protected String getRootUrl() {
        return "e:";
    }

    public String getResponse() {
		return "save ok";
	}
    
    public String getDefaultFolder() {
		return "file://" + currentPath;
	}
}
