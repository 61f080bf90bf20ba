/*
 * Small static helpers: screen size, searching and reading Vector tables, and telling whether text
 * is a number.
 */
package Common;

import java.awt.Toolkit;
import java.util.Vector;

public class Utilities
{
  public static int ScreenWidth()
  {
    return Toolkit.getDefaultToolkit().getScreenSize().width;
  }

  public static int ScreenHeight()
  {
    return Toolkit.getDefaultToolkit().getScreenSize().height;
  }

  /**
   * The index of text in list, or -1 when it is not there (or there is no list).
   */
  public static int Find(Vector list, String text, boolean matchCase)
  {
    if (list == null)
      return -1;
    for (int ct = 0; ct < list.size(); ct++)
    {
      // String.valueOf turns a null item into "null" instead of failing, so items of any type
      // compare by their text.
      String item = String.valueOf(list.get(ct));
      if (matchCase ? item.equals(text) : item.equalsIgnoreCase(text))
        return ct;
    }
    return -1;
  }

  /**
   * The value at row, col of a Vector of row Vectors.
   */
  public static Object GetCell(Vector rows, int row, int col)
  {
    // Throws when row or col is out of range or when the row is not a Vector.
    return ((Vector) rows.get(row)).get(col);
  }

  /**
   * True for a plain decimal number, which may have a sign and thousands separators: "10", "-2.5",
   * "1,234.5". False for "K1", "" and "12.5kg".
   */
  public static boolean IsNumber(String text)
  {
    // Commas are dropped wherever they are, so "1,2,3" counts too; surrounding spaces are trimmed,
    // and "5." and ".5" both pass.
    return text != null && text.replace(",", "").trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
  }
}
