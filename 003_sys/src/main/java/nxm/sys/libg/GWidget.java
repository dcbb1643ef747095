package nxm.sys.libg;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

/** Base class of the dialog widgets. A widget is shown alone near the pointer of its plot, or
    as one row of a GDialog. Alone, its reply goes to its handler as a message named after it
    (upper case); in a dialog, the dialog replies for all its widgets. */
public class GWidget extends MWindow {
  /** The name given; also the reply's name and the key in a dialog's reply. */
  protected String name;
  /** Title shown beside the widget in a dialog. */
  protected final JLabel title;
  /** The widget's own panel. */
  protected final MPanel box;
  /** The plot it pops up on, or null. */
  protected MPlot MP;
  /** The dialog holding it, or null. */
  protected GDialog dialog;
  /** True when the widget is shown alone. */
  protected boolean alone;
  protected int flags;
  /** The window of a widget shown alone. */
  protected JDialog window;

  /** @param parent  the plot (shown alone), the GDialog holding it, or null (added later) */
  protected GWidget(MWindow parent, String name, int flags, MessageHandler h) {
    this.name = name;
    this.flags = flags;
    mh = h;
    title = new JLabel(name.trim());
    box = new MPanel(this);
    if (parent instanceof GDialog) {
      ((GDialog)parent).addWidget(this);
    } else if (parent != null) {
      alone = true;
      if (parent instanceof MPlot) MP = (MPlot)parent;
    }
  }

  public String getLabel() { return name; }

  public Object getValue() { return null; }

  public void setTitle(String text) { title.setText(text); }

  /** The value as text, so that a dialog's reply table reads a widget as its value. */
  @Override
  public String toString() { return String.valueOf(getValue()); }

  /** Sends the reply to the handler, unless a dialog replies for this widget. */
  protected void send(int info, Object data) {
    if (dialog == null && mh != null) {
      mh.processMessage(new Message(name.toUpperCase(), info, data, null, this, null));
    }
  }

  /** Shows the panel in its own window, near the pointer of the plot. */
  protected void showAlone(String text) {
    if (GraphicsEnvironment.isHeadless()) return;
    SwingUtilities.invokeLater(() -> {
      Component c = (MP == null)? null : MP.panel;
      if (window == null) {
        window = new JDialog((c == null)? null : SwingUtilities.getWindowAncestor(c), text);
        window.add(box);
      }
      window.pack();
      if (c != null && c.isShowing()) {
        Point p = c.getLocationOnScreen();
        window.setLocation(p.x + MP.px, p.y + MP.py);
      }
      window.setVisible(true);
    });
  }

  /** Closes the window of a widget shown alone. */
  protected void close() {
    SwingUtilities.invokeLater(() -> { if (window != null) window.dispose(); });
  }
}
