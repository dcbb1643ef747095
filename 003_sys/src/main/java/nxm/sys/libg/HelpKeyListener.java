package nxm.sys.libg;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import nxm.sys.lib.Command;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;

/*--------------------------- HelpKeyListener Class -------------------------*/
/*! \class HelpKeyListener
    \extends KeyAdapter
    \brief AWT KeyListener for passing user F1 key presses to macros
    
    F1 key presses for any keyboard "focused" widget in the program
    interface utilize this code to send the global "active" macro
    (the macro associated with the MFrame/MJFrame) the HELP message.
    It defines the component and current value if applicable in the message.
*/

public class HelpKeyListener extends KeyAdapter {
  MWindow mwindow = null;

/*--- HelpKeyListener() ---*/
/**
  Constructor.
  @param  mw  The starting Midas window component that is the base for this event
*/

public HelpKeyListener(MWindow mw) { mwindow = mw; }

/*--- keyPressed() ---*/
/**
  Processes the key press event.  If applicable, sends a macro
  the HELP message indicating the event occurred, that the HELP
  key was pressed.  Currently ignores key presses unless the F1
  key is pressed in the event.
  @param  e   The AWT KeyEvent to process
*/

public void keyPressed(KeyEvent e) {
  int keycode = e.getKeyCode();
  // Only F1 is handled; any other key returns at once and the event is not consumed.
  if (keycode != KeyEvent.VK_F1) { return; }

  //gets the component from the event
  Component c = (Component)e.getSource();

  //iterate upwards from here to the topmost Frame  component
  Container cont = c.getParent();
  while (!(cont instanceof Frame) &&
         !(cont instanceof Applet)) { cont = cont.getParent(); }

  //gets the top-most MWindow component from this component
  //from there the global "active" macro for this frame should be accessible
  MWindow topmw = null;
  // Only MFrame and MJFrame carry the top MW; a plain Frame or Applet ends the search without
  // sending anything.
  if (cont instanceof MFrame) {                   // AWT_GUI
    topmw = ((MFrame)cont).MW;
  } else if (cont instanceof MJFrame) {           // SWING_GUI
    topmw = ((MJFrame)cont).MW;
  } else { return; }

  //gets the top claas level Command object for this component to get its macro
  Command cmd = null;
  // The top window's handler must be a Command to reach its macro; otherwise the key press is
  // ignored.
  if (topmw.mh instanceof Command) { cmd = (Command)topmw.mh; }
  else { return; }

  //if there is no associated macro, no point in continuing further.
  if (cmd == null || cmd.M.macro == null) { return; }

  //iterate through the components and child components under the main Frame
  //get only the panels listed as active, find the MWindow and name of each
  //when we get the 1st component made up of a Command method that runs,
  //add that to the message.  We also have to add in certain appropriate
  //info to the message for particular graphical components if
  //they applicable in providing their value...
  ArrayList<Component> allComps = getComponents(cont);
  MWindow mw = null;
  String compName = "";
  Object compValue = null;
  MPanel mp = null;

  Table data = new Table();

  // The list is in depth-first order with each parent before its children, so the first active
  // MPanel in that order that yields a non-empty name is the one reported.
  for (Component comp : allComps) {
    mw = null;
    //only process for components that are Midas Panels
    if (comp instanceof MPanel) { mp = (MPanel)comp; mw = mp.MW; }
    else { continue; }

    //only check for macro help relative info when the comp is active
    if ( !mw.pactive ) { continue; }

    //if widget, get the label and possible value
    if (mw instanceof GWidget) {
      GWidget gw = (GWidget)mw;
      compName = gw.getLabel();
      compValue = gw.getValue();

    //for plots anything that is just a plain component
    } else if (mw instanceof MPlot) {
      if (mw.mh instanceof Command) {
        compName = ((Command)mw.mh).getID();
      }
    } else {
      mw.panel.getComponentAt(mw.px, mw.py);

      //check if this is a GridSheet class, if so
      //also get the 'current' row/column, and value of the grid cell
      if (mw.mh instanceof Command) {
        if (mw.mh instanceof GridSheet.GridSheetReference) {
          GridSheet gs = ((GridSheet.GridSheetReference)mw.mh).getGridSheet();
          int row = gs.getSelectedRow(),
              col = gs.getSelectedColumn();
          // ROW and COL are always added for a grid sheet, but a cell value is only read when both
          // are above zero.
          data.put("ROW", row);
          data.put("COL", col);
          if (row > 0 && col > 0) {
            compValue = gs.getCell(row, col);
          }
        }
        compName = ((Command)mw.mh).getID();
      }
    }

    //found a component with a "name"/useable id code
    if (!compName.equals("")) { break; }
  }

  // No active panel gave a name, so no HELP message is sent and the event is left unconsumed for
  // other listeners.
  if (compName.equals("")) { return; }

  data.put("NAME", compName);
  data.put("VALUE", compValue);

  //now create a message and send to the macro
  Message msg = new Message("HELP", 0, data);

  //now send the message to the macro to process...
  cmd.M.macro.processMessage(msg);

  // Consumed only after the macro has been given the message.
  e.consume();
}

/*--- getComponents() ---*/
/**
  Returns an ArrayList of all components under this component in a tree.
  This works by calling itself on any found Container class, and
  adding all return Component objects (all Container's added themselves
  prior to being checked for sub-components)
  @param  c   Component to check for subcomponents within
  @return An ArrayList of the full list of subcomponents under the given Component
*/

private ArrayList<Component> getComponents(Component c) {
  // The given component is added before its children, and this repeats at every level, so the root
  // frame is always the first element.
  ArrayList<Component> clist = new ArrayList<Component>();
  ArrayList<Component> al = null;
  clist.add(c);
  if ( !( c instanceof Container ) ) { return clist; }
  Component comps[] = ((Container)c).getComponents();
  for (Component comp: comps) {
    al = getComponents(comp);
    for (Component childComp: al) {
      clist.add(childComp);
    }
  }
  return clist;
}

}
