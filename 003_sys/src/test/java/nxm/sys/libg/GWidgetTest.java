/*
 * Drives Swing widgets by clicking buttons found by their label, and checks what each widget sends
 * to its owner. A single-choice GMenu sends a named Message. A multi-select GMenu sends a mask
 * that a Feature takes as its enable bits. A GDialog collects its GPrompt and GValue values,
 * except on Cancel. A GFiles save chooser adds the filter's extension. Owners are either lambdas
 * that record the message and return 0, or a Feature.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;

class GWidgetTest {

  /** Clicks the button labelled text inside c. */
  private static void click(Container c, String text) throws Exception {
    // Searches depth first. The click runs through invokeAndWait, so the button's action has
    // finished on the event thread before the caller asserts.
    for (Component x : c.getComponents()) {
      if (x instanceof AbstractButton && text.equals(((AbstractButton)x).getText())) {
        SwingUtilities.invokeAndWait(((AbstractButton)x)::doClick);
        return;
      }
      if (x instanceof Container) click((Container)x, text);
    }
  }

  @Test
  void menuChoiceReachesOwnerAsNamedMessage() throws Exception {
    List<Message> got = new ArrayList<>();
    // The reply's name is the title upper-cased, its info is the 1-based index of the chosen item
    // (Yes is 1), and its data is the label upper-cased.
    GMenu single = new GMenu(null, "Delete All Features?", "Yes,No", 0, 0, m -> { got.add(m); return 0; });
    click(single.box, "Yes");
    assertEquals("DELETE ALL FEATURES?", got.get(0).name);
    assertEquals(1, got.get(0).info);
    assertEquals("YES", got.get(0).data);

    // a multi-select menu replies with the mask, which a Feature takes as its enable bits
    Feature f = new Feature();
    // The menu starts from the feature's current mask, 251, in which BStore, the third item (bit
    // 4), is clear.
    GMenu multi = new GMenu(null, "Enable", "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", f.getEnable(), GMenu.MULTI, f);
    click(multi.box, "BStore");
    // The first click on BStore sets bit 4, giving 251|4 = 255; the second click clears it again.
    assertEquals(251 | 4, f.getEnable());
    click(multi.box, "BStore");
    assertEquals(251, f.getEnable());
  }

  @Test
  void dialogRepliesWithWidgetValuesExceptOnCancel() throws Exception {
    Feature f = new Feature();
    // The dialog's owner is the feature, and so is the owner of every widget added below.
    GDialog gd = new GDialog(null, "Feature.Dialog", 250, 75, "Submit,Cancel,Apply", "Apply", 0, f);
    new GPrompt(gd, "Text", "here", 16, f);
    GValue gx = new GValue(gd, "X  ", 3, 0, 10, 1, 16, f);
    GValue gy = new GValue(gd, "Y  ", 4, 0, 10, 1, 16, f);
    // Apply sends the current widget values, which the feature takes as X 3, Y 4 and text "here".
    click(gd.box, "Apply");
    assertEquals(3.0, f.getX());
    assertEquals(4.0, f.getY());
    assertEquals("here", f.getText());
    SwingUtilities.invokeAndWait(() -> gx.spinner.setValue(7.0));
    // Cancel sends nothing, so the spinner's 7 never reaches the feature.
    click(gd.box, "Cancel");
    assertEquals(3.0, f.getX());
    // X and Y typed (not yet committed by leaving the field), then Apply: both are applied
    SwingUtilities.invokeAndWait(() -> {
      ((JSpinner.DefaultEditor)gx.spinner.getEditor()).getTextField().setText("8");
      ((JSpinner.DefaultEditor)gy.spinner.getEditor()).getTextField().setText("9");
    });
    // Apply is expected to take the text typed into both editors, even though neither was
    // committed.
    click(gd.box, "Apply");
    assertEquals(8.0, f.getX());
    assertEquals(9.0, f.getY());

    // plot's GoToLocation reads a toggle menu of the dialog as the names of its set items
    Table[] reply = new Table[1];
    // This owner keeps the reply's data, a Table of the widget values.
    GDialog go = new GDialog(null, "GoToLocation", 200, 75, "Submit,Cancel", "", 0, m -> { reply[0] = (Table)m.data; return 0; });
    // The menu's value 1 sets only its first item, so FLAGS is expected to name MarkLocation but
    // not Zoom.
    go.addWidget(new GMenu(null, "Flags", "MarkLocation,Zoom", 1, 0x00050410, null));
    click(go.box, "Submit");
    // find is 1-based, so any hit is above 0.
    assertTrue(Parser.find(reply[0].getS("FLAGS"), "MarkLocation", -1) > 0);
    assertEquals(-1, Parser.find(reply[0].getS("FLAGS"), "Zoom", -1));
  }

  @Test
  void fileSavedWithoutExtensionGetsTheFilters() throws Exception {
    List<Object> got = new ArrayList<>();
    // A save chooser with the "*.tbl" filter, whose owner records the reply's data.
    GFiles gf = new GFiles(null, "SaveFeaturesToFile", null, "*.tbl", null, null, 0, 0, 0, m -> { got.add(m.data); return 0; });
    // The name is set and approved on the event thread; the reply is expected to be "feats.tbl".
    SwingUtilities.invokeAndWait(() -> { gf.chooser.setSelectedFile(new java.io.File("feats")); gf.chooser.approveSelection(); });
    assertEquals("feats.tbl", got.get(0));
  }
}
