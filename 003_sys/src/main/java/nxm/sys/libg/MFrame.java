package nxm.sys.libg;

import java.awt.Frame;

/** The project's AWT top-level frame, holding the window it shows. */
public class MFrame extends Frame {
  /** The window this frame holds. */
  public MWindow MW;

  public MFrame(MWindow mw, String title) {
    super(title);
    MW = mw;
  }
}
