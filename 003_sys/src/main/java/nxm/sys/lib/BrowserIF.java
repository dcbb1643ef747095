package nxm.sys.lib;

import java.applet.Applet;
import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

/** This class stores the vendor and version of the
  * browser (or browser substitute) used to run MIDAS. */
public class BrowserIF {
    /** The vendor of the browser */
    public String vendor;
    /** The version of the browser */
    public String version;
    /** The location the Applet/Midas was loaded from. This is either an HTTP
      * URL such as 'http://www.host.example/applet', or a local directory such
      * as 'e:/path/dir'. This value is set to 'null' if no such location can
      * be determined. */
    public String codebase;
    /** Access to the browser, may be NULL */
    public AppletContext context;
    /** Access to the Midas class */
    Midas  M;

    /** Retrieve the current browser vendor and version
      * information. This may only work if Midas is running as an applet. */
    public void open(Midas midas, Applet applet)
    {
	URL url;

	M = midas;
	context = applet.getAppletContext();

	url = applet.getCodeBase();
	if(url == null) {
	    codebase = null;
	} else {
	    codebase = url.toString();

	    // A "file:" codebase is turned into a local path. "file:/e|/path/dir" gives "e:/path/dir",
	    // and "file:/usr/dir" gives "/usr/dir".
	    if(codebase.startsWith("file:")) {
		// A '|' at index 7 marks a drive letter at index 6, so that letter, a colon and the rest
		// after the bar are joined.
		if(codebase.charAt(7) == '|') {
		    codebase = codebase.charAt(6) + ":" +
			codebase.substring(8);
		} else {
		    codebase = codebase.substring(5);
		}
	    }
	}

	// A denied property read sets vendor to "AppletViewer", so isAppletViewer() then returns true.
	try {
	    // Try to obtain extra information about the browser.

	    vendor = System.getProperty("browser");
	    version = System.getProperty("browser.version");

	} catch (SecurityException e) {
	    // If we end up here it means that the browser does NOT allow
	    // Java applets to obtain extra information about their
	    // environment.

	    vendor = "AppletViewer";
	    
	} catch (Exception e) {
	    // This is some other type exception

	    if (e.getClass().getName().equals( "netscape.security.ForbiddenTargetException")) {
		// The exception is matched by class name, so the Netscape class need not be loadable.
		System.out.println("No privilege to access local environment");
	    }
	    
	    else {
		System.out.println("Exception " + e + " in BrowserIF");
	    }
	    
	}

	// After open() both fields are never null, so the is*() tests can call startsWith safely.
	if (vendor == null)
	    vendor = "Unknown";
	if (version == null)
	    version = "Unknown";
    }

    /** Show the given HTML page in the Midas viewing window.
      * This requires the Applet to be running in a browser context. */
    public void showPage(String name) {
        // All pages go to one named target window, so later pages replace earlier ones.
        showPage(name, "NeXtMidas-Documents");
    }


    /** Show the given HTML page in the given window.
      * This requires the Applet to be running in a browser context. */
    public void showPage(String name, String target) {
        String fname = name;
        if (name.startsWith("//"))
          fname = "http:" + name;
        else if (name.startsWith("/"))
          fname = "file:" + name;
	else if(name.charAt(1) == ':')
	    fname = "file:/" + name.charAt(0) + "|" + name.substring(2);

        try {
          URL urlnew = new URL(fname);
          context.showDocument(urlnew,target);
        } catch (MalformedURLException error) {
          System.out.println("Problem displaying page: "+name);
        }
    }

    /** If TRUE is returned then the Applet/Midas is running in a browser */
    public boolean isEnabled() {
        return context != null;
    }

    /** If TRUE is returned then the Applet/Midas is running in the netscape
      * browser */
    public boolean isNetscape() {
	if (context == null) return false;
	return vendor.startsWith("Netscape");
    }

    /** If TRUE is returned then the Applet/Midas is running in the Internet
      * Explorer browser */
    public boolean isIE() {
	if (context == null) return false;
	return vendor.startsWith("Microsoft");
    }

    /** If TRUE is returned then the Applet/Midas is running in the
      * AppletViewer */
    public boolean isAppletViewer() {
	if (context == null) return false;
	return vendor.startsWith("AppletViewer");
    }

     /** If TRUE is returned then the Applet/Midas is running in the HTML viewer */
    public boolean isViewer() {
	// The context test comes first, so the results lookup is reached only inside a browser.
	if (context == null) return false;
	return "HTML".equals(M.results.getString("ENV.VIEW"));
    }

     /** If TRUE is returned then the Applet/Midas is running in the Java
      * plug-in */
    public boolean isPlugin() {
	if (context == null) return false;
	return vendor.startsWith("sun.plugin");
    }

}
