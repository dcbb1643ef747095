package nxm.sys.libg;

import javax.swing.JTable;

/** A spreadsheet-like grid of cells; rows and columns are 1-based, 0 when none is selected. */
public class GridSheet {
  /** Implemented by a command that owns a grid sheet. */
  public interface GridSheetReference {
    public GridSheet getGridSheet();
  }

  /** The table that shows the cells. */
  public final JTable table;

  public GridSheet(int rows, int cols) { table = new JTable(rows, cols); }

  public int getSelectedRow() { return table.getSelectedRow() + 1; }

  public int getSelectedColumn() { return table.getSelectedColumn() + 1; }

  public Object getCell(int row, int col) { return table.getValueAt(row - 1, col - 1); }
}
