package nxm.sys.libg;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** A Swing pop-up message box. */
public class MJPopup {
  private final JDialog dialog;

  private MJPopup(JDialog dialog) { this.dialog = dialog; }

  /** An OK box; type is a JOptionPane message type (-1 plain, 0 error, 1 information, 2 warning). */
  public static MJPopup createOk(Component parent, String title, int type, String text) {
    return new MJPopup(new JOptionPane(text, type).createDialog(parent, title));
  }

  /** Shows the box: mode 0 returns at once, any other mode waits until it is closed. */
  public void display(int mode) {
    dialog.setModal(mode != 0);
    if (mode == 0) SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    else dialog.setVisible(true);
  }
}
