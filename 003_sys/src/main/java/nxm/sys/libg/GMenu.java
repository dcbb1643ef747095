package nxm.sys.libg;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import nxm.sys.inc.MessageHandler;

/** A menu of the items of a comma list. Alone it pops up at the pointer of its plot; in a
    dialog it is a row of check boxes or radio buttons. The reply is named after the menu: for a
    single choice info is the item's 1-based index and data the item in upper case; for a
    multi-select menu (flags bit MULTI) info is the mask of the set items (bit 0 = first item)
    and data their names. */
public class GMenu extends GWidget {
  /** Flags bit of a multi-select menu. */
  public static final int MULTI = 1024;

  private final String[] items;
  private final boolean multi;
  private int value;
  /** The items' buttons. */
  final AbstractButton[] buttons;
  /** The pop-up of a menu shown alone. */
  JPopupMenu menu;

  /** @param initial  the current choice (1-based, 0 none) or, multi-select, the current mask */
  public GMenu(MPlot parent, String name, String items, int initial, int flags, MessageHandler h) {
    super(parent, name, flags, h);
    this.items = items.split(",");
    multi = (flags & MULTI) != 0;
    value = initial;
    buttons = new AbstractButton[this.items.length];
    ButtonGroup group = new ButtonGroup();
    if (alone) menu = new JPopupMenu(name);
    for (int i = 0; i < buttons.length; i++) {
      String text = this.items[i].startsWith("~")? this.items[i].substring(1) : this.items[i];
      AbstractButton b;
      if (alone) b = multi? new JCheckBoxMenuItem(text) : (initial > 0)? new JRadioButtonMenuItem(text) : new JMenuItem(text);
      else if (multi) b = new JCheckBox(text);
      else group.add(b = new JRadioButton(text));
      b.setSelected(multi? (initial & (1 << i)) != 0 : initial == i + 1);
      final int n = i + 1;
      b.addActionListener(e -> choose(n));
      buttons[i] = b;
      if (alone) menu.add(b); else box.add(b);
    }
    if (alone) SwingUtilities.invokeLater(() -> {
      Component c = (MP == null)? null : MP.panel;
      if (c != null && c.isShowing()) menu.show(c, MP.px, MP.py);
    });
  }

  private void choose(int n) {
    if (multi) {
      value = buttons[n - 1].isSelected()? value | (1 << (n - 1)) : value & ~(1 << (n - 1));
      send(value, getValue());
    } else {
      value = n;
      send(n, items[n - 1].toUpperCase());
    }
  }

  /** The chosen item or, multi-select, the set items as a comma list. */
  @Override
  public Object getValue() {
    if (!multi) return (value > 0 && value <= items.length)? items[value - 1] : "";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.length; i++) {
      if ((value & (1 << i)) != 0) sb.append(sb.length() > 0? "," : "").append(items[i]);
    }
    return sb.toString();
  }
}
