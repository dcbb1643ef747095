package nxm.ice.net;

import nxm.ice.lib.Archiver;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

//============================================================================

/** HArchive handles requests for the Archive base.
---------------------------------------------------------------------------
*/
public class HArchive extends HSource {

//-------------private---------------------
private Midas M;
private static boolean debug = false;

//-------------constructor-----------------
//constructs source given its name (a trailing '/' is added
//if missing) and the Midas context
public
HArchive(String name, Midas M) {
	if (!name.endsWith("/")) name += '/';
	this.name = name;
	this.M = M;
	}

//-------------handleHeadRequest-----------------
/** This method gets called when we need to handle HEAD requests.
@return true if we respond to them, false if not.
*/
//----------------------------------------------------------------------------
public boolean
handleHeadRequest()
{
return true;
}


//-------------handleRequest-----------------
/** Handle HTTP request.
@param uri the request
@param hp the page used to read the request and write the response
*/
public void
handleRequest(String uri, HPage hp)
{
Archiver archiver = null;
BaseFile baseFile = null;
String name = getName();
String path = uri.substring(name.length());

	int qPos = path.indexOf('?');
	boolean hasArgs = qPos > 0;
	if (hasArgs) {
		path = path.substring(0, qPos) + "{" +
			path.substring(qPos+1).replaceAll("&", ",") + "}";
		}

	boolean isImport = path.startsWith("Import/");
	boolean isExport = path.startsWith("Export/");

// A '..' segment would lead out of the served folder: such a path is not found.
boolean isOpen = !("/" + path + "/").contains("/../");
boolean isHeadRequest = hp.getMethod().equals("HEAD");

long offset = (long)hp.getHeaderD("Range");
if (offset < 0) offset = 0;  /* no header means start of file */
int bytes = 0;
long tbytes = 0;

	if (debug) Shell.writeln("HArchive.handle() "
		+ hp.getMethod() + " path=" + path);

byte[] header = new byte[512];

	if (isImport && hp_read(header, 0, 512, hp) < 512) isOpen = false;  /* no whole header */

	if (isOpen && (isImport || isExport)) {
		int dir = isImport ? 1 : (isExport ? -1 : 0);
		archiver = Archiver.openForExport(M, path.substring(7), header, dir);
		isOpen = archiver.isOpen;
		tbytes = archiver.getExportSize();
		}
	else if (isOpen) {
		baseFile = new BaseFile(M, path);
		isOpen = baseFile.open(33);
		tbytes = (long) baseFile.getSize();
		baseFile.seek(offset);
		}

	if (!isOpen) {
		hp.setStatus(404);
		hp.open();
		if (!isHeadRequest) hp.writeNotFound();
		hp.close();
		return;
		}

	if (debug) Shell.writeln("HArchive.handle() "
		+ hp.getMethod() + " path=" + path
		+ " off=" + offset + " size=" + tbytes);

	if (offset > 0)
		hp.setContentRange(offset, tbytes-1, tbytes);
	hp.setContentType("application/octet-stream");
	hp.setContentLength(tbytes-offset);

	if (!isHeadRequest) {
		int bufsize = 1024 * 1024;
		byte[] buf = new byte[bufsize];

		hp.open();

		if (isImport) {
			hp.write(header, 0, 512);
			hp.flush();
			offset = 512;
			}

		while (offset < tbytes)
			{
			bytes = (int) Math.min(tbytes - offset, bufsize);
			if (isImport)
				bytes = hp_read(buf, 0, bytes, hp);
			else if (isExport)
				bytes = archiver.readExport(buf, offset, bytes);
			else
				bytes = baseFile.read(buf, 0, bytes);
			if (bytes <= 0) break;  /* the body or file ended early */
			if (isImport)
				archiver.writeExport(buf, bytes);
			else if (hp.write(buf, 0, bytes) < 0)
				break;
			offset += bytes;
			}

		hp.close();
		}
	else
		{
		hp.open();
		hp.close();
		}

if (baseFile != null) baseFile.close();
if (archiver != null) archiver.close();
}


//-------------hp_read-----------------
/** Read from HTTP post.
*/
public int
hp_read(byte[] buf, int off, int bytes, HPage hp)
{
int total = 0;
try {
	while (total < bytes)
		{
		int status =
		hp.getInputStream().read(buf, total, bytes - total);
		if (status > 0) { total += status; continue; }

		if (status == 0) {
			Thread.sleep(1, 0);
			continue;
			}
		if (status < 0) break;
		}
	}catch (Exception e) { if (total == 0) total = -1; }
return total;
}
}
//===========================================================================
