package nxm.sys.libg;

import java.applet.Applet;

import nxm.sys.lib.Shell;

/** The project's applet: the default main class of the applet page; runs the page's CMD. */
public class MApplet extends Applet {

  @Override
  public void start() {
    String cmd = getParameter("CMD");
    if (cmd != null) Shell.runCommand(Shell.getSharedMidasContext(), cmd);
  }
}
