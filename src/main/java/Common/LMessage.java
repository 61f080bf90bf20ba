/*
 * Shows blocking message and error dialogs with no parent window; each text is prefixed with
 * <html> so Swing renders its tags.
 */
package Common;

import javax.swing.JOptionPane;

/**
 * Messages to the user, each in a dialog. Texts may carry <br> line breaks, so they are shown as
 * HTML.
 */
public class LMessage
{
  public static void Inform(String text)
  {
    JOptionPane.showMessageDialog(null, "<html>" + text, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * A generic "Error" text with the exception beneath it, and its stack trace printed.
   */
  public static void ExceptionError(Exception e)
  {
    ExceptionError("Error", e, true);
  }

  /**
   * Shows the text, and the exception where there is one. printTrace also prints the exception's
   * stack trace to the console.
   */
  public static void ExceptionError(String text, Exception e, boolean printTrace)
  {
    if (e != null && printTrace)
      e.printStackTrace();
    // Without an exception only the text shows; otherwise the exception's toString follows on a
    // new line.
    JOptionPane.showMessageDialog(null, "<html>" + text + (e == null ? "" : "<br>" + e.toString()), "Error",
        JOptionPane.ERROR_MESSAGE);
  }
}
