/*
 * Pairs a TableData model with the JTable that shows it, and works out calculated columns from
 * formulas given in the headings. The constructor splits each heading into a column name for the
 * model and a formula kept per column. RecalculateRow evaluates those formulas for one line,
 * reading named cells through TableData.FindColumn and TextAttributes, and writes each result back
 * into the model.
 */
package lwst;

import java.util.Objects;
import java.util.Vector;

import javax.swing.JTable;

import Common.Convert;
import Common.LMessage;
import Common.TextAttributes;
import Common.Utilities;

/**
 * A table of lines shown in a JTable. A heading written "Amount=Qty*Rate" makes a calculated
 * column named Amount: its formula takes other columns by heading, and numbers, joined by + - * /
 * (multiplication and division before addition and subtraction, no brackets). Cells may carry the
 * <b> <i> <u> markup; calculations read the text without it.
 */
public class LTable
{
  public TableData td;
  public JTable table;
  /**
   * One slot per column: the text after '=' in its heading, or null for a plain column.
   */
  String[] formulas;

  public LTable(String... headings)
  {
    Vector names = new Vector();
    formulas = new String[headings.length];
    for (int ct = 0; ct < headings.length; ct++)
    {
      int pos = headings[ct].indexOf('=');
      names.add(pos < 0 ? headings[ct] : headings[ct].substring(0, pos));
      formulas[ct] = pos < 0 ? null : headings[ct].substring(pos + 1);
    }
    td = new TableData(names);
    table = new JTable(td);
  }

  /**
   * Appends an empty line and returns its index.
   */
  public int AddLine()
  {
    td.addRow(new Vector());
    return td.getRowCount() - 1;
  }

  /**
   * Writes text to a cell, with the markup tags of the styles that are set.
   */
  public void SetCell(String text, int row, int column, boolean bold, boolean italic, boolean underline)
  {
    td.setValueAt((bold ? "<b>" : "") + (italic ? "<i>" : "") + (underline ? "<u>" : "") + text, row, column);
  }

  /**
   * Works out the calculated cells of a line: the one in column, or every one when column is -1. A
   * formula name that is neither a heading nor a number counts as 0, and showErrors tells the user
   * of it.
   */
  public void RecalculateRow(int row, int column, boolean showErrors)
  {
    for (int col = 0; col < formulas.length; col++)
    {
      if (formulas[col] == null || (column != -1 && column != col))
        continue;
      // With "2*Rate+1" and Rate 2.5, the terms "2*Rate" and "+1" give 5 and 1, so the cell
      // becomes "6".
      double total = 0;
      // Splitting before each + or - keeps the sign at the front of its term.
      for (String term : formulas[col].split("(?=[-+])"))
      {
        double product = 1;
        // Each later factor likewise keeps its leading * or /; the first has none.
        for (String factor : term.split("(?=[*/])"))
        {
          char operator = factor.charAt(0);
          String name = ("+-*/".indexOf(operator) >= 0 ? factor.substring(1) : factor).trim();
          int nameColumn = td.FindColumn(name);
          // A column name reads that cell without markup; any other name is tried as a number
          // itself.
          String text = nameColumn >= 0 ? new TextAttributes().GetText(Objects.toString(td.getValueAt(row, nameColumn), "")) : name;
          boolean number = Utilities.IsNumber(text);
          double value = number ? Double.parseDouble(text.replace(",", "")) : 0;
          if (nameColumn < 0 && !number && showErrors)
            LMessage.Inform("Formula of " + td.getColumnName(col) + ": no column is headed " + name);
          // The first factor sets product, negated after a leading -; later ones multiply or
          // divide, and dividing by an empty cell gives an infinite or NaN result.
          if (operator == '/')
            product /= value;
          else
            product = operator == '*' ? product * value : operator == '-' ? -value : value;
        }
        total += product;
      }
      // Convert drops trailing zeros, so 25.0 is stored as "25" and a line of empty cells as "0".
      td.setValueAt(Convert.DoubleToString(total), row, col);
    }
  }
}
