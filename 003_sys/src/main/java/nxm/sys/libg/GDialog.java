package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;

/** A dialog of widgets, one per row, with a row of action buttons. An action other than Cancel
    sends a message named after the dialog whose data is a Table holding DIALOG.VALUE (the
    action, upper case) and, for each widget, its trimmed upper-case LABEL (the widget) and
    LABEL.VALUE (its value). The sticky actions keep the dialog open. */
public class GDialog extends GWidget {
  private final List<GWidget> widgets = new ArrayList<>();
  private final JPanel form = new JPanel(new GridBagLayout());
  private final String sticky;
  private final int width, height;
  private String action = "";

  /** A notice: the text with an OK button. */
  public GDialog(MPlot parent, String text, int a, int b, int flags, MessageHandler h) {
    this(parent, text, 0, 0, "OK", "", flags, h);
    form.add(new JLabel(text));
    resize(1);
  }

  /** A form dialog; its widgets are added by their constructors or addWidget, and resize(1)
      shows it. */
  public GDialog(MPlot parent, String name, int width, int height, String actions, String stickyActions,
                  int flags, MessageHandler h) {
    super(null, name, flags, h);
    MP = parent;
    this.width = width;
    this.height = height;
    sticky = stickyActions;
    box.setLayout(new BorderLayout());
    box.add(form, BorderLayout.CENTER);
    JPanel bar = new JPanel();
    for (String act : actions.split(",")) {
      JButton b = new JButton(act);
      b.addActionListener(e -> act(act));
      bar.add(b);
    }
    box.add(bar, BorderLayout.SOUTH);
  }

  /** Attaches the dialog to a plot: it is shown on that plot. */
  public void addTo(MPlot plot) { MP = plot; }

  public void addWidget(GWidget w) {
    w.dialog = this;
    widgets.add(w);
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridy = widgets.size();
    gc.anchor = GridBagConstraints.WEST;
    form.add(w.title, gc);
    form.add(w.box, gc);
  }

  /** Fits the dialog to its widgets; mode 1 also shows it. */
  public void resize(int mode) {
    if (mode == 1) {
      showAlone(name);
      SwingUtilities.invokeLater(() -> window.setMinimumSize(new Dimension(width, height)));
    } else if (window != null) {
      SwingUtilities.invokeLater(window::pack);
    }
  }

  /** The last action, upper case. */
  @Override
  public Object getValue() { return action; }

  private void act(String act) {
    action = act.toUpperCase();
    if (!action.equals("CANCEL")) {
      Table t = new Table();
      t.put("DIALOG.VALUE", action);
      for (GWidget w : widgets) {
        // a value still being typed is taken now, not at the field's focus-lost commit
        if (w instanceof GValue) try { ((GValue)w).spinner.commitEdit(); } catch (ParseException e) { }
        String label = w.name.trim().toUpperCase();
        t.put(label, w);
        t.put(label + ".VALUE", w.getValue());
      }
      send(0, t);
    }
    if (Parser.find(sticky, act, 0) <= 0) close();
  }
}
