package nxm.sys.libg;

import javax.swing.JTextField;

import nxm.sys.inc.MessageHandler;

/** A one-line text prompt. Alone, Enter sends the text as a message named after the label and
    closes the prompt. */
public class GPrompt extends GWidget {
  /** The text field. */
  final JTextField field;

  /** @param parent  the plot (shown alone) or the GDialog holding the prompt */
  public GPrompt(MWindow parent, String label, String initial, int flags, MessageHandler h) {
    super(parent, label, flags, h);
    field = new JTextField(initial, 20);
    field.addActionListener(e -> {
      send(0, field.getText());
      if (alone) close();
    });
    box.add(field);
    if (alone) showAlone(label);
  }

  @Override
  public Object getValue() { return field.getText(); }
}
