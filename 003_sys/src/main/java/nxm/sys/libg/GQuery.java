/*
 * Shows the readable bean properties of an object as name/value rows and lets properties with a
 * setter be edited. The constructor fills props from the target class, stopping at Object, and
 * adds one model row per entry, so row i is props[i]. An edit is passed to KeyObject.setKeys as a
 * one-entry Table keyed by the property name, then the getter is read again.
 */
package nxm.sys.libg;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/** A window listing the properties of an object (its getters) with their values; a value with
    a setter can be edited in place, which sets the property. */
public class GQuery extends GWidget {
  private final Object target;
  /**
   * Properties with a getter, in row order; isCellEditable and setValueAt index it by row.
   */
  private final List<PropertyDescriptor> props = new ArrayList<>();
  /** The property table. */
  final DefaultTableModel model;

  public GQuery(MPlot parent, String title, Object target, int flags, MessageHandler h) {
    super(parent, title, flags, h);
    this.target = target;
    try {
      for (PropertyDescriptor p : Introspector.getBeanInfo(target.getClass(), Object.class).getPropertyDescriptors()) {
        if (p.getReadMethod() != null) props.add(p);
      }
    } catch (Exception e) {
      // On failure props stays empty and the window shows a table with no rows.
      Shell.warning("Cannot query " + title + ": " + e);
    }
    model = new DefaultTableModel(new String[] { "Property", "Value" }, 0) {
      @Override
      public boolean isCellEditable(int row, int col) {
        return col == 1 && props.get(row).getWriteMethod() != null;
      }
      @Override
      public void setValueAt(Object value, int row, int col) {
        Table t = new Table();
        t.put(props.get(row).getName(), value);
        try {
          KeyObject.setKeys(GQuery.this.target, t);
        } catch (RuntimeException e) {
          Shell.warning("Cannot set " + props.get(row).getName() + ": " + e);
        }
        // Stores the value read back, not the one typed, so a failed or altered set shows the
        // property's actual value.
        super.setValueAt(read(props.get(row)), row, col);
      }
    };
    for (PropertyDescriptor p : props) model.addRow(new Object[] { p.getName(), read(p) });
    box.add(new JScrollPane(new JTable(model)));
    if (alone) showAlone(title);
  }

  private Object read(PropertyDescriptor p) {
    try {
      return p.getReadMethod().invoke(target);
    } catch (Exception e) {
      // A getter that throws shows as "?" instead of stopping the table from filling.
      return "?";
    }
  }
}
