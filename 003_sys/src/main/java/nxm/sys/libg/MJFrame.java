package nxm.sys.libg;

import javax.swing.JFrame;

/** The project's Swing top-level frame, holding the window it shows. */
public class MJFrame extends JFrame {
  /** The window this frame holds. */
  public MWindow MW;

  public MJFrame(MWindow mw, String title) {
    super(title);
    MW = mw;
  }
}
