/*
 * Reads and writes spreadsheet workbooks through Apache POI. It holds either an xls workbook (wb,
 * HSSF) or an xlsx one (wbx, XSSF), and sends every sheet, font and style call to the one that
 * workbookType selects. Create or Open must run first: they set workbookType from the file name,
 * build the workbook and call Init, which prebuilds the fonts and cell styles that FormatCell
 * later picks from. FormatCell turns inline markup in cell text into fonts, alignment, colour or
 * numeric values, and AddSheet, UpdateExcelWorkBook and the SetValueAt methods pass their text
 * through it. The current sheet, row and cell live in shared fields that many methods overwrite,
 * and key lookups need GenerateKeyTable to have filled keyVector first.
 */
package LanviVan;

import Common.Convert;
import Common.LMessage;
import Common.TextAttributes;
import Common.Utilities;

import Message.WorkbookMessage;

import java.awt.Color;
import java.awt.Point;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import lwst.ErrorList;
import lwst.LTable;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LanviVan_2
{
  /**
   * Used by DoubleToString: at least one digit before and after the point, at most six decimals
   * and no grouping. So 3 gives "3.0", 2.5 gives "2.5" and 1234.5678901 gives "1234.56789".
   */
  DecimalFormat decimalFormat = new DecimalFormat("#########0.0#####");

  /**
   * fileName is set by Create and Open and reused by Open() and Save(), so the parameterless forms
   * act on the last file named.
   */
  String fileName, sheetName;
  /**
   * Only the workbook matching workbookType is read or written; Create and Open assign just that
   * one and leave the other field as it was.
   */
  public HSSFWorkbook wb = null;
  public XSSFWorkbook wbx = null;
  /**
   * These evaluators are built only by Open, not by Create.
   */
  public HSSFFormulaEvaluator wbCalculator;
  public XSSFFormulaEvaluator wbxCalculator;
  /**
   * Set by Create and Open from the active workbook; FormatCell, CreateCell and Init use it for
   * rich text and for the number data format.
   */
  private CreationHelper creationHelper;
  
  /**
   * Collects duplicate-key and missing-key messages from GenerateKeyTable and UpdateExcelWorkBook;
   * ProcessMessage shows it on exit when errorNumber is above zero.
   */
  public ErrorList errorList = new ErrorList();

  /**
   * Shared cursor into the workbook. OpenSheet, GetNumberOfRows, GenerateKeyTable,
   * UpdateExcelWorkBook and others move wbsheet, and the read and write helpers overwrite wbrow
   * and wbcell. Methods without a sheet argument, such as GetValueAt(row, col), SetValueAt(value,
   * row, col) and FindText, act on whichever sheet was selected last.
   */
  Sheet wbsheet;
  Row wbrow;
  Cell wbcell;

  /**
   * One font for each of the eight bold, italic and underline combinations, created by Init and
   * handed out by GetFont.
   */
  Font normalFont, boldFont, italicFont, ulFont, bolditalicFont, boldulFont, italiculFont, bolditaliculFont;
  /**
   * Eight styles per alignment, one for each font combination, and GetStyle picks among these 24.
   * The styles without a letter suffix keep the style's default font.
   */
  CellStyle rightStyle, rightBStyle, rightUStyle, rightIStyle, rightBUStyle, rightBIStyle, rightUIStyle,
      rightBUIStyle;
  CellStyle centreStyle, centreBStyle, centreUStyle, centreIStyle, centreBUStyle, centreBIStyle, centreUIStyle,
      centreBUIStyle;
  CellStyle normalStyle, normalBStyle, normalUStyle, normalIStyle, normalBUStyle, normalBIStyle, normalUIStyle,
      normalBUIStyle;
  /**
   * Built by Init with the "#,##0.00" format, so a cell holding 1234.5 shows as 1,234.50.
   */
  CellStyle numberStyle;
  /**
   * keyVector holds the KeyEntry objects built by GenerateKeyTable and stays null until then;
   * UpdateExcelWorkBook builds it on demand and ProcessMessage clears it after a summary update.
   */
  Vector keyVector = null, data, headings, columnWidths;
  /**
   * normal, centre and right are the type codes GetStyle accepts (0, 1 and 2); alignment keeps the
   * POI alignment that FormatCell computed last.
   */
  public int alignment = 0, normal = 0, centre = 1, right = 2,
      workbookMode;
  public int workbookType = 0; // 0 = xls, 1 = xlsx
  short blackColorIndex = Font.COLOR_NORMAL;
  short defaultFontHeight = 180;
  /**
   * The palette index that the next colour not already in the palette is written to.
   */
  short nextColourIndex = 10;
  /**
   * Overwritten by every FormatCell call from the tags present in its text.
   */
  boolean bold = false, underline = false, italic = false;
  /**
   * Its GetText result is the key that UpdateExcelWorkBook looks up for each body row.
   */
  TextAttributes ta = new TextAttributes();
  
  /**
   * Status window built by the boolean constructor; ProcessMessage writes each step into label.
   */
  JFrame jf;
  JLabel label;
  /**
   * The last message given to ProcessMessage; GetNumberOfRows, GetSheetName(), GetValueAt() and
   * AddSheet read its sheet, row, column and keyColumn fields.
   */
  WorkbookMessage message;

  /**
   * The xls custom palette, set only for HSSF workbooks; FormatCell looks colours up in it and
   * adds new ones.
   */
  HSSFPalette palette;
  HSSFFont baseFont;
  XSSFFont baseFontx;
  /**
   * theColour receives the palette lookup in FormatCell's xls branch; theColourx holds the RGB
   * colour for the current xlsx cell.
   */
  HSSFColor theColour;
  XSSFColor theColourx;
  short defColourIndex, defWeight, defHeight, defOffset;
  String defName;
  boolean defItalic, defStrikeout;
  /**
   * Set true by Create and Open, and false again once Save writes the file.
   */
  public boolean isOpen = false;

  byte defUnderline;
  short colourIndices[] =
  { 5, 10, 15, 20, 25 };
  int colourCount = 0;

  /**
   * Called by the garbage collector before the object is reclaimed. It releases resources through
   * dispose, ignores any exception and always runs the superclass finalizer.
   */
  protected void finalize() throws Throwable
  {
    try
    {
      System.out.println("Finalizing LanviVan");
      dispose();
    } catch (Exception e)
    {
    } finally
    {
      super.finalize();
    }
  }

  /**
   * Empties each vector before dropping it, disposes the message and closes the status frame. Any
   * exception ends the remaining steps silently, so every step after a failing one is skipped.
   */
  public void dispose()
  {
    try
    {
      if (message != null)
        message.dispose();
      message = null;
      ta = null;
      if (headings != null)
        headings.setSize(0);
      headings = null;
      if (keyVector != null)
        keyVector.setSize(0);
      keyVector = null;
      if (data != null)
        data.setSize(0);
      data = null;
      if (columnWidths != null)
        columnWidths.setSize(0);
      columnWidths = null;
      if (data != null)
        data.setSize(0);
      data = null;
      errorList = null;
      jf.dispose();
    } catch (Exception e)
    {
    }
  }

  /**
   * Leaves the status frame and label unbuilt; AddToJTable uses this form to read a file without
   * showing a window.
   */
  public LanviVan_2()
  {
  }

  /**
   * Shows a 150 by 20 undecorated, always-on-top status window whose label ProcessMessage updates;
   * failures are only printed.
   */
  public LanviVan_2(boolean standAlone)
  {
    try
    {
      jf = new JFrame();
      label = new JLabel("Workbook started");
      jf.setSize(150, 20);
      jf.setAlwaysOnTop(true);
      jf.setUndecorated(true);
      jf.getContentPane().add(label);
      jf.setBackground(Color.yellow);
      label.setSize(150, 20);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      // Subtracting 150 from the screen width and 20 from its height puts the frame's right and
      // bottom edges on the screen edges.
      jf.setLocation(Utilities.ScreenWidth() - 150, Utilities.ScreenHeight() - 20);
      jf.setVisible(true);
      errorList.Clear();
    } catch (Exception e)
    {
      System.out.println(e.toString());
    }
  }

  /**
   * Opens the named file in a fresh instance and loads at most the first 16 rows of one sheet into
   * the table as text, with column letters as headings. Returns false if the file cannot be
   * opened.
   */
  public static boolean AddToJTable(String wbName, JTable table, int sheetNumber)
  {
    LanviVan_2 wb;
    try
    {
      // Open reports an IOException itself and returns false; any other exception it throws is
      // reported here.
      wb = new LanviVan_2();
      wb.Open(wbName);
    } catch (Exception e)
    {
      LMessage.Inform("Failed to open WorkBook");
      return false;
    }
    // isOpen stays false when Open failed, so the else branch returns false.
    if (wb.isOpen)
    {
      Sheet sheet = wb.GetSheetAt(sheetNumber);
      Vector headings = new Vector();
      Vector data = new Vector();
      Row row;
      Vector v;
      int col;
      int rowCt, maxCols = 0;
      // Example: a last row index of 40 reads rows 0 to 15, while a last row index of 3 reads rows
      // 0 to 3.
      for (rowCt = 0; rowCt <= Math.min(sheet.getLastRowNum(), 15); rowCt++) // only process first 16 rows
      {
        // A row missing from the sheet still adds an empty vector, so table rows keep their sheet
        // positions.
        row = sheet.getRow(rowCt);
        v = new Vector();
        if (row != null)
        {
          // getLastCellNum is one past the last cell index, so it works as a column count; a row
          // with no cells gives -1, which the max ignores.
          maxCols = Math.max(maxCols, row.getLastCellNum());
          // Cells are read by index from 0 up to the last cell in the row; a missing cell reads as "".
          for (col = 0; col < row.getLastCellNum(); col++)
          {
            v.add(wb.GetValueAt(sheet, rowCt, col));
          }
        }
        data.add(v);
      }
      for (int ct = 0; ct < maxCols; ct++)
      {
        // Column headings are letters: column 0 is "A" and column 25 is "Z".
        headings.add(String.format("%c", 'A' + ct));
      }
      // DefaultTableModel pads each row vector to the heading count, so short rows show blank
      // trailing cells.
      table.setModel(new DefaultTableModel(data, headings));
    }
    else
      return false; // Open has already shown why
    return true;

  }

  /**
   * Works like the String form, but reopens the given instance from its stored fileName. Any
   * unsaved changes held in that instance are replaced by the file's contents.
   */
  public static boolean AddToJTable(LanviVan_2 wb, JTable table, int sheetNumber)
  {
    // Exceptions from Open other than IOException are not caught here and reach the caller.
    if (wb.Open())
    {
      Sheet sheet = wb.GetSheetAt(sheetNumber);
      Vector headings = new Vector();
      Vector data = new Vector();
      Row row;
      Vector v;
      int col;
      int rowCt, maxCols = 0;
      for (rowCt = 0; rowCt <= Math.min(sheet.getLastRowNum(), 15); rowCt++) // only process first 16 rows
      {
        row = sheet.getRow(rowCt);
        v = new Vector();
        if (row != null)
        {
          maxCols = Math.max(maxCols, row.getLastCellNum());
          for (col = 0; col < row.getLastCellNum(); col++)
          {
            v.add(wb.GetValueAt(sheet, rowCt, col));
          }
        }
        data.add(v);
      }
      for (int ct = 0; ct < maxCols; ct++)
      {
        headings.add(String.format("%c", 'A' + ct));
      }
      table.setModel(new DefaultTableModel(data, headings));
    }
    else
      return false; // Open has already shown why
    return true;

  }

  /**
   * Dispatches a workbook message to the matching operation and returns its result.
   */
  public Object ProcessMessage(WorkbookMessage message)
  {
    // Unknown message types match no case and return null. The result is a boxed Boolean, Integer
    // or String, depending on the case.
    Object result = null;
    // Stored before the switch because the called methods read its sheet, row, column and
    // keyColumn fields.
    this.message = message;
    switch (message.messageType)
    {
      //@formatter:off
    case 0:                                       label.setText("Creating Workbook"); 
                                                  
                                                  result = Create(message.workbookName);
                                                  break;
      
    case 1:                                       label.setText("Opening Workbook"); 
                                                  
                                                  result = Open(message.workbookName);
                                                  break;
      
    case 2:                                       label.setText("Adding Worksheet"); 
                                                  
                                                  result = AddSheet( message.workbookName, message.data, message.headings, 
                                                                     message.sheetName,  message.columnWidths, 
                                                                     message.combineTabs);
                                                  break;
      
    case 3:                                       label.setText("Updating worksheet"); 
                                                  
                                                  result = UpdateExcelWorkBook( message.data, message.headings, message.colMaps, message.summary);
                                                  // After a summary update the key table is dropped,
                                                  // so the next update rebuilds it from all sheets or
                                                  // only from summary sheets, as that call's flag
                                                  // asks.
                                                  if (message.summary) keyVector = null;
                                                  break;
      
    case 4:                                       label.setText("Generating Key Table");
      
                                                  result = GenerateKeyTable( message.keyColumn, message.summary);
                                                  break;
      
    case 5:                                       label.setText("Generating Reference Column");
      
                                                  result = GenerateReferenceColumn();
                                                  break;
      
    case 6:                                       label.setText("Number of Sheets"); 
                                                  
                                                  result = GetNumberOfSheets();
                                                  break;
      
    case 7:                                       label.setText("Sheet Name"); 
                                                  
                                                  result = GetSheetName();
                                                  break;
      
    case 8:                                       label.setText("Cell Value"); 
                                                  
                                                  result = GetValueAt();
                                                  break;
      
    case 9:                                       label.setText("Closing Workbook"); 
                                                  
                                                  result = Close();
                                                  break;
      
    case 10:                                      label.setText("Number of Rows"); 
                                                  
                                                  result = GetNumberOfRows();
                                                  break;
      
    case -1:                                      label.setText("Exiting Workbook");
      
                                                  // Saves to the stored file name and then releases
                                                  // both workbooks, so anything further needs Create
                                                  // or Open again. Collected errors are shown last.
                                                  result = Save();
                                                  wb = null;
                                                  wbx = null;
                                                  jf.setVisible(false);
                                                  if (errorList.errorNumber > 0) errorList.Show(true); 
                                                  break;


      //@formatter:on
    }
    return result;
  }

  /**
   * Each of these accessors sends the call to wb for type 0 and to wbx otherwise, so Create or
   * Open must have run.
   */
  public int GetNumberOfSheets()
  {
    if (workbookType == 0)
      return wb.getNumberOfSheets();
    return wbx.getNumberOfSheets();
  }

  public int GetNumberOfRows()
  {
    // Reads message.sheet, so it only works after ProcessMessage has stored a message, and it
    // moves wbsheet to that sheet. Rows never created are not counted: a sheet holding only rows 0
    // and 9 gives 2.
    wbsheet = GetSheetAt(message.sheet);
    // The number of rows present: a sheet with rows 0 to 9 returns 10.
    return wbsheet.getPhysicalNumberOfRows();
  }

  public Sheet GetSheetAt(int index)
  {
    if (workbookType == 0)
      return wb.getSheetAt(index);
    return wbx.getSheetAt(index);
  }

  /**
   * POI returns null when no sheet has that name; AddSheet relies on this to tell a new combined
   * sheet from an existing one.
   */
  public Sheet GetSheet(String name)
  {
    if (workbookType == 0)
      return wb.getSheet(name);
    return wbx.getSheet(name);
  }

  public String GetSheetName(int index)
  {
    if (workbookType == 0)
      return wb.getSheetName(index);
    return wbx.getSheetName(index);
  }

  /**
   * Uses message.sheet, so it is only valid after ProcessMessage has stored a message.
   */
  public String GetSheetName()
  {
    return GetSheetName(message.sheet);
  }

  /**
   * Reads sheet, row and column from the message stored by the last ProcessMessage call.
   */
  public String GetValueAt()
  {
    return GetValueAt(GetSheetAt(message.sheet), message.row, message.column);
  }

  /**
   * Reopens the file last named by Create or Open, rereading it from disk.
   */
  public boolean Open()
  {
    return Open(fileName);
  }

  /**
   * Builds an empty workbook in memory; nothing is written until Save. Unlike Open, it builds no
   * formula evaluator. Any exception returns false and leaves isOpen unchanged.
   */
  public boolean Create(String name)
  {
    try
    { fileName = name;
      // A name ending in "xls" selects the xls classes, and any other name the xlsx classes.
      workbookType = fileName.endsWith("xls") ? 0 : 1;
      // endsWith is case-sensitive: "data.xls" gives type 0, while "data.XLS" and "data.xlsx" both
      // give type 1.
      switch (workbookType)
      {
      case 0:
        wb = new HSSFWorkbook();
        creationHelper = wb.getCreationHelper();
        palette = wb.getCustomPalette();
        break;
      case 1:
        wbx = new XSSFWorkbook();
        creationHelper = wbx.getCreationHelper();
        break;
      }
      Init();
      isOpen = true;
      return true;
    } catch (Exception e)
    { 
      return false;
    }
  }

  /**
   * Only IOException is caught and reported; other exceptions from POI reach the caller.
   */
  public boolean Open(String name)
  {
    fileName = name;
    // try-with-resources closes the stream once POI has read the workbook, whether reading
    // succeeds or fails.
    try (FileInputStream fis = new FileInputStream(fileName))
    { // Same rule as Create: only names ending in "xls" open as HSSF.
      workbookType = fileName.endsWith("xls") ? 0 : 1;
      switch (workbookType)
      {
      case 0:
        wb = new HSSFWorkbook(fis);
        creationHelper = wb.getCreationHelper();
        palette = wb.getCustomPalette();
        wbCalculator = new HSSFFormulaEvaluator(wb);
        break;
      case 1:
        wbx = new XSSFWorkbook(fis);
        creationHelper = wbx.getCreationHelper();
        wbxCalculator = new XSSFFormulaEvaluator(wbx);
        break;
      }
      // Init adds its fonts and styles to the opened workbook on every Open.
      Init();
      isOpen = true;
      return true;
    } catch (IOException e)
    { LMessage.ExceptionError("Cannot Open this Workbook", e, true);
      return false;
    }
  }

  /**
   * Needs workbookType and the matching workbook to be set. Fonts are made first because the
   * styles take them through GetFont. Each call adds eight fonts and 25 cell styles to the
   * workbook.
   */
  public void Init()
  {
    normalFont = CreateFont(false, false, false);
    boldFont = CreateFont(true, false, false);
    italicFont = CreateFont(false, true, false);
    ulFont = CreateFont(false, false, true);
    bolditalicFont = CreateFont(true, true, false);
    boldulFont = CreateFont(true, false, true);
    italiculFont = CreateFont(false, true, true);
    bolditaliculFont = CreateFont(true, true, true);
    rightStyle = CreateCellStyle();
    rightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightBStyle = CreateCellStyle();
    rightBStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightBStyle.setFont(GetFont(true, false, false));
    rightUStyle = CreateCellStyle();
    rightUStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightUStyle.setFont(GetFont(false, false, true));
    rightIStyle = CreateCellStyle();
    rightIStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightIStyle.setFont(GetFont(false, true, false));
    rightBUStyle = CreateCellStyle();
    rightBUStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightBUStyle.setFont(GetFont(true, false, true));
    rightBIStyle = CreateCellStyle();
    rightBIStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightBIStyle.setFont(GetFont(true, true, false));
    rightUIStyle = CreateCellStyle();
    rightUIStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightUIStyle.setFont(GetFont(false, true, true));
    rightBUIStyle = CreateCellStyle();
    rightBUIStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    rightBUIStyle.setFont(GetFont(true, true, true));
    centreStyle = CreateCellStyle();
    centreStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreBStyle = CreateCellStyle();
    centreBStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreBStyle.setFont(GetFont(true, false, false));
    centreUStyle = CreateCellStyle();
    centreUStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreUStyle.setFont(GetFont(false, false, true));
    centreIStyle = CreateCellStyle();
    centreIStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreIStyle.setFont(GetFont(false, true, false));
    centreBUStyle = CreateCellStyle();
    centreBUStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreBUStyle.setFont(GetFont(true, false, true));
    centreBIStyle = CreateCellStyle();
    centreBIStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreBIStyle.setFont(GetFont(true, true, false));
    centreUIStyle = CreateCellStyle();
    centreUIStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreUIStyle.setFont(GetFont(false, true, true));
    centreBUIStyle = CreateCellStyle();
    centreBUIStyle.setAlignment(CellStyle.ALIGN_CENTER);
    centreBUIStyle.setFont(GetFont(true, true, true));
    normalStyle = CreateCellStyle();
    normalBStyle = CreateCellStyle();
    normalBStyle.setFont(GetFont(true, false, false));
    normalUStyle = CreateCellStyle();
    normalUStyle.setFont(GetFont(false, false, true));
    normalIStyle = CreateCellStyle();
    normalIStyle.setFont(GetFont(false, true, false));
    normalBUStyle = CreateCellStyle();
    normalBUStyle.setFont(GetFont(true, false, true));
    normalBIStyle = CreateCellStyle();
    normalBIStyle.setFont(GetFont(true, true, false));
    normalUIStyle = CreateCellStyle();
    normalUIStyle.setFont(GetFont(false, true, true));
    normalBUIStyle = CreateCellStyle();
    normalBUIStyle.setFont(GetFont(true, true, true));
    // ************ number format ***************
    numberStyle = CreateCellStyle();
    // When no creation helper is set, the data format is taken from the workbook itself; both
    // paths give the same format.
    if (creationHelper != null)
    { DataFormat df = creationHelper.createDataFormat();
      numberStyle.setDataFormat(df.getFormat("#,##0.00"));
    } else
    { DataFormat df;
      if (workbookType == 0)
        df = wb.createDataFormat();
      else
        df = wbx.createDataFormat();
      numberStyle.setDataFormat(df.getFormat("#,##0.00"));
    }
  }

  /**
   * Save's result is not checked, so this returns true even when writing fails.
   */
  public boolean Close()
  {
    Save();
    return true;
  }

  public boolean Save()
  {
    return Save(fileName);
  }

  /**
   * Writes the whole workbook to name, replacing any existing file. isOpen becomes false only when
   * the write succeeds, and the workbook stays in memory either way.
   */
  public boolean Save(String name)
  {
    try (FileOutputStream fos = new FileOutputStream(name))
    {
      switch (workbookType)
      {
      case 0:
        wb.write(fos);
        break;
      case 1:
        wbx.write(fos);
        break;
      }
    } catch (Exception e)
    {
      LMessage.ExceptionError("Saving Workbook", e, true);
      return false;
    }
    isOpen = false;
    return true;
  }

  /**
   * Selects wbsheet for the methods that take no sheet argument. An index outside the workbook
   * makes POI throw, which gives false.
   */
  public boolean OpenSheet(int sheet)
  {
    try
    {
      switch (workbookType)
      {
      case 0:
        wbsheet = wb.getSheetAt(sheet);
        break;
      case 1:
        wbsheet = wbx.getSheetAt(sheet);
        break;
      }
    } catch (Exception e)
    { return false;
    }
    return true;
  }

  // data contains each row as a Vector of cell values
  public boolean AddSheet(String workbookName, Vector data, Vector headings, String sheetName, int[] columnWidths, boolean combineTabs)
  {
    // Two layouts. With combineTabs, every call appends to one "Complete Report" sheet under a
    // title row, and headings are not written. Otherwise a new sheet is made with a heading row
    // and a blank row above the data. Any step that throws is reported and gives false.
    try
    {
      int row = 0, headingRow = 0, namePrefix = 1;
      String name = sheetName;
      boolean firstTime = false;
      try
      {
        // Trace for the combined sheet: the first call writes the title at row 0, blank rows 1 to
        // 3 and data from row 4. If the sheet's last row is then 20, the next call starts at row
        // 22, adds blank rows 22 to 24, the title at 25, blanks 26 to 28 and data from row 29.
        if (combineTabs)
        { wbsheet = GetSheet("Complete Report");
          if (wbsheet == null)
          {  wbsheet = CreateSheet("Complete Report");
             firstTime = true;
          }
          else headingRow = wbsheet.getLastRowNum() + 2;
          // The title goes in the column headed "description", else "section name", else column 0;
          // a negative result from Find means not found.
          int descriptionColumn = Utilities.Find(headings, "description", false);
          if (descriptionColumn < 0)
            descriptionColumn = Utilities.Find(headings, "section name", false);
          if (descriptionColumn < 0)
            descriptionColumn = 0;
          if (!firstTime)
          {  for (int ct = 0; ct < 3; ct++) wbsheet.createRow(headingRow++);
          }
          wbrow = wbsheet.createRow(headingRow++);
          wbcell = wbrow.createCell(descriptionColumn);
          FormatCell(wbcell, "<b><u><i>" + sheetName);
          for (int ct = 0; ct < 3; ct++) wbsheet.createRow(headingRow++); 
        } 
        else  if (name != null)
        { // check for valid characters for sheet name
          // Example: "Q1/Q2: Cost" becomes "Q1_Q2- Cost".
          name = name.replace("^", "_");
          name = name.replace("?", "_");
          name = name.replace("*", "_");
          name = name.replace("[", "_");
          name = name.replace("]", "_");
          name = name.replace("/", "_");
          name = name.replace("\\", "_");     
          name = name.replace(":", "-");
          name = name.replace("'", "-");
          // Sheet names are limited to 31 characters, so a longer name is cut to 30. If that name
          // is already taken, a counter is prefixed to its first 27 characters, for example "1-"
          // plus 27 characters. Names of 31 characters or fewer are not checked for duplicates here.
          if (name.length() > 31)
          { name = name.substring(0, 30);
            String shortName = name.substring(0, 27);
            while (GetSheet(name) != null)
            { name = namePrefix + "-" + shortName;
              namePrefix++;
            }
          }
          wbsheet = CreateSheet(name);
        } 
        else
          wbsheet = CreateSheet(null);
      } catch (Exception e)
      {
        // A name that POI rejects, such as one already used by another sheet, ends up here. If
        // this fallback name is also taken, the outer catch reports it and false is returned.
        wbsheet = CreateSheet("Unsupported Section name");
        LMessage.ExceptionError("Unsupported Section name : " + name, e, true);
      }

      Object o;

      //* Add in the TITLES FIRST
      int numberOfColumns;
      // With headings, row headingRow holds the bold, underlined, italic titles and the next row
      // holds empty cells, so data begins two rows lower. Without headings, or when combining, the
      // width comes from the first data row, and empty data throws and gives false.
      if (headings != null && !combineTabs)
      { numberOfColumns = headings.size();
        wbrow = wbsheet.createRow(headingRow);
        for (int col = 0; col < numberOfColumns; col++)
        {
          wbcell = wbrow.createCell(col);
          FormatCell(wbcell, "<b><u><i>" + (String) headings.get(col));
        }
        headingRow++;
        // fill in a blank row between headings and data
        wbrow = wbsheet.createRow(headingRow);
        for (int col = 0; col < numberOfColumns; col++)
        {
          wbcell = wbrow.createCell(col);
        }
        headingRow++;
      } else
        numberOfColumns = ((Vector) data.get(0)).size();

      // Data row r goes to sheet row r + headingRow; for example, data row 0 lands on sheet row 2
      // below a heading.
      for (; row < data.size(); row++)
      { Vector rowData = (Vector) data.get(row);
        wbrow = wbsheet.createRow(row + headingRow);
        for (int col = 0; col < numberOfColumns; col++)
        {
          // Rows shorter than the column count are padded with "", which creates no cell.
          if (col < rowData.size())
            o = rowData.get(col);
          else
            o = "";
          if (o.getClass() == String.class)
          {
            if (((String) o).length() > 0)
            {
              wbcell = wbrow.createCell(col);
              FormatCell(wbcell, (String) o);
              // Reads message.keyColumn, so it needs a message stored by ProcessMessage. The key
              // column is turned back into a string cell after FormatCell, which can store
              // number-like text as a numeric cell.
              if (col == message.keyColumn)
                wbcell.setCellType(Cell.CELL_TYPE_STRING);
            }
          } else if (o.getClass() == Double.class)
          { wbcell = wbrow.createCell(col);
            // Doubles are written as plain numbers, without numberStyle or markup.
            wbcell.setCellValue((Double) o);
          } else
          { LMessage.ExceptionError("Unhandled cell type : " + o.getClass().getName(), null, true);
            // Only String and Double are handled; any other class, such as Integer, writes
            // "Unhandled Cell Type" and reports its class name.
            wbcell = wbrow.createCell(col);
            FormatCell(wbcell, "Unhandled Cell Type");
          }
        }
      }
      // use the given column widths, otherwise auto-size the columns
      for (int col = 0; col < numberOfColumns; col++)
      {
        // columnWidths needs an entry for each column written. A width of 100 becomes 3200, which
        // POI reads in 1/256 of a character, so 12.5 characters. A null array, or a zero or
        // negative width, falls back to autoSizeColumn, which fits the content.
        if (columnWidths != null && columnWidths[col] > 0)
          wbsheet.setColumnWidth(col, columnWidths[col] * 32);
        else
          wbsheet.autoSizeColumn(col);
      }
      return true;
    } catch (Exception e)
    {
      LMessage.ExceptionError(e);
    }
    return false;
  }

  /**
   * Copies body rows into existing workbook rows found by key. In columnMapping, index 0 is the
   * workbook key column used for the key table; indices 1 to headingVector.size() give the
   * workbook column for body column index-1, or -1 to skip; the next index is the body key column.
   * Example: three headings and {4, 6, -1, 7, 0} take keys from workbook column 4 and body column
   * 0, and copy body columns 0 and 2 to workbook columns 6 and 7. A null mapping does nothing and
   * returns true.
   */
  public boolean UpdateExcelWorkBook(Vector bodyVector, Vector headingVector, int[] columnMapping, boolean summary)
  {
    KeyEntry entry = null;
    int row = 0, mapcol = 0;
    try
    {
      try
      {
        if (columnMapping != null)
        {
          // the entry after the mapped heading columns holds the report key column
          int reportKeyColumn = columnMapping[headingVector.size() + 1];
          int numberOfCellValues = 0;
          for (int ct = 0; ct < columnMapping.length; ct++)
            numberOfCellValues = Math.max(numberOfCellValues, columnMapping[ct]);
          
          double[] cellValues = new double[numberOfCellValues + 1];

          String key;
          // The key table is built only when missing, so a table left from an earlier call is
          // reused; ProcessMessage drops it after a summary update.
          if (keyVector == null)
          {
            GenerateKeyTable( columnMapping[0], summary);
          }
          for (row = 0; row < bodyVector.size(); row++)
          {
            // Rows with empty key text are skipped. Keys not in the table are logged in errorList,
            // and the remaining rows are still processed.
            key = ta.GetText((String) Utilities.GetCell(bodyVector, row, reportKeyColumn));
            if (!key.equals(""))
            {
              entry = FindEntry(key);
              if (entry != null)
              {
                wbsheet = GetSheetAt(entry.sheet);
                try
                {
                  // This marks the sheet so its formulas are recalculated when the file is next
                  // opened in Excel, because the values they depend on change here. The HSSF or
                  // XSSF cast is chosen by workbookType.
                  if (workbookType == 0)
                    ((HSSFSheet) wbsheet).setForceFormulaRecalculation(true);
                  else
                    ((XSSFSheet) wbsheet).setForceFormulaRecalculation(true);
                }
                catch (Exception efc)
                {
                  LMessage.ExceptionError(efc);
                }
                for (mapcol = 1; mapcol <= headingVector.size(); mapcol++)
                {
                  if (columnMapping[mapcol] != -1)
                  { // column is defined in the map; -1 means not required
                    // getRow finds the row because the key was read from that row when the table
                    // was built. A missing target cell is created as numeric 0.0 and then
                    // overwritten by FormatCell.
                    Cell cell = wbsheet.getRow(entry.row).getCell(columnMapping[mapcol]);
                    String text = (String)Utilities.GetCell(bodyVector, row, mapcol - 1);
                    if (cell == null)
                      cell = CreateCell(wbsheet.getRow(entry.row), columnMapping[mapcol], 0.0);
                    FormatCell(cell, text);
                  }
                }
              }
              else
              {
                errorList.Add("ESTIMATE KEY '" + key + "' was not found in the workbook");
              }
            }
          }
        }
      } catch (Exception e)
      {
        // When a key had been found, the message names the sheet, row and mapped column reached at
        // the failure.
        String message;
        if (entry == null)
          message = "Unknown Error in Updating Workbook";
        else
          message = "Error Updating Workbook<br>Sheet Name : " + GetSheetName(entry.sheet) + "<br>Row : " + row
              + "<br>Column : " + mapcol;
        LMessage.ExceptionError(message, e, true);
        return false;
      }
    } catch (Throwable e)
    {
      // Catches anything the inner handler does not, such as errors or a failure while building
      // that message, and returns false without a report.
      return false;
    }
    return true;
  }

  /**
   * Writes text into a cell after turning its markup into formatting. "<b>", "<i>" and "<u>" and
   * their closing tags are removed anywhere in the text and choose the font. "<nn>" marks a
   * right-aligned number, and a backtick followed by three characters sets an RGB colour. "<c>"
   * and "<r>" set alignment, and "<r>" wins when both appear. Returns the same cell; on an
   * exception the cell shows "**Exception error**".
   */
  public Cell FormatCell(Cell cell, String text)
  {
    try
    { CellStyle style = null;
      byte red = 0, green = 0, blue = 0;
      int pos;
      boolean number = false, coloured = false;
      // Reset on every call because the field is shared between cells.
      alignment = CellStyle.ALIGN_LEFT;
      // basic styles, set up by default, override if otherwise
      
      if (text.indexOf("<b>") >= 0)
      { bold = true;
        text = text.replace("<b>", "");
        text = text.replace("</b>", "");
      } else
        bold = false;
  
      if (text.indexOf("<i>") >= 0)
      { italic = true;
        text = text.replace("<i>", "");
        text = text.replace("</i>", "");
      } else
        italic = false;
  
      if (text.indexOf("<u>") >= 0)
      { underline = true;
        text = text.replace("<u>", "");
        text = text.replace("</u>", "");
      } else
        underline = false;
  
      // The style is one of the 24 prebuilt ones; the later tags only switch to another prebuilt
      // style.
      style = GetStyle(normal, bold, italic, underline);
      // Only the first "<nn>" is cut out, by joining the text around its four characters.
      if ((pos = text.indexOf("<nn>")) >= 0)
      { text = text.substring(0, pos) + text.substring(pos + 4);
        style = GetStyle(right, bold, italic, underline); // default
                                                                    // numeric is right
                                                                    // aligned
        alignment = CellStyle.ALIGN_RIGHT;
        number = true;
      }
      
      if ((pos = text.indexOf("`")) >= 0)
      { // colour indicator - will be followed by 3 bytes, red, green and blue
        // Each colour character is cast to a byte, keeping its low eight bits, and then the
        // backtick and the three characters are cut from the text. Fewer than three characters
        // after the backtick throws, and the cell gets the exception text.
        red = (byte)text.charAt(pos + 1);
        green = (byte)text.charAt(pos + 2);
        blue = (byte)text.charAt(pos + 3);
        coloured = true;
        text = text.substring(0, pos) + text.substring(pos + 4);
      }
      if (text.indexOf("<c>") >= 0)
      { style = GetStyle(centre, bold, italic, underline);
        alignment = CellStyle.ALIGN_CENTER;
        text = text.replace("<c>", "");
      }
      if (text.indexOf("<r>") >= 0)
      { style = GetStyle(right, bold, italic, underline);
        alignment = CellStyle.ALIGN_RIGHT;
        text = text.replace("<r>", "");
      }
  
      // A nonzero number that is not coloured becomes a numeric cell with numberStyle and returns
      // here, so bold, italic, underline and alignment tags are dropped. Example: "<b><nn>1,234.5"
      // gives 1234.5, shown as 1,234.50. Zero values and coloured numbers carry on as text.
      if (number || Utilities.IsNumber(text))
      { if (StringToDouble(text) != 0 && !coloured)
          {
            cell.setCellStyle(numberStyle);
            cell.setCellValue(StringToDouble(text));
            return cell;
          }
       }

      // colourIndex stays 0 when the text has no colour, and bw takes the bold or the normal
      // weight.
      short colourIndex = 0, bw = 0;
      Font theFont;
      
      switch (workbookType)
      { case 0:
          if (style == null)
            style = CreateCellStyle();
          style.setAlignment((short)alignment);
          // Size and font name come from the font already on the chosen style, so any font found
          // or made matches them.
          HSSFFont baseFont = wb.getFontAt(style.getFontIndex());
          if (bold)
            bw = Font.BOLDWEIGHT_BOLD;
          else
            bw = Font.BOLDWEIGHT_NORMAL;
          byte ul;
          if (underline)
            ul = Font.U_SINGLE;
          else
            ul = Font.U_NONE;
          //check if colour has already been defined
          if (coloured)
          {
            // An exact RGB match in the palette is reused. Otherwise the colour is written at
            // nextColourIndex, which starts at 10 and goes up by one for each new colour.
            theColour = palette.findColor(red, green, blue);
            if (theColour == null)
            {
              palette.setColorAtIndex(nextColourIndex, red, green, blue);
              colourIndex = nextColourIndex++;
            }
            else
              colourIndex = theColour.getIndex();
          }    
          // An existing font with the same bold, colour, height, name, italic and underline is
          // reused, so repeated calls do not add one font per cell. Strikeout is always false and
          // there is no superscript or subscript.
          theFont = wb.findFont(bw, colourIndex, baseFont.getFontHeight(), baseFont.getFontName(),
              italic, false, Font.SS_NONE, ul);
          if (theFont == null)
          {
            theFont = wb.createFont();
            theFont.setBoldweight(bw);
            theFont.setColor(colourIndex);
            theFont.setFontHeight(baseFont.getFontHeight());
            theFont.setFontName(baseFont.getFontName());
            theFont.setItalic(italic);
            theFont.setUnderline(ul);
          }
          style.setFont(theFont);
          RichTextString rts = creationHelper.createRichTextString(text);
          rts.applyFont(theFont);
          cell.setCellValue(rts);
          cell.setCellStyle(style);
          break;
        case 1:
          if (style == null)
            style = wbx.createCellStyle();
          style.setAlignment((short)alignment);
          XSSFFont baseFontx = wbx.getFontAt(style.getFontIndex());
          if (bold)
            bw = Font.BOLDWEIGHT_BOLD;
          else
            bw = Font.BOLDWEIGHT_NORMAL;
          if (underline)
            ul = Font.U_SINGLE;
          else
            ul = Font.U_NONE;
          // findFont reads a font coloured by RGB as index 0, so uncoloured text looks up black and a
          // colour gets a font of its own
          if (coloured)
            theColourx = new XSSFColor(new byte[] { red, green, blue });
          else
            colourIndex = XSSFFont.DEFAULT_FONT_COLOR;
          theFont = coloured ? null : wbx.findFont(bw, colourIndex, baseFontx.getFontHeight(), baseFontx.getFontName(),
              italic, false, Font.SS_NONE, ul);
          if (theFont == null)
          {
            theFont = wbx.createFont();
            theFont.setBoldweight(bw);
            theFont.setColor(colourIndex);
            theFont.setFontHeight(baseFontx.getFontHeight());
            theFont.setFontName(baseFontx.getFontName());
            theFont.setItalic(italic);
            theFont.setUnderline(ul);
          }
          if (coloured)
            ((XSSFFont) theFont).setColor(theColourx);
          style.setFont(theFont);
          rts = creationHelper.createRichTextString(text);
          rts.applyFont(theFont);
          cell.setCellValue(rts);
          cell.setCellStyle(style);
          break;
      } 
    } catch (Exception e)
    {
      // If the cell itself is null, this line throws and the exception leaves FormatCell.
      cell.setCellValue(creationHelper.createRichTextString("**Exception error**"));
      LMessage.ExceptionError(e);
    }
    return cell;
  }

  /**
   * Type 2 gives the right-aligned set, type 1 the centred set and any other value the
   * left-aligned set, matching the right, centre and normal fields.
   */
  public CellStyle GetStyle(int type, boolean b, boolean i, boolean u)
  {
    switch (type)
    { case 2:  return (GetRightStyle(b, i, u));
      case 1:  return (GetCentreStyle(b, i, u));
      default: return (GetNormalStyle(b, i, u));
    }  
  }

  /**
   * Maps each of the eight bold, italic and underline combinations to a prebuilt style; for
   * example, (false, true, true), italic and underline, gives normalUIStyle.
   */
  public CellStyle GetNormalStyle(boolean b, boolean i, boolean u)
  { if (b)
    { if (i)
      { if (u)
          return normalBUIStyle;
        else
          return normalBIStyle;
      }
      if (u)
        return normalBUStyle;
      else
        return normalBStyle;
    }
    if (i)
    { if (u)
        return normalUIStyle;
      else
        return normalIStyle;
    }
    if (u)
      return normalUStyle;
    return normalStyle;
  }

  /**
   * Same lookup over the right-aligned styles; for example, (true, false, true) gives
   * rightBUStyle.
   */
  public CellStyle GetRightStyle(boolean b, boolean i, boolean u)
  { if (b)
    { if (i)
      { if (u)
          return rightBUIStyle;
        else
          return rightBIStyle;
      }
      if (u)
        return rightBUStyle;
      else
        return rightBStyle;
    }
    if (i)
    {
      if (u)
        return rightUIStyle;
      else
        return rightIStyle;
    }
    if (u)
      return rightUStyle;
    return rightStyle;
  }

  /**
   * Same lookup over the centred styles; with all three flags false it returns centreStyle.
   */
  public CellStyle GetCentreStyle(boolean b, boolean i, boolean u)
  { if (b)
    { if (i)
      { if (u)
          return centreBUIStyle;
        else
          return centreBIStyle;
      }
      if (u)
        return centreBUStyle;
      else
        return centreBStyle;
    }
    if (i)
    {
      if (u)
        return centreUIStyle;
      else
        return centreIStyle;
    }
    if (u)
      return centreUStyle;
    return centreStyle;
  }

  /**
   * Creates a new font in the active workbook and sets only weight, italic and underline; size and
   * name stay at POI's defaults for a new font.
   */
  public Font CreateFont(boolean b, boolean i, boolean u)
  { Font font;
    if (workbookType==0)
      font = wb.createFont();
    else
      font = wbx.createFont();
    if (b)
      font.setBoldweight(Font.BOLDWEIGHT_BOLD);
    font.setItalic(i);
    if (u)
      font.setUnderline(Font.U_SINGLE);
    return font;
  }

  /**
   * Returns the shared font that Init made for the combination, so Init must have run; for
   * example, (true, false, true) gives boldulFont.
   */
  public Font GetFont(boolean b, boolean i, boolean u)
  { if (b)
    { if (i)
      { if (u)
          return bolditaliculFont;
        else
          return bolditalicFont;
      }
      if (u)
        return boldulFont;
      else
        return boldFont;
    }
    if (i)
    { if (u)
        return italiculFont;
      else
        return italicFont;
    }
    if (u)
      return ulFont;
    return normalFont;
  }

  /**
   * Reads only text: a missing cell gives "", and a missing row or a numeric cell makes POI throw,
   * which also gives "".
   */
  public String GetString(Sheet wbsheet, int row, int col)
  { try
    { wbrow = wbsheet.getRow(row);
      wbcell = wbrow.getCell(col);
      if (wbcell == null)
        return "";
      return wbcell.getStringCellValue();
    } catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Reads from the current sheet. Blank, zero and unreadable cells all give 0, and "1,234.5" gives
   * 1234.5.
   */
  public double GetCellValue(int row, int col)
  {
    return StringToDouble(GetValueAt(row, col));
  }

  /**
   * Reads from the sheet last selected into wbsheet.
   */
  public String GetValueAt(int row, int col)
  {
    try
    {
      return GetValueAt(wbsheet, row, col);
    } catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Selects the sheet by index without changing wbsheet.
   */
  public String GetValueAt(int sheet, int row, int col)
  {
    return GetValueAt(GetSheetAt(sheet), row, col);
  }

  /**
   * String cells come back as stored. Numeric and formula cells come back as their number, the
   * cached result for formulas, through DoubleToString, so 3 gives "3.0" and 0 gives "". Boolean,
   * blank and error cells, a missing row or cell, and any exception, such as a formula with a text
   * result, give "". The method also moves wbrow and wbcell.
   */
  public String GetValueAt(Sheet wbsheet, int row, int col)
  {
    try
    {
      wbrow = wbsheet.getRow(row);
      wbcell = wbrow.getCell(col);
      if (wbcell == null)
        return "";
      switch (wbcell.getCellType())
      { case Cell.CELL_TYPE_STRING:
          return wbcell.getStringCellValue();
        case Cell.CELL_TYPE_NUMERIC:
        case Cell.CELL_TYPE_FORMULA:
          return DoubleToString(wbcell.getNumericCellValue());
        default:
         return "";
      }
    } catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Names are listed in sheet order, index 0 first.
   */
  public Vector GetWorksheetNames()
  {
    Vector list = new Vector();
    for (int ct = 0; ct < GetNumberOfSheets(); ct++)
    {
      list.add(GetSheetName(ct));
    }
    return list;
  }

  /**
   * Writes through FormatCell into an existing cell of the current sheet. getRow and getCell do
   * not create anything, so a missing row or cell ends in an exception and returns false.
   */
  public boolean SetValueAt(String value, int row, int col)
  {
    try
    {
      wbrow = wbsheet.getRow(row);
      wbcell = wbrow.getCell(col);
      FormatCell(wbcell, value);
      return true;
    } catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * Same as above, but first moves wbsheet to the given sheet, which stays selected afterwards.
   */
  public boolean SetValueAt(int worksheetNumber, String value,int row, int col)
  {
    try
    { wbsheet = GetSheetAt(worksheetNumber);
      wbrow = wbsheet.getRow(row);
      wbcell = wbrow.getCell(col);
      FormatCell(wbcell, value);
      return true;
    } catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Needs the key table. The value goes into column col of the key's row, not necessarily the
   * key's own column. SetValueAt's result is not checked, so true is returned once the key is
   * found.
   */
  public boolean SetValueAtKey(String key, String value, int col)
  {
    try
    {
      KeyEntry entry = FindEntry(key);
      if (entry == null)
        return false;
      wbsheet = GetSheetAt(entry.sheet);
      SetValueAt(value, entry.row, col);
      return true;
    } catch (Exception e)
    {
      return false;
    }
  }

  /**
   * These three overloads make typed cells: text as rich text, and ints and doubles as numbers. An
   * existing cell at col is replaced.
   */
  public Cell CreateCell(Row row, int col, String text)
  {
    Cell cell = row.createCell(col, Cell.CELL_TYPE_STRING);
    cell.setCellValue(creationHelper.createRichTextString(text));
    return cell;
  }

  public Cell CreateCell(Row row, int col, int i)
  {
    Cell cell = row.createCell(col, Cell.CELL_TYPE_NUMERIC);
    cell.setCellValue(i);
    return cell;
  }

  public Cell CreateCell(Row row, int col, double d)
  {
    Cell cell = row.createCell(col, Cell.CELL_TYPE_NUMERIC);
    cell.setCellValue(d);
    return cell;
  }

  public CellStyle CreateCellStyle()
  {
    if (workbookType == 0)
      return wb.createCellStyle();
    return wbx.createCellStyle();
  }

  /**
   * A null name lets POI pick its default sheet name; a name already in use makes POI throw.
   */
  public Sheet CreateSheet(String name)
  { if (name == null)
    { if (workbookType == 0)
        return wb.createSheet();
      return wbx.createSheet();
    }
      if (workbookType == 0)
          return wb.createSheet(name);
        return wbx.createSheet(name);    
  }

  public boolean ExportToWorksheet(String sourceColumnList, String destColumnList, int sheetNumber, LTable ltable, int srcKeyColumn
                                        , int destKeyColumn, JTextArea errorPane)
  { // foreach row in source worksheet find matching row in lTable via specified key column
    // copy specified columns from source to specified columns in ltable.
    // if key column == -1, then just add all rows to the lTable
    String matchString, cellContent;
    try
    { String[] srcColumns = sourceColumnList.split(",");
      String[] destColumns = destColumnList.split(",");
      wbsheet = GetSheetAt(sheetNumber);
      // A sheet with no rows stops here with a message in errorPane.
      if (wbsheet.getPhysicalNumberOfRows() == 0)
      { errorPane.append("Workbook is EMPTY");
        return false;
      }
      int row, processRow;
      
      // Rows run over the whole sheet just selected into wbsheet, since GetValueAt(row, col) reads
      // wbsheet.
      for (row = 0; row <= wbsheet.getLastRowNum(); row++)
      { if (srcKeyColumn != -1 && destKeyColumn != -1)
        { matchString = GetValueAt(row, srcKeyColumn);
          if (matchString != null && matchString.length() > 0)
            processRow = ltable.td.FindText(matchString, 0, -1, destKeyColumn, destKeyColumn, true);
          else
            processRow = -1;
        }
        else
          processRow = ltable.AddLine();
        // A row index of -1 means no match, so that source row is skipped.
        if (processRow > -1)
        { for (int colct = 0; colct < srcColumns.length; colct++)
          { cellContent = GetValueAt(row, srcColumns[colct].charAt(0) - 'A');
            ltable.SetCell(cellContent, processRow,  ltable.td.FindColumn(destColumns[colct]), false, false, false);        
          }
          ltable.table.setColumnSelectionInterval(ltable.td.FindColumn(destColumns[0]), ltable.td.FindColumn(destColumns[destColumns.length - 1]));
          ltable.RecalculateRow(processRow, -1, false);
        }
      }
      return true;
    } catch (Exception e)
    { errorPane.append(e.toString() + "\n");
      return false;
    }
  }

  /**
   * Location of one key: its sheet index, its row and the column it was read from.
   */
  class KeyEntry
  {
    String key;
    int sheet, row, column;

    public KeyEntry(String k, int s, int r, int col)
    {
      key = k;
      sheet = s;
      row = r;
      column = col;
    }
  }

  /**
   * Keys are compared exactly, so case matters.
   */
  public KeyEntry FindEntry(String key)
  {
    try
    {
      // Linear search that returns the first match. If the table has not been built, the exception
      // is reported and null is returned. The key is cut to 60 characters, as the stored keys are.
      if (key == null || key.length() == 0) return null;
      if (key.length() > 60) key = key.substring(0, 60);
      for (int ct = 0; ct < keyVector.size(); ct++)
      {
        if (((KeyEntry) keyVector.get(ct)).key.equals(key))
          return (KeyEntry) keyVector.get(ct);
      }
      return null;
    } catch (Exception e)
    {
      LMessage.ExceptionError("In FindEntry", e, true);
      return null;
    }
  }

  // searches down a column of the current worksheet for a matching text (ignoring case)
  // returns the location (column, row) where the text was found, or null.
  public Point FindText(String text, int startrow, int column)
  {
    try
    {
      String ftext;
      for (int row = startrow; row <= wbsheet.getLastRowNum(); row++)
      {
        ftext = GetValueAt(row, column);
        if (ftext != null && ftext.equalsIgnoreCase(text))
          return new Point(column, row);
      }
      return null;
    } catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Upper-cases text on both insert and replace before it reaches the document, so a Swing text
   * component using this filter holds only upper-case text, whether typed or pasted.
   */
  class UppercaseDocumentFilter extends DocumentFilter
  {

    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
    {

      fb.insertString(offset, text.toUpperCase(), attr);
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
        throws BadLocationException
    {
      fb.replace(offset, length, text.toUpperCase(), attrs);
    }
  }

  /**
   * Rebuilds keyVector from scratch by reading keyColumn on every row of every sheet. When summary
   * is set, it reads only sheets whose name contains "summary" in any case. Keys are cut to 60
   * characters; the first occurrence is kept and later ones are logged as duplicates in errorList.
   * Numeric keys are stored as DoubleToString text, for example "12.0", and zero reads as "" and
   * is skipped.
   */
  public boolean GenerateKeyTable(int keyColumn, boolean summary)
  {
    try
    { keyVector = new Vector();
      int row, sheet;
      String keyText;
      // keyVector has already been replaced by an empty vector when this check fails, so later
      // lookups find nothing.
      if (wb==null && wbx==null) 
      {
         JOptionPane.showMessageDialog(null, "You must OPEN a workbook first");
         return false;
      }
      for (sheet = 0; sheet < GetNumberOfSheets(); sheet++)
      {
        wbsheet = GetSheetAt(sheet);
        if (!summary || wbsheet.getSheetName().toUpperCase().contains("SUMMARY"))
        for (row = 0; row <= wbsheet.getLastRowNum(); row++)
        {
          keyText = GetValueAt(wbsheet, row, keyColumn);
          if (keyText != null && keyText.length() > 0)
          {
            if (keyText.length() > 60)
              keyText = keyText.substring(0, 60);
            if (FindEntry(keyText) != null)
            {
              errorList.Add("Key '" + keyText + "' is duplicated in WORKBOOK and must be corrected");
            }
            else
              keyVector.add(new KeyEntry(keyText, sheet, row, keyColumn));
          }
        }
      }
      return true;
    } catch (Exception e)
    {
    }
    // Any exception gives false silently and leaves keyVector partly filled.
    return false;
  }

  /**
   * Inserts a reference column at A on every sheet, shifting each row's cells one column right and
   * moving the column widths with them; A1 then holds the heading "ItemRef". Each sheet needs a
   * row 0 with at most 100 cells, because the saved widths array holds 100 entries; otherwise the
   * error is reported and false is returned.
   */
  public boolean GenerateReferenceColumn()
  {
    try
    { int row, sheet, col;
      int[] colWidths;
      for (sheet = 0; sheet < GetNumberOfSheets(); sheet++)
      { colWidths = new int[100];
        wbsheet = GetSheetAt(sheet);
        wbrow = wbsheet.getRow(0);
        // get column widths
        for (col = 0; col < wbrow.getLastCellNum(); col++)
        {
          colWidths[col] = wbsheet.getColumnWidth(col);
        }
        for (row = 0; row <= wbsheet.getLastRowNum(); row++)
        {
          wbrow = wbsheet.getRow(row);
          if (wbrow == null) continue; // a row that is not there has no cells to move
          wbcell = wbrow.createCell(Math.max(wbrow.getLastCellNum(), 0)); // a row with no cells answers -1
          // The reference is sheet + row / 10000, formatted by Convert.DoubleToString; for
          // example, sheet 2 row 15 gives 2.0015.
          String reference = Convert.DoubleToString(sheet + (double) row / 10000);
          // Writing a cell one past the end first raises getLastCellNum by one, so the loop below
          // covers the extra column; that cell is then overwritten by a copy of the old last cell.
          FormatCell(wbcell, reference);
          // The loop runs from the right end down so that each source cell at col - 1 is read
          // before it is itself overwritten. Example: cells A, B become ref, A, B. Blank cells
          // take only the style, and gaps move right as gaps.
          for (col = wbrow.getLastCellNum() - 1; col >= 0; col--)
          { // each cell, value and style, moves one column to the right, and column A takes the reference
            Cell from = col > 0 ? wbrow.getCell(col - 1) : null;
            Cell to = wbrow.createCell(col);
            if (col == 0)
              FormatCell(to, reference);
            else if (from == null)
              wbrow.removeCell(to);
            else
            { to.setCellStyle(from.getCellStyle());
              switch (from.getCellType())
              { case Cell.CELL_TYPE_STRING:  to.setCellValue(from.getRichStringCellValue()); break;
                case Cell.CELL_TYPE_NUMERIC: to.setCellValue(from.getNumericCellValue()); break;
                case Cell.CELL_TYPE_FORMULA: to.setCellFormula(from.getCellFormula()); break;
                case Cell.CELL_TYPE_BOOLEAN: to.setCellValue(from.getBooleanCellValue()); break;
                case Cell.CELL_TYPE_ERROR:   to.setCellErrorValue(from.getErrorCellValue()); break;
              }
            }
          }
          // 10 * 256 units makes the column ten characters wide.
          wbsheet.setColumnWidth(0, 10 * 256);
        }
        // restore column widths
        for (col = 1; col < wbsheet.getRow(0).getLastCellNum(); col++)
        {
          wbsheet.setColumnWidth(col, colWidths[col - 1]);
        }
        FormatCell(wbsheet.getRow(0).getCell(0), "<b><i><u>ItemRef");
      }
      return true;
    } catch (Exception e)
    {
      LMessage.ExceptionError("Generation of Ref Column Failed", e, true);
    }
    return false;
  }
  
  /**
   * Commas are removed before parsing. If that parse fails, the leading numeric part from
   * ValidNumber is parsed, and anything still unparsable gives 0. For example, "12.5 kg" gives
   * 12.5, while "abc", "1 2" and null give 0.
   */
  public double StringToDouble(String s)
  { if (s==null) return 0;
    String newtext = s;
    newtext = newtext.replaceAll(",", "");
    try
    { return Double.parseDouble(newtext);
    } catch (NumberFormatException e)
    { try
      { return Double.parseDouble(ValidNumber(newtext));
      } catch (NumberFormatException ee)
      {
        return 0;
      }
    }
  }

  /**
   * Zero maps to "", so zero cells read as empty through GetValueAt; other values use
   * decimalFormat.
   */
  public String DoubleToString(double val)
  {
    if (val == 0)
      return "";
    return decimalFormat.format(val);
  }
  
  // returns the leading part of s made of digits, signs, points and spaces
  public String ValidNumber(String s)
  {
    // Null or empty input gives "0". Otherwise the scan stops at the first other character, so
    // "-3.5%" gives "-3.5" and "$5" gives "".
    int ct=0, sl;
    if (s==null || (sl=s.length())==0)
      return "0";
    while (ct<sl )
    {
      switch (s.charAt(ct))
      {    
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case '.':
        case '-':
        case '+':
        case ' ':
          ct++;
          break;
        default:
          return s.substring(0, ct);
      }
    }
    return s.substring(0, ct);
  }


  /**
   * Only builds a standalone instance, which shows the status window; the visible frame keeps the
   * program running after main returns.
   */
  public static void main(String[] args) throws InterruptedException
  {

    LanviVan_2 workbook = new LanviVan_2(true);

  }
}
