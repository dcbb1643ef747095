package nxm.ice.net;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

//============================================================================

/** HMessage puts messages from HTTP requests on the macro's message queue.
---------------------------------------------------------------------------
*/
public class HMessage extends HSource {

//-------------private---------------------
private Midas M;
private static boolean debug = false;

//-------------constructor-----------------
//constructs source given its name (a trailing '/' is added
//if missing) and the Midas context
public
HMessage (String name, Midas M) {
	if (!name.endsWith("/")) name += '/';
	this.name = name;
	this.M = M;
	}

//-------------handleRequest-----------------
/** Handle HTTP request.
@param uri the request
@param hp the page used to write the response
*/
public void
handleRequest(String uri, HPage hp)
{
if (debug) Shell.writeln("HMessage.handle() " + uri);

int qPos = uri.indexOf('?');
String query = (qPos < 0)? "" : uri.substring(qPos+1);
	
Table table  = new Table(query);

	String name = table.getS("NAME");
	int info = table.getL("INFO", 0);
	Object data = table.getO("DATA");
	
	if (name != null) M.macro.queue.put(name, info, data);
	
hp.setContentType("text/plain");
hp.open();
hp.write("MSG?" + query);
hp.close();

}
}
//===========================================================================
