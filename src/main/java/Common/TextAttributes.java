/*
 * Strips the cell markup so that searches and calculations compare the plain text.
 */
package Common;

/**
 * Reads the cell markup that LanviVan_2.FormatCell writes styles from.
 */
public class TextAttributes
{
  /**
   * The text without its markup: the tags <b> <i> <u> (and their closing tags), <c>, <r>, <nn>, and
   * the backtick colour marker with its three colour characters. "<b>K3" gives "K3"; null gives "".
   */
  public String GetText(String text)
  {
    if (text == null)
      return "";
    text = text.replaceAll("</?[biu]>|<c>|<r>|<nn>", "");
    // Only the first backtick goes, with up to three characters after it; Math.min keeps the cut
    // in range when the text ends sooner, so "Sand`" gives "Sand".
    int pos = text.indexOf("`");
    if (pos >= 0)
      text = text.substring(0, pos) + text.substring(Math.min(pos + 4, text.length()));
    return text;
  }
}
