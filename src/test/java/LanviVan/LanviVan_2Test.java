/*
 * JUnit 4 tests of LanviVan_2, driven mostly through ProcessMessage as a caller would, with
 * workbooks written to a temporary folder and read back through Apache POI to check files, styles,
 * keys and numbers. Each test gets a fresh LanviVan_2 and an empty Dialogs record; Dialogs closes
 * every dialog the code opens and keeps its text, so tests can count and read messages. Sheets
 * added here have headings in row 0, a blank row 1 and data from row 2, which is why data indexes
 * start at 2.
 */
package LanviVan;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;

import lwst.LTable;
import Message.WorkbookMessage;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanviVan_2Test
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  LanviVan_2 book;

  @Before
  public void Start()
  {
    // Clearing first keeps dialogs left from an earlier test out of this one's count.
    Dialogs.shown.clear();
    book = new LanviVan_2(true);
  }

  @After
  public void Stop()
  {
    // Runs after every test, failed ones included, releasing the status window.
    book.dispose();
  }

  static Vector Row(Object... cells)
  {
    return new Vector(Arrays.asList(cells));
  }

  static WorkbookMessage Message(int type)
  {
    WorkbookMessage message = new WorkbookMessage();
    message.messageType = type;
    return message;
  }

  /**
   * Sets only workbookName, for the types that need nothing else: create, open, close and exit.
   */
  Object Send(int type, String workbookName)
  {
    WorkbookMessage message = Message(type);
    message.workbookName = workbookName;
    return book.ProcessMessage(message);
  }

  String Create(String name)
  {
    // The workbook's kind follows the extension of this name.
    String path = new File(folder.getRoot(), name).getPath();
    assertEquals(true, Send(0, path));
    return path;
  }

  Object AddSheet(String name, Vector headings, Vector... rows)
  {
    WorkbookMessage message = Message(2);
    message.sheetName = name;
    message.headings = headings;
    // The cast hands the array over as the varargs array itself, so data holds one Vector per row.
    message.data = Row((Object[]) rows);
    return book.ProcessMessage(message);
  }

  /** Rows 0 headings, 1 blank, 2 and 3 data; K2 has no Rate. */
  void AddWalls(String name)
  {
    assertEquals(true, AddSheet(name, Row("Key", "Description", "Qty", "Rate"), Row("K1", "Bricks", "10", "2.5"),
        Row("K2", "Sand", "3")));
  }

  static Workbook Read(String path) throws Exception
  {
    // The stream is closed once POI has read the workbook into memory.
    try (FileInputStream in = new FileInputStream(path))
    {
      return WorkbookFactory.create(in);
    }
  }

  static Font FontOf(Workbook wb, Cell cell)
  {
    // A cell style holds only a font index; the workbook maps it to the font.
    return wb.getFontAt(cell.getCellStyle().getFontIndex());
  }

  @Test
  public void MainShowsTheStatusWindowInTheBottomRightCorner() throws Exception
  {
    LanviVan_2.main(new String[0]);
    JFrame started = null;
    // main opens a frame of its own, so book's jf is skipped and the last showing JFrame is taken.
    for (Frame frame : Frame.getFrames())
      if (frame != book.jf && frame instanceof JFrame && frame.isShowing())
        started = (JFrame) frame;
    assertNotNull(started);
    assertEquals("Workbook started", ((javax.swing.JLabel) started.getContentPane().getComponent(0)).getText());
    assertTrue(started.isUndecorated() && started.isAlwaysOnTop());
    assertEquals(new java.awt.Dimension(150, 20), started.getSize());
    java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // A 150 by 20 window whose corner meets the screen's bottom right.
    assertEquals(new Point(screen.width - 150, screen.height - 20), started.getLocation());
    started.dispose();
  }

  @Test
  public void CreateChoosesTheKindByNameAndWritesOnClose() throws Exception
  {
    String xlsx = Create("first.xlsx");
    AddWalls("Walls");
    // Close (9) writes the file; both files are read back only after it.
    assertEquals(true, Send(9, null));
    String xls = Create("second.xls");
    AddWalls("Roof");
    assertEquals(true, Send(9, null));
    assertTrue(Read(xlsx) instanceof XSSFWorkbook);
    assertTrue(Read(xls) instanceof HSSFWorkbook);
    assertEquals("Roof", Read(xls).getSheetName(0));
  }

  @Test
  public void OpenReadsEitherKindAndReportsAMissingFile() throws Exception
  {
    String xls = Create("b.xls");
    AddWalls("Roof");
    Send(9, null);
    String xlsx = Create("a.xlsx");
    AddWalls("Walls");
    Send(9, null);
    assertEquals(true, Send(1, xlsx));
    assertEquals("Walls", book.GetSheetName(0));
    WorkbookMessage update = Message(3);
    update.headings = Row("Key", "Qty");
    update.data = Row(Row("K1", "7"));
    // Here only the report's Qty is written, landing in workbook column 2.
    update.colMaps = new int[] { 0, -1, 2, 0 };
    assertEquals(true, book.ProcessMessage(update));
    // Numbers come back as Java double text, so 7 reads "7.0".
    assertEquals("7.0", book.GetValueAt(0, 2, 2));
    assertEquals(true, Send(1, xls));
    assertEquals("Roof", book.GetSheetName(0));
    // A missing file returns false and shows exactly one dialog.
    assertEquals(false, Send(1, new File(folder.getRoot(), "missing.xls").getPath()));
    assertEquals(1, Dialogs.shown.size());
    assertTrue(Dialogs.shown.get(0).contains("Cannot Open this Workbook"));
  }

  @Test
  public void AddSheetWritesHeadingsBlankRowStyledDataAndWidths() throws Exception
  {
    String path = Create("styles.xlsx");
    WorkbookMessage message = Message(2);
    message.sheetName = "Styles";
    message.headings = Row("Key", "Text", "Amount");
    // 7.5 is a Double, not text; both it and "1,234.5" become numeric cells, while "12.5kg" stays
    // text, and the <c> and <r> tags set centre and right alignment.
    message.data = Row(Row("K1", "<b>Bold", "1,234.5"), Row("K2", "<c><i>Mid", 7.5), Row("K3", "<r><u>Right", "12.5kg"));
    // Widths are in pixels: 100 gives 3200 units and 64 gives 2048, 32 units a pixel; a width of 0
    // still leaves column 1 off the default.
    message.columnWidths = new int[] { 100, 0, 64 };
    assertEquals(true, book.ProcessMessage(message));
    Send(9, null);
    Workbook wb = Read(path);
    Sheet sheet = wb.getSheetAt(0);
    Font heading = FontOf(wb, sheet.getRow(0).getCell(1));
    assertEquals("Text", sheet.getRow(0).getCell(1).getStringCellValue());
    // Headings are bold, italic and singly underlined.
    assertTrue(heading.getBold() && heading.getItalic() && heading.getUnderline() == Font.U_SINGLE);
    // The blank row still gets one blank cell per heading.
    assertEquals(3, sheet.getRow(1).getLastCellNum());
    assertEquals(Cell.CELL_TYPE_BLANK, sheet.getRow(1).getCell(0).getCellType());
    Cell bold = sheet.getRow(2).getCell(1), mid = sheet.getRow(3).getCell(1), right = sheet.getRow(4).getCell(1);
    assertEquals("Bold", bold.getStringCellValue());
    assertTrue(FontOf(wb, bold).getBold() && !FontOf(wb, bold).getItalic());
    assertEquals("Mid", mid.getStringCellValue());
    assertEquals(CellStyle.ALIGN_CENTER, mid.getCellStyle().getAlignment());
    assertTrue(FontOf(wb, mid).getItalic());
    assertEquals(CellStyle.ALIGN_RIGHT, right.getCellStyle().getAlignment());
    assertEquals(Font.U_SINGLE, FontOf(wb, right).getUnderline());
    assertEquals(1234.5, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
    assertEquals(7.5, sheet.getRow(3).getCell(2).getNumericCellValue(), 0);
    assertEquals("12.5kg", sheet.getRow(4).getCell(2).getStringCellValue());
    assertEquals(3200, sheet.getColumnWidth(0));
    assertEquals(2048, sheet.getColumnWidth(2));
    assertNotEquals(sheet.getDefaultColumnWidth() * 256, sheet.getColumnWidth(1));
  }

  @Test
  public void SheetNamesLoseForbiddenCharactersAndLongNamesAreCut()
  {
    Create("names.xls");
    String longName = "A very long section name that Excel cannot hold";
    // Each of / \ ? * [ ] ^ becomes _ and each of : ' becomes -.
    AddWalls("a/b\\c?d*e[f]g^h:i'j");
    AddWalls(longName);
    // The first long name is cut to 30 characters; the repeat becomes "1-" plus the first 27.
    AddWalls(longName);
    assertEquals(Row("a_b_c_d_e_f_g_h-i-j", longName.substring(0, 30), "1-" + longName.substring(0, 27)),
        book.GetWorksheetNames());
  }

  @Test
  public void CombinedTabsGoOneUnderAnotherTitledInTheDescriptionColumn()
  {
    Create("combined.xls");
    WorkbookMessage message = Message(2);
    message.combineTabs = true;
    message.headings = Row("Key", "Description");
    message.data = Row(Row("K1", "Bricks"));
    message.sheetName = "Walls";
    assertEquals(true, book.ProcessMessage(message));
    message.sheetName = "Roof";
    message.data = Row(Row("K5", "Tiles"));
    assertEquals(true, book.ProcessMessage(message));
    assertEquals(Row("Complete Report"), book.GetWorksheetNames());
    Sheet sheet = book.GetSheet("Complete Report");
    // Walls' title sits in row 0 with its one line in row 4; Roof's starts in row 9 with Tiles in
    // row 13, so each one-line section spans nine rows.
    assertEquals("Walls", book.GetValueAt(sheet, 0, 1));
    assertEquals("K1", book.GetValueAt(sheet, 4, 0));
    assertEquals("Roof", book.GetValueAt(sheet, 9, 1));
    assertEquals("Tiles", book.GetValueAt(sheet, 13, 1));
    // The reference column then moves everything right, taking Tiles to column 2.
    assertEquals(true, book.ProcessMessage(Message(5)));
    assertEquals("ItemRef", book.GetValueAt(sheet, 0, 0));
    assertEquals("Tiles", book.GetValueAt(sheet, 13, 2));
  }

  WorkbookMessage KeyTable(boolean summary)
  {
    WorkbookMessage message = Message(4);
    message.keyColumn = 0;
    message.summary = summary;
    return message;
  }

  @Test
  public void KeyTableIndexesEverySheetAndListsDuplicates()
  {
    Create("keys.xls");
    AddWalls("Walls");
    assertEquals(true, AddSheet("Roof", Row("Code", "Description", "Qty"), Row("K1", "Tiles", "4"), Row("101", "Nails", "9")));
    // Roof's K1 repeats Walls' K1 and is the one duplicate listed.
    assertEquals(true, book.ProcessMessage(KeyTable(false)));
    assertEquals(1, book.errorList.errorNumber);
    // The numeric-looking key 101 is still found by its text, in Roof's row 3.
    assertTrue(book.SetValueAtKey("101", "5", 2));
    assertEquals("5.0", book.GetValueAt(1, 3, 2));
    // The duplicate K1 resolves to Walls, the first sheet.
    assertTrue(book.SetValueAtKey("K1", "6", 2));
    assertEquals("6.0", book.GetValueAt(0, 2, 2));
  }

  @Test
  public void SummaryKeyTableReadsOnlySummarySheets()
  {
    Create("summary.xls");
    AddWalls("Walls");
    AddSheet("Walls summary", Row("Key", "Total"), Row("S1", "10"));
    // With summary set, only "Walls summary" is indexed: its S1 is found, and Walls' K1 is not.
    assertEquals(true, book.ProcessMessage(KeyTable(true)));
    assertTrue(book.SetValueAtKey("S1", "11", 1));
    assertFalse(book.SetValueAtKey("K1", "11", 1));
  }

  @Test
  public void UpdateWritesMappedColumnsByKeyAndListsUnknownKeys() throws Exception
  {
    String path = Create("update.xlsx");
    AddWalls("Walls");
    String longKey = "Supply and fix 100mm blockwork to external walls including ties";
    AddSheet("Roof", Row("Item", "Description", "Qty"), Row(longKey, "Blocks", "2"));
    WorkbookMessage message = Message(3);
    message.headings = Row("Key", "Qty", "Rate");
    // <b>K2 matches K2 despite its markup, K9 matches nothing, and the long key still finds Roof's
    // row.
    message.data = Row(Row("<b>K2", "8", "4.5"), Row("K9", "1", "1"), Row(longKey, "7", ""));
    message.colMaps = new int[] { 0, -1, 2, 3, 0 };
    assertEquals(true, book.ProcessMessage(message));
    assertEquals("8.0", book.GetValueAt(0, 3, 2));
    assertEquals("4.5", book.GetValueAt(0, 3, 3));
    // K1 is not in the report, so its Qty stays 10.
    assertEquals("10.0", book.GetValueAt(0, 2, 2));
    assertEquals("7.0", book.GetValueAt(1, 2, 2));
    assertEquals(1, book.errorList.errorNumber);
    // Exit shows the error list, whose text names the missing key.
    assertEquals(true, Send(-1, null));
    assertTrue(Dialogs.shown.get(0).contains("ESTIMATE KEY 'K9' was not found"));
    // The saved file holds the update.
    assertEquals(8, Read(path).getSheetAt(0).getRow(3).getCell(2).getNumericCellValue(), 0);
  }

  @Test
  public void ReferenceColumnMovesEachRowRightUnderItemRef()
  {
    Create("refs.xlsx");
    AddWalls("Walls");
    AddWalls("Roof");
    Sheet walls = book.GetSheetAt(0);
    // A width and a style taken before the move, to check that they shift with their columns.
    int keyWidth = walls.getColumnWidth(0), rateWidth = walls.getColumnWidth(3);
    short textStyle = walls.getRow(2).getCell(1).getCellStyle().getIndex();
    assertEquals(true, book.ProcessMessage(Message(5)));
    assertEquals("ItemRef", book.GetValueAt(0, 0, 0));
    assertEquals("Key", book.GetValueAt(0, 0, 1));
    assertEquals(textStyle, walls.getRow(2).getCell(2).getCellStyle().getIndex());
    // As the values show, each ItemRef is the sheet index plus row/10000: sheet 0, row 2 gives
    // 0.0002 and sheet 1, row 2 gives 1.0002.
    assertEquals(Row("0.0002", "K1", "Bricks", "10.0", "2.5"), Row(book.GetValueAt(0, 2, 0), book.GetValueAt(0, 2, 1),
        book.GetValueAt(0, 2, 2), book.GetValueAt(0, 2, 3), book.GetValueAt(0, 2, 4)));
    // The reference is stored as a number, not text.
    assertEquals(Cell.CELL_TYPE_NUMERIC, walls.getRow(3).getCell(0).getCellType());
    // K2's missing Rate reads as an empty string.
    assertEquals(Row("0.0003", "K2", "Sand", "3.0", ""), Row(book.GetValueAt(0, 3, 0), book.GetValueAt(0, 3, 1),
        book.GetValueAt(0, 3, 2), book.GetValueAt(0, 3, 3), book.GetValueAt(0, 3, 4)));
    assertEquals("1.0002", book.GetValueAt(1, 2, 0));
    // The new column is 2560 units wide; the old ones keep their widths one place to the right.
    assertEquals(2560, walls.getColumnWidth(0));
    assertEquals(keyWidth, walls.getColumnWidth(1));
    assertEquals(rateWidth, walls.getColumnWidth(4));
  }

  @Test
  public void QueriesAnswerSheetsNamesValuesAndRows()
  {
    Create("queries.xls");
    AddWalls("Walls");
    AddSheet("Roof", Row("Key"), Row("R1"));
    // 6 counts sheets and 7 names sheet 1.
    assertEquals(2, book.ProcessMessage(Message(6)));
    WorkbookMessage message = Message(7);
    message.sheet = 1;
    assertEquals("Roof", book.ProcessMessage(message));
    // A fresh message leaves sheet at 0, so 8 reads Walls: row 2, column 3 is K1's Rate.
    message = Message(8);
    message.row = 2;
    message.column = 3;
    assertEquals("2.5", book.ProcessMessage(message));
    message = Message(10);
    // Walls has four rows: headings, the blank row and two lines.
    assertEquals(4, book.ProcessMessage(message));
  }

  @Test
  public void ExitSavesHidesTheWindowAndShowsNoEmptyErrorList() throws Exception
  {
    String path = Create("exit.xls");
    AddWalls("Walls");
    assertEquals(true, Send(-1, null));
    // Exit hides jf.
    assertFalse(book.jf.isVisible());
    assertEquals("K2", Read(path).getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
    // The pause gives the 50 ms poll time to catch a late dialog; none comes, as no error was
    // added.
    Thread.sleep(200);
    assertEquals(0, Dialogs.shown.size());
  }

  @Test
  public void PreviewShowsTheFirstSixteenRowsAndLeavesTheFileAlone() throws Exception
  {
    String path = Create("preview.xls");
    Vector[] rows = new Vector[20];
    for (int ct = 0; ct < rows.length; ct++)
      rows[ct] = Row("K" + ct, ct == 1 ? "" : "Item " + ct, "" + (ct + 1));
    assertEquals(true, AddSheet("Items", Row("Key", "Description", "Qty"), rows));
    Send(9, null);
    byte[] before = Files.readAllBytes(new File(path).toPath());
    // A fixed modification time shows whether the preview writes the file.
    new File(path).setLastModified(1000000000000L);
    JTable table = new JTable();
    assertTrue(LanviVan_2.AddToJTable(path, table, 0));
    // Only the first 16 sheet rows, headings included, are shown, so table row 15 is sheet row 15,
    // Item 13.
    assertEquals(16, table.getRowCount());
    assertEquals(3, table.getColumnCount());
    // Columns are headed with spreadsheet letters.
    assertEquals("C", table.getColumnName(2));
    assertEquals("Item 13", table.getValueAt(15, 1));
    assertEquals("2.0", table.getValueAt(3, 2));
    assertEquals(1000000000000L, new File(path).lastModified());
    assertArrayEquals(before, Files.readAllBytes(new File(path).toPath()));

    JTable fromBook = new JTable();
    // The same preview taken from the open book rather than a file.
    assertTrue(LanviVan_2.AddToJTable(book, fromBook, 0));
    assertEquals("K0", fromBook.getValueAt(2, 0));

    // A missing file shows one dialog; the sleep lets Dialogs catch it.
    LanviVan_2.AddToJTable(new File(folder.getRoot(), "missing.xls").getPath(), new JTable(), 0);
    Thread.sleep(200);
    assertEquals(1, Dialogs.shown.size());
  }

  @Test
  public void ExportCopiesListedColumnsByKeyAndRecalculates()
  {
    Create("export.xls");
    AddWalls("Walls");
    LTable ltable = new LTable("Key", "Qty", "Rate", "Amount=Qty*Rate");
    // K2 is added first and K1, in bold, second.
    ltable.SetCell("K2", ltable.AddLine(), 0, false, false, false);
    ltable.SetCell("K1", ltable.AddLine(), 0, true, false, false);
    JTextArea errors = new JTextArea();
    // Sheet columns C and D fill the table's Qty and Rate, each line finding its sheet row by key.
    assertTrue(book.ExportToWorksheet("C,D", "Qty,Rate", 0, ltable, 0, 0, errors));
    // Markup stays on the key, and Amount is 10 * 2.5 = 25.
    assertEquals(Row("<b>K1", "10.0", "2.5", "25"), ltable.td.getDataVector().get(1));
    // K2 has no Rate, so Rate stays empty and Amount is 0.
    assertEquals(Row("K2", "3.0", "", "0"), ltable.td.getDataVector().get(0));
    // Matching adds no lines.
    assertEquals(2, ltable.td.getRowCount());
  }

  @Test
  public void ExportWithoutKeysAppendsEverySheetRow()
  {
    Create("append.xls");
    AddWalls("Walls");
    LTable ltable = new LTable("Key", "Rate", "Amount=2*Rate+1");
    // With -1 for both, every sheet row, headings and blank row included, is appended as a line.
    assertTrue(book.ExportToWorksheet("A,D", "Key,Rate", 0, ltable, -1, -1, new JTextArea()));
    assertEquals(4, ltable.td.getRowCount());
    assertEquals("K1", ltable.td.getValueAt(2, 0));
    assertEquals("6", ltable.td.getValueAt(2, 2));
  }

  @Test
  public void CellsCanBeReadWrittenAndFoundDirectly()
  {
    String path = Create("cells.xlsx");
    AddWalls("Walls");
    // OpenSheet makes sheet 0 the one that the two-index calls use.
    assertTrue(book.OpenSheet(0));
    assertEquals("Bricks", book.GetValueAt(2, 1));
    assertEquals(2.5, book.GetCellValue(2, 3), 0);
    assertTrue(book.SetValueAt("12", 2, 2));
    assertEquals(12, book.GetCellValue(2, 2), 0);
    assertFalse(book.SetValueAt(0, "1", 3, 3));
    // The match comes back as a Point of column 1, row 3, found whatever the case.
    assertEquals(new Point(1, 3), book.FindText("SAND", 0, 1));
    assertNull(book.FindText("Glass", 0, 1));
    assertEquals(Row("Walls"), book.GetWorksheetNames());
    // Save writes to the given path.
    assertTrue(book.Save(path));
    assertTrue(new File(path).length() > 0);
  }

  @Test
  public void NumbersAreReadAndWrittenAsTheirCommentsSay()
  {
    assertEquals(1234.5, book.StringToDouble("1,234.5"), 0);
    // A number at the start of the text is read and the rest ignored.
    assertEquals(12.5, book.StringToDouble("12.5kg"), 0);
    assertEquals(0, book.StringToDouble("abc"), 0);
    assertEquals(0, book.StringToDouble(null), 0);
    assertEquals("1234.5", book.DoubleToString(1234.5));
    // Whole numbers keep ".0", others are rounded to at most six decimals, and zero gives an empty
    // string.
    assertEquals("2.0", book.DoubleToString(2));
    assertEquals("0.123457", book.DoubleToString(0.1234567));
    assertEquals("", book.DoubleToString(0));
    // Empty text counts as 0, text with no number gives an empty string, and a leading number is
    // kept.
    assertEquals("0", book.ValidNumber(""));
    assertEquals("", book.ValidNumber("abc"));
    assertEquals("12.5", book.ValidNumber("12.5kg"));
  }

  @Test
  public void DisposeReleasesDataAndTheStatusWindow()
  {
    Create("dispose.xls");
    AddWalls("Walls");
    book.ProcessMessage(KeyTable(false));
    book.dispose();
    // dispose drops the key table and error list and releases jf.
    assertNull(book.keyVector);
    assertNull(book.errorList);
    assertFalse(book.jf.isDisplayable());
  }

  @Test
  public void ColourMarkerColoursTheTextInBothKinds() throws Exception
  {
    for (String name : new String[] { "colour.xls", "colour.xlsx" })
    {
      String path = Create(name);
      // The three characters after the backtick give the text's colour, here 255, 0, 0.
      assertEquals(true, AddSheet("Colours", Row("Key", "Text"), Row("K1", "Brick`" + (char) 255 + (char) 0 + (char) 0),
          Row("K2", "Plain")));
      Send(9, null);
      Workbook wb = Read(path);
      Cell brick = wb.getSheetAt(0).getRow(2).getCell(1), plain = wb.getSheetAt(0).getRow(3).getCell(1);
      assertEquals("Brick", brick.getStringCellValue());
      // HSSF stores the colour in its custom palette, so the coloured font's index must differ
      // from the plain one.
      if (wb instanceof HSSFWorkbook)
      {
        HSSFWorkbook hw = (HSSFWorkbook) wb;
        short brickColour = hw.getFontAt(((HSSFRichTextString) brick.getRichStringCellValue()).getFontAtIndex(0)).getColor();
        short plainColour = hw.getFontAt(((HSSFRichTextString) plain.getRichStringCellValue()).getFontAtIndex(0)).getColor();
        assertArrayEquals(new short[] { 255, 0, 0 }, hw.getCustomPalette().getColor(brickColour).getTriplet());
        assertNotEquals(brickColour, plainColour);
      } else
      {
        // XSSF keeps the RGB on the font itself, and the plain text reads back black.
        assertArrayEquals(new byte[] { (byte) 255, 0, 0 },
            ((XSSFRichTextString) brick.getRichStringCellValue()).getFontAtIndex(0).getXSSFColor().getRGB());
        assertArrayEquals(new byte[] { 0, 0, 0 },
            ((XSSFRichTextString) plain.getRichStringCellValue()).getFontAtIndex(0).getXSSFColor().getRGB());
      }
    }
  }
}
