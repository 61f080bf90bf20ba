/*
 * A background thread polls every 50 ms for showing JDialogs, records their text in shown and
 * disposes them, so modal dialogs opened by the code under test never block it. The static block
 * starts the thread when the class is first used.
 */
package LanviVan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Closes every dialog that a test reaches, as a user would, and keeps the text it showed.
 */
class Dialogs
{
  /**
   * Copy-on-write because the closer thread adds while test threads read and clear it.
   */
  static final List<String> shown = new CopyOnWriteArrayList<String>();

  static
  {
    Thread closer = new Thread(() -> {
      while (true)
      {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing())
          {
            shown.add(Text((JDialog) w));
            w.dispose();
          }
        try
        {
          Thread.sleep(50);
        } catch (InterruptedException e)
        {
          return;
        }
      }
    });
    // A daemon thread, so its endless loop does not keep the JVM alive.
    closer.setDaemon(true);
    closer.start();
  }

  /**
   * Walks the component tree depth first, taking an option pane's message and a text area's text.
   */
  static String Text(Container c)
  {
    StringBuilder text = new StringBuilder();
    for (Component child : c.getComponents())
    {
      if (child instanceof JOptionPane)
        text.append(((JOptionPane) child).getMessage());
      else if (child instanceof JTextArea)
        text.append(((JTextArea) child).getText());
      else if (child instanceof Container)
        text.append(Text((Container) child));
    }
    return text.toString();
  }
}
