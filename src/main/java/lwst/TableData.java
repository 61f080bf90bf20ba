/*
 * A DefaultTableModel holding an LTable's lines as row Vectors, with searches that see cell text
 * without its markup.
 */
package lwst;

import java.util.Objects;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import Common.TextAttributes;

/**
 * The lines of an LTable, one row each, under the table's column headings.
 */
public class TableData extends DefaultTableModel
{
  public TableData(Vector headings)
  {
    // Starts with no rows; lines are appended later.
    super(headings, 0);
  }

  /**
   * The first row from startRow to endRow (-1 for the last row) that holds text, markup aside, in a
   * column from startColumn to endColumn, or -1 when there is none.
   */
  public int FindText(String text, int startRow, int endRow, int startColumn, int endColumn, boolean ignoreCase)
  {
    // -1 resolves to the last row; on an empty model the loop then runs over no rows.
    if (endRow == -1)
      endRow = getRowCount() - 1;
    // Rows are scanned in order and columns within each row, so the lowest matching row wins;
    // endColumn is inclusive and has no -1 shortcut.
    for (int row = startRow; row <= endRow; row++)
      for (int col = startColumn; col <= endColumn; col++)
      {
        String cell = new TextAttributes().GetText(Objects.toString(getValueAt(row, col), ""));
        if (ignoreCase ? cell.equalsIgnoreCase(text) : cell.equals(text))
          return row;
      }
    return -1;
  }

  /**
   * The index of the column with this heading, or -1.
   */
  public int FindColumn(String heading)
  {
    // Compares headings exactly and returns the first match.
    return findColumn(heading);
  }
}
