/*
 * Gathers error texts one at a time and shows them together as a read-only list in a dialog; Clear
 * starts the list over.
 */
package lwst;

import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Collects error texts for the user, to be shown together in one window.
 */
public class ErrorList
{
  /**
   * Add and Clear keep this equal to the list's size.
   */
  public int errorNumber = 0;
  Vector<String> errors = new Vector<String>();

  public void Clear()
  {
    errors.clear();
    errorNumber = 0;
  }

  public void Add(String error)
  {
    errors.add(error);
    errorNumber = errors.size();
  }

  /**
   * Lists every error added in a window. A modal window waits until the user closes it.
   */
  public void Show(boolean modal)
  {
    JTextArea text = new JTextArea(String.join("\n", errors), 15, 60);
    text.setEditable(false);
    // A null owner gives a dialog with no parent; the title carries the count.
    JDialog dialog = new JDialog((JDialog) null, "Errors (" + errorNumber + ")", modal);
    dialog.getContentPane().add(new JScrollPane(text));
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }
}
