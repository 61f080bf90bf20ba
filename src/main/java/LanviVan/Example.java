/*
 * Runs one whole session against a LanviVan_2: create the workbook, add two sheets, index their
 * keys, write a report's figures into them, add the reference column, query sheets and cells, then
 * save and release. One WorkbookMessage is reused throughout; each step sets the fields its type
 * needs and the rest keep their earlier values. ProcessMessage's answer to each step is printed.
 */
package LanviVan;

import java.util.Arrays;
import java.util.Vector;

import Message.WorkbookMessage;

/**
 * The README's example: drives LanviVan_2 through ProcessMessage as a caller does. The argument
 * names the workbook to write, .xls or .xlsx.
 */
public class Example
{
  static Vector Row(Object... cells)
  {
    return new Vector(Arrays.asList(cells));
  }

  public static void main(String[] args)
  {
    LanviVan_2 workbook = new LanviVan_2(true);
    WorkbookMessage message = new WorkbookMessage();
    message.messageType = 0;
    message.workbookName = args[0];
    System.out.println("Created: " + workbook.ProcessMessage(message));

    message.messageType = 2;
    message.sheetName = "Walls";
    message.headings = Row("Key", "Description", "Qty", "Rate");
    // W2 has no Rate; its description ends in the backtick colour marker with its three colour
    // characters.
    message.data = Row(Row("W1", "<b>Bricks", "1200", "0.45"), Row("W2", "Sand`" + (char) 200 + (char) 120 + (char) 0, "3"));
    System.out.println("Sheet Walls added: " + workbook.ProcessMessage(message));
    message.sheetName = "Roof";
    message.headings = Row("Item", "Description", "Qty", "Rate");
    message.data = Row(Row("R1", "<i>Tiles", "400", "1.20"), Row("R2", "<c>Battens", "60", "2.10"));
    System.out.println("Sheet Roof added: " + workbook.ProcessMessage(message));

    message.messageType = 4;
    // Keys are read from column 0 of the sheets.
    message.keyColumn = 0;
    System.out.println("Key table: " + workbook.ProcessMessage(message));

    // The report: keys in its column 0, its Qty and Rate written to workbook columns 2 and 3
    message.messageType = 3;
    message.headings = Row("Key", "Qty", "Rate");
    // As in the tests, markup on a report key such as <b>W2 does not stop it matching W2.
    message.data = Row(Row("<b>W2", "4", "38.50"), Row("R2", "75", "2.25"));
    message.colMaps = new int[] { 0, -1, 2, 3, 0 };
    System.out.println("Updated from the report: " + workbook.ProcessMessage(message));

    message.messageType = 5;
    System.out.println("Reference column: " + workbook.ProcessMessage(message));

    message.messageType = 6;
    System.out.println("Number of sheets: " + workbook.ProcessMessage(message));
    message.messageType = 7;
    message.sheet = 1;
    System.out.println("Sheet 1 is named: " + workbook.ProcessMessage(message));
    message.messageType = 8;
    // Sheet 1 is Roof, whose rows 0 and 1 are its headings and a blank row, so row 3 is R2's line
    // and column 3 is D.
    message.row = 3;
    message.column = 3;
    System.out.println("Roof, row 4, column D (R2's Qty): " + workbook.ProcessMessage(message));
    message.messageType = 10;
    System.out.println("Roof has rows: " + workbook.ProcessMessage(message));

    // -1 saves to the name given at creation; dispose afterwards releases the status window.
    message.messageType = -1;
    System.out.println("Saved to " + args[0] + ": " + workbook.ProcessMessage(message));
    workbook.dispose();
  }
}
