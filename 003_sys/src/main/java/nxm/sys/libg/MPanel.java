package nxm.sys.libg;

import javax.swing.JPanel;

/** The panel of a project window: knows its window, which is active while the panel is shown,
    and passes F1 to the macro through a HelpKeyListener. */
public class MPanel extends JPanel {
  /** The window this panel belongs to. */
  public MWindow MW;

  public MPanel(MWindow mw) {
    MW = mw;
    mw.panel = this;
    addKeyListener(new HelpKeyListener(mw));
  }

  @Override
  public void addNotify() { super.addNotify(); MW.pactive = true; }

  @Override
  public void removeNotify() { MW.pactive = false; super.removeNotify(); }
}
