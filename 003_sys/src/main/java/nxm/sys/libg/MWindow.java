package nxm.sys.libg;

import java.awt.Component;

import nxm.sys.inc.MessageHandler;

/** Base class of the project's windows and widgets: the plot, its dialogs and widgets. */
public class MWindow {
  /** The handler that gets this window's messages (usually the owning command). */
  public MessageHandler mh;
  /** True while the window's panel is on screen. */
  public boolean pactive;
  /** The component that shows this window. */
  public Component panel;
  /** Last pointer position in the panel, in pixels. */
  public int px, py;
}
