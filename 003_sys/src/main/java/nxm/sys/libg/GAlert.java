package nxm.sys.libg;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;

/** An alert: a text with a row of buttons. A button sends a message named after the alert, with
    the button's 1-based index in info and its name (upper case) in data, and closes the alert. */
public class GAlert extends GWidget {
  /** The buttons. */
  final JButton[] buttons;

  public GAlert(MPlot parent, String name, String text, String buttons, int a, int b, MessageHandler h) {
    super(parent, name, 0, h);
    String[] list = buttons.split(",");
    this.buttons = new JButton[list.length];
    box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
    box.add(new JLabel(text));
    JPanel bar = new JPanel();
    for (int i = 0; i < list.length; i++) {
      final int n = i + 1;
      final String button = list[i];
      bar.add(this.buttons[i] = new JButton(button));
      this.buttons[i].addActionListener(e -> { send(n, button.toUpperCase()); close(); });
    }
    box.add(bar);
    if (alone) showAlone(name);
  }
}
