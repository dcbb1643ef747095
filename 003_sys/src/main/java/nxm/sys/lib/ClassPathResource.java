package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import nxm.sys.inc.InternalUseOnly;

/** 
 * An Input/Output resource located on the class path.
 */

public class ClassPathResource extends IOResource {

    /** The URL of the resource found on the class path */
    private URL  newurl;

    private String path_name;
    private IOResource resource;

    /** Set the URL location used for this I/O resource. */
    @Override
    public void setURL(String urlstr) {
	super.setURL(urlstr);  // getURL() names it in the warning below
	// Only the leading scheme is dropped, so "res:/a/b.txt" becomes "/a/b.txt".
	path_name = urlstr.replaceFirst("^\\w+:","");
	newurl = getResource(path_name, this.getClass());

	if(newurl != null) {
	    urlstr = newurl.toExternalForm();
	    // The class path URL is resolved again into a concrete resource, and every other method
	    // delegates to it. If nothing is found, only a warning is issued and resource is left as
	    // it was.
	    resource = M.getIO().findResource(urlstr, 0);
	} else {
	    M.warning("ClassPathResource: Error accessing Resource URL=" + 
		      getURL());
	}
    }


    /** A resource must exist before it can be used. The exists() method
      * returns TRUE/FALSE depending on whether Midas thinks the resource exists. */
    @Override
    public boolean exists() { 
	return resource != null && resource.exists();
    }

    /** Open the resource. Return TRUE if successful */
    @Override
    public boolean open() {
	// The wrappers below turn any exception into a warning plus a failure value: false, -1 or
	// null.
	boolean op = false;
	try { op = resource.open(); }
	catch(Exception e) { M.warning(e); }

	return op;
    }

    /** Read in a buffer of data. return the number of elements read. */
    @Override
    public int read(byte buf[],int boff,int bytes){
	int read = -1;
	try { read = resource.read(buf, boff, bytes); }
	catch(Exception e) { M.warning(e); }

	return read;
    }

    /** Write out a number of bytes. */
    @Override
    public int write(byte buf[],int boff,int bytes){
	int write = -1;
	try { write = resource.write(buf, boff, bytes); }
	catch(Exception e) { M.warning(e); }
	
	return write;
    }

    
    /** Seek to the given byte (0=start of file) */
    @Override
    public boolean seek(long off){
	boolean seek_flag = false;
	try { seek_flag = resource.seek(off); }
	catch(Exception e) { M.warning(e); }
	
	return seek_flag;
    }

    
    /** Return the names of the entries in the given directory */
    @Override
    public String[] getEntryList(FilenameFilter filter) {
	String[] entry = null;
	try { entry = resource.getEntryList(filter); }
	catch(Exception e) { M.warning(e); }
	
	return entry;
    }

    
    /** Close the resource */
    @Override
    public boolean close() {
	boolean close = false;
	try { 
	    close = resource.close(); 
	    // The fields are cleared only when close() does not throw. After that, setURL() must be
	    // called again before any other use.
	    newurl = null;
	    path_name = "";
	    resource =  null;
	}
	catch(Exception e) { M.warning(e); }
	
	return close;
    }

    
    /** Get the length of the resource in bytes */
    @Override
    public long getLength() { return resource.getLength(); }


    /** Determine the number of bytes which can be read without blocking */
    @Override
    public long avail() { return resource.avail(); }


    /** Determine when last modified */
    @Override
    public long lastModified() { return resource.lastModified(); }

    @Override
    public InputStream getInputStream() {
	return resource.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {	
	return resource.getOutputStream();
    }
    
    @Override
    public String toString() {
	return "ClassPathResource: " + resource.toString();
    }

    /** Get the given entry in the directory. Return NULL if not allowed */
    @Override
    public IOResource getEntry(String name) {
	return resource.getEntry(name);
    }

    /** Determine whether this I/O channel is a Container (or directory) */
    @Override
    public boolean isContainer() {
	return resource.isContainer();
    }

    @InternalUseOnly
    private InputStream getResourceAsStream(String pathName, Class<?> callingClass) {
	URL url = getResource( pathName,  callingClass);
	try {
	    // The caller owns the opened stream and must close it. It gets null when the resource is
	    // missing or cannot be opened.
	    return url != null ?  url.openStream() : null;
	}
	catch (IOException e) {
		M.warning(e);
	}
	return null;
    }

    @InternalUseOnly
    private URL getResource(String pathName, Class<?> callingClass){
	// The search order is the context loader, then the Shell loader, then the caller's loader,
	// then a search relative to the caller's package. Each loader is tried again without a leading
	// separator.
	URL url = Thread.currentThread().getContextClassLoader().getResource(pathName);
	// retry without the leading separator
	if (url == null && pathName.startsWith(File.separator))
	    url = Thread.currentThread().getContextClassLoader().getResource(pathName.substring(1));
	ClassLoader shellClassLoader = nxm.sys.lib.Shell.class.getClassLoader();
	// A null loader means the bootstrap loader, so the system loader is used in its place.
	if (shellClassLoader == null) {
	    shellClassLoader = ClassLoader.getSystemClassLoader();
	}
	if (url == null) {
	    url = shellClassLoader.getResource(pathName);
	}
	if (url == null && pathName.startsWith(File.separator)) {
	    url = shellClassLoader.getResource(pathName.substring(1));
	}
	if (url == null) {
	    ClassLoader cl = callingClass.getClassLoader();
	if (cl != null) {
		/* Search through the class loader's path */
		url = cl.getResource( pathName);
	}
	}
	if (url == null) {
	    /* Search relative to the calling class's package */
	    url = callingClass.getResource(pathName);
	}
	// The recursion runs at most once, because the new name starts with the separator.
	if (url == null && pathName != null && pathName.charAt(0) != File.separatorChar) {
	    /* Retry with a leading separator */
	    return getResource(File.separator + pathName,  callingClass );
	}	
	return url;
    }

}
