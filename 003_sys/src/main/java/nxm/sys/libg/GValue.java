package nxm.sys.libg;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nxm.sys.inc.MessageHandler;

/** A numeric value entry. Alone, every change of the value is sent as a message named after
    the entry, with the value in data. Format 'L' takes whole numbers. */
public class GValue extends GWidget {
  /** The entry field. */
  final JSpinner spinner;

  /** An entry with a format letter (L whole numbers, others decimal). */
  public GValue(MWindow parent, String name, double value, double min, double max, double step,
                 char format, int flags, MessageHandler h) {
    super(parent, name, flags, h);
    boolean whole = (format == 'L');
    double lo = Math.min(min, max), hi = Math.max(min, max);
    value = Double.isNaN(value)? 0 : value;
    if (lo <= hi) value = Math.max(lo, Math.min(hi, value));   // false when a bound is NaN
    if (Double.isNaN(step) || step <= 0) step = 1;
    SpinnerNumberModel model = whole
      ? new SpinnerNumberModel(Integer.valueOf((int)Math.round(value)), bound(lo, whole), bound(hi, whole),
                               Integer.valueOf(Math.max(1, (int)step)))
      : new SpinnerNumberModel(Double.valueOf(value), bound(lo, whole), bound(hi, whole), Double.valueOf(step));
    spinner = new JSpinner(model);
    spinner.setEditor(new JSpinner.NumberEditor(spinner, whole? "0" : "0.##########"));
    ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(12);
    spinner.addChangeListener(e -> send(0, getValue()));
    box.add(spinner);
    if (alone) showAlone(name);
  }

  /** An entry with no format letter, for a dialog (parent a GDialog, or null and added later). */
  public GValue(MWindow parent, String name, double value, double min, double max, double step,
                 int flags, MessageHandler h) {
    this(parent, name, value, min, max, step, 'D', flags, h);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static Comparable bound(double v, boolean whole) {
    if (Double.isNaN(v)) return null;
    if (!whole) return Double.valueOf(v);
    return Integer.valueOf((int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v)));
  }

  @Override
  public Object getValue() { return spinner.getValue(); }
}
