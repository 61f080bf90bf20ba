/*
 * Turns doubles into decimal text that reads the same in every locale, for LTable's calculated
 * cells.
 */
package Common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Convert
{
  /**
   * Plain decimal text, never an exponent, with a point whatever the locale: 1.0042 gives "1.0042"
   * and 0.0001 gives "0.0001".
   */
  public static String DoubleToString(double value)
  {
    // The pattern keeps at most ten decimal places and drops trailing zeros, so 25.0 gives "25".
    return new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
  }
}
