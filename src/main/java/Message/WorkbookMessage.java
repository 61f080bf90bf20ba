/*
 * A mutable request handed to LanviVan_2.ProcessMessage; one instance may be reused, with each
 * call reading the fields its type needs.
 */
package Message;

import java.util.Vector;

/**
 * A request that a caller fills in and hands to LanviVan_2.ProcessMessage. messageType chooses the
 * operation: 0 create, 1 open, 2 add a worksheet, 3 update from a report, 4 generate the key table,
 * 5 generate the reference column, 6 number of sheets, 7 sheet name, 8 cell value, 9 close,
 * 10 number of rows, -1 exit.
 */
public class WorkbookMessage
{
  public int messageType;
  public String workbookName, sheetName;
  /**
   * data holds each row as a Vector of cell values; headings holds the column titles.
   */
  public Vector data, headings;
  public int[] columnWidths, colMaps;
  public boolean combineTabs, summary;
  /**
   * sheet, row and column are 0-based indexes; keyColumn is the column holding the keys.
   */
  public int keyColumn, sheet, row, column;

  /**
   * Drops the strings, vectors and arrays; the numbers and flags keep their values.
   */
  public void dispose()
  {
    workbookName = null;
    sheetName = null;
    data = null;
    headings = null;
    columnWidths = null;
    colMaps = null;
  }
}
