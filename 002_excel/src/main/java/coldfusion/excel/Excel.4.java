package coldfusion.excel;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;
import java.io.Serializable;
import java.util.Map;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class Excel implements Serializable {

  private static Map<Integer, Integer>  DATATYPEMAPPER;
  private static String value;

 

  /**
   * With insert and a positive colnum, existing columns are shifted right by one before the values
   * are written. Any failure is rethrown as a SpreadSheetFunctionException named "addColumn".
   */
  public static void addColumn(ExcelInfo info, String column[], int rownum,
      int colnum, boolean insert, Integer dt[]) {
    try {
      if (insert && colnum > 0)
        shiftColumns(info, colnum, 1);
      insertColumn(info, column, rownum, colnum, dt);
    } catch (Exception e) {
      throw new SpreadSheetTag.SpreadSheetFunctionException("addColumn", e);
    }
  }

  /**
   * rownum and colnum are 1-based. A negative rownum starts at the sheet's first row, and -1 from
   * that lookup is treated as row 0. Values go down one row per array entry, creating rows and
   * cells as needed.
   */
  public static void insertColumn(ExcelInfo info, String column[], int rownum,
      int colnum, Integer dt[]) {
    Workbook book = info.getWorkbook();
    CreationHelper createHelper = book.getCreationHelper();
    String sheetname = info.getExcelSheetName();
    Sheet sheet = book.getSheet(sheetname);
    Row row;
    Cell c1;
    int startrow, index = 0;
    if (rownum < 0)
      startrow = getFirstRowNum(sheet);
    else
      startrow = rownum - 1;
    if (startrow == -1)
      startrow = 0;
    row = sheet.getRow(startrow);
    // A missing start row is created with cell 0, and a negative colnum then means column 0 rather
    // than the position after that new cell.
    if (row == null) {
      row = sheet.createRow(startrow);
      row.createCell(0);
      if (colnum < 0)
        colnum = 0;
    }
    // getLastCellNum is one past the last cell index, so a negative colnum appends after the row's
    // last cell. A colnum of 0 is kept as index 0, the same column as 1.
    if (colnum < 0)
      colnum = row.getLastCellNum();
    else if (colnum != 0)
      colnum = colnum - 1;
    int last = startrow + column.length;
    for (int j = startrow; j < last; j++) {
      row = sheet.getRow(j);
      if (row == null)
        row = sheet.createRow(j);
      if (row.getCell(colnum) == null)
        c1 = row.createCell(colnum);
      else
        c1 = row.getCell(colnum);
      row.getCell(colnum + 1);
      String value = column[index];
      Integer type = null;
      if (null != dt)// datatypes were supplied
        type = dt[index];
      // Without a datatype, anything Double.parseDouble accepts becomes numeric. For example, "3"
      // becomes 3.0 and "1e3" becomes 1000.0. An empty string gives a blank cell, and other text
      // gives a string cell.
      if (null == type) {
        try {
          double i = Double.parseDouble(value);
          c1.setCellValue(i);
          c1.setCellType(CellType.NUMERIC);
        } catch (NumberFormatException e) {
          if (!(value.equalsIgnoreCase(""))) {
            RichTextString str = createHelper.createRichTextString(value);
            c1.setCellValue(str);
            int colwidth = sheet.getColumnWidth(colnum);
            short len = (short) value.length();
            // Width grows by 160 units per character, so 10 characters give 1600. The column is
            // widened to 1601 only when it is currently narrower.
            len = (short) (int) (len * 8 / 0.05);
            if (colwidth < len)
              sheet.setColumnWidth(colnum, (len + 1));
            c1.setCellType(CellType.STRING);
          } else {
            c1.setCellValue(createHelper.createRichTextString(""));
            c1.setCellType(CellType.BLANK);
          }

        }
      } else {
        try {
          createDatatypeAwareCell(type, c1, value, createHelper, info);
        } catch (NumberFormatException e) {
          createNonNumericCell(info, c1, value, createHelper);
        }

      }
      // index walks column and dt together, so dt must be at least as long as column.
      index++;

    }
    info.setExcelRowCount(getRowCount(sheet));
  }

  /**
   * The type is looked up in DATATYPEMAPPER. An unmapped type gives a string cell, and mapped 1
   * gives a date. Mapped 2 gives a blank cell, as does a whitespace-only value of any mapped type.
   * Mapped 3 gives a number. A non-numeric value for 3 throws NumberFormatException, which
   * insertColumn turns into a non-numeric cell.
   */
  private static void createDatatypeAwareCell(Integer type, Cell c1,
      String value, CreationHelper createHelper, ExcelInfo info) {
    Integer mappedtype = DATATYPEMAPPER.get(type);
    if (null == mappedtype)
      createStringCell(c1, value, createHelper);
    else if ((2 == mappedtype)
        || (null != value && value.trim().length() == 0))
      createBlankCell(c1, createHelper);
    else if (3 == mappedtype)
      createNumericCell(c1, Double.parseDouble(value));
    else if (1 == mappedtype)
      createDateCell(info, c1, value, createHelper);
    else
      createStringCell(c1, value, createHelper);

  }

  /**
   * A range containing a comma is a list of 1-based row numbers. Otherwise it is an inclusive
   * start-end range. Rows are removed without shifting the rows below, and missing rows are
   * skipped. The call is refused while info is under process, and nothing happens if the sheet is
   * not found.
   */
  @SuppressWarnings("deprecation")
  public void deleteRows(ExcelInfo info, String range) {
    try {
      if(info.isUnderProcess()){
        throw new SpreadSheetTag.ExcelInvalidOperationWhileProcessingException("deleteRows");
      }
      Workbook book = info.getWorkbook();
      String sheetname = info.getExcelSheetName();
      Sheet sheet = book.getSheet(sheetname);
      if (sheet != null) {
        if (range.contains(",")) {
          Integer rows[] = doProcessList(range);
          for (int i = 0; i < rows.length; i++) {
            int rownum = rows[i];
            Row r = sheet.getRow(rownum - 1);
            if (r != null)
              sheet.removeRow(r);
          }
        } else {
          int rows[] = doProcessRange(range);
          int startrow = rows[0];
          int endrow = rows[1];
          for (int i = startrow; i <= endrow; i++) {
            Row r = sheet.getRow(i - 1);
            if (r != null)
              sheet.removeRow(r);
          }
        }
        
        info.setExcelRowCount(getRowCount(sheet));
      }
    } catch (Exception e) {
      throw new SpreadSheetTag.SpreadSheetFunctionException("deleteRows", e);
    }

  }

  /**
   * rownum is 1-based. The row count is refreshed only when a row was actually removed.
   */
  public void deleteRow(ExcelInfo info, int rownum) {
    try {
      if(info.isUnderProcess()){
        throw new SpreadSheetTag.ExcelInvalidOperationWhileProcessingException("deleteRow");
      }
      Workbook book = info.getWorkbook();
      String sheetname = info.getExcelSheetName();
      Sheet sheet = book.getSheet(sheetname);
      Row r = sheet.getRow(rownum - 1);
      if (r != null) {
        sheet.removeRow(r);
        info.setExcelRowCount(getRowCount(sheet));
      }
    } catch (Exception e) {
      throw new SpreadSheetTag.SpreadSheetFunctionException("deleteRow", e);
    }

  }

  /**
   * Removes the cell at 1-based colnum from every row between the first and last row. The cells to
   * the right are not shifted.
   */
  public void deleteColumn(ExcelInfo info, int colnum) {
    try {
      Workbook book = info.getWorkbook();
      String sheetname = info.getExcelSheetName();
      Sheet sheet = book.getSheet(sheetname);
      int last = getLastRowNum(sheet);
      int first = getFirstRowNum(sheet);
      for (int i = first; i <= last; i++) {
        Row r = sheet.getRow(i);
        if (r != null) {
          Cell c = r.getCell(colnum - 1);
          if (c != null)
            r.removeCell(c);
        }
      }
      info.setExcelRowCount(getRowCount(sheet));
    } catch (Exception e) {
      throw new SpreadSheetTag.SpreadSheetFunctionException("deleteColumn", e);
    }

  }

  /**
   * Uses the same list or range syntax as deleteRows, applied to 1-based column numbers in every
   * row. The cells to the right are not shifted.
   */
  public void deleteColumns(ExcelInfo info, String range) {
    try {
      Workbook book = info.getWorkbook();
      String sheetname = info.getExcelSheetName();
      Sheet sheet = book.getSheet(sheetname);
      int last = getLastRowNum(sheet);
      int first = getFirstRowNum(sheet);
      for (int j = first; j <= last; j++) {
        Row r = sheet.getRow(j);
        if (range.contains(",")) {
          Integer rows[] = doProcessList(range);
          for (int i = 0; i < rows.length; i++) {
            int colnum = rows[i];
            if (r != null) {
              Cell c = r.getCell(colnum - 1);
              if (c != null)
                r.removeCell(c);
            }
          }
        } else {

          int rows[] = doProcessRange(range);
          int startcol = rows[0];
          int endcol = rows[1];
          for (int i = startcol; i <= endcol; i++) {
            if (r != null) {
              Cell c = r.getCell(i - 1);
              if (c != null)
                r.removeCell(c);
            }
          }
        }
      }
      info.setExcelRowCount(getRowCount(sheet));
    } catch (Exception e) {
      throw new SpreadSheetTag.SpreadSheetFunctionException("deleteColumns", e);
    }
  }

  /**
   * Matches the uppercased name against the predefined HSSF colour constants, for example "red" to
   * RED. An unknown or null name returns -1.
   */
  private static short getHSSFColor(String value) {

    try {
      HSSFColor.HSSFColorPredefined color = HSSFColor.HSSFColorPredefined.valueOf(value.toUpperCase());
      return color.getIndex();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Case-insensitive. Unrecognised names fall back to NONE.
   */
  public static BorderStyle getBorderStyle(String style) {

    if (style.equalsIgnoreCase("NONE"))
      return BorderStyle.NONE;
    else if (style.equalsIgnoreCase("THIN"))
      return BorderStyle.THIN;
    else if (style.equalsIgnoreCase("MEDIUM"))
      return BorderStyle.MEDIUM;
    else if (style.equalsIgnoreCase("DASHED"))
      return BorderStyle.DASHED;
    else if (style.equalsIgnoreCase("HAIR"))
      return BorderStyle.HAIR;
    else if (style.equalsIgnoreCase("THICK"))
      return BorderStyle.THICK;
    else if (style.equalsIgnoreCase("DOUBLE"))
      return BorderStyle.DOUBLE;
    else if (style.equalsIgnoreCase("DOTTED"))
      return BorderStyle.DOTTED;
    else if (style.equalsIgnoreCase("MEDIUM_DASHED"))
      return BorderStyle.MEDIUM_DASHED;
    else if (style.equalsIgnoreCase("DASH_DOT"))
      return BorderStyle.DASH_DOT;
    else if (style.equalsIgnoreCase("MEDIUM_DASH_DOT"))
      return BorderStyle.MEDIUM_DASH_DOT;
    else if (style.equalsIgnoreCase("DASH_DOT_DOT"))
      return BorderStyle.DASH_DOT_DOT;
    else if (style.equalsIgnoreCase("MEDIUM_DASH_DOT_DOT"))
      return BorderStyle.MEDIUM_DASH_DOT_DOT;
    else if (style.equalsIgnoreCase("SLANTED_DASH_DOT"))
      return BorderStyle.SLANTED_DASH_DOT;
    else
      return BorderStyle.NONE;

  }

  private static void mergeFonts(Font srcFont, Font destFont) {
    // Copies the attributes only when the fonts differ.
    if (!srcFont.equals(destFont)) {
      destFont.setBold(srcFont.getBold());
      destFont.setCharSet(srcFont.getCharSet());
      destFont.setColor(srcFont.getColor());
      destFont.setFontHeight(srcFont.getFontHeight());
      destFont.setFontName(srcFont.getFontName());
      destFont.setItalic(srcFont.getItalic());
      destFont.setStrikeout(srcFont.getStrikeout());
      destFont.setTypeOffset(srcFont.getTypeOffset());
      destFont.setUnderline(srcFont.getUnderline());
    }
  }

  private static Font findFont(Workbook book, Font f, Struct format) {
    boolean boldWeight = f.getBold();
    short color = f.getColor();
    short fontHeight = f.getFontHeight();
    String name = f.getFontName();
    boolean italic = f.getItalic();
    boolean strikeout = f.getStrikeout();
    short typeOffset = f.getTypeOffset();
    byte underline = f.getUnderline();
    Font font;
    Object value = null;
    if (((value = format.get("font")) != null))
      name = (String) value;
    if (((value = format.get("fontsize")) != null)) {
      fontHeight = Cast._short(value, false);
      // Font height is in twentieths of a point, so fontsize 12 becomes 240.
      fontHeight *= 20;
    }
    if (((value = format.get("color")) != null)) {
      value = ((String) value).toUpperCase();
      color = getHSSFColor((String) value);
    }
    if (((value = format.get("italic")) != null))
      italic = Cast._boolean(value);
    if (((value = format.get("strikeout")) != null))
      strikeout = Cast._boolean(value);

    // Bold and underline can only be switched on for the lookup here, never off. getCellStyle
    // applies the false case to the font afterwards.
    if (((value = format.get("bold")) != null) && Cast._boolean(value))
      boldWeight = true;
    if (((value = format.get("underline")) != null) && Cast._boolean(value))
      underline = 0x1;
    font = book.findFont(boldWeight, color, fontHeight, name, italic,
        strikeout, typeOffset, underline);
    // When no existing font matches, the new font copies the original font f, not the format
    // values. getCellStyle sets those values on it afterwards.
    if (font == null) {
      font= createFont(book);
      mergeFonts(f, font);
    }
   
    
    return font;

  }
  
  /**
   * Reuses the font at the computed index instead of adding one when that index equals
   * Short.MAX_VALUE. For example, 5 fonts give 4, which is above 3 and becomes 5.
   */
  private static Font createFont(Workbook book){
    
    short numfonts=(short)(book.getNumberOfFonts()-1);
    
    if (numfonts>3)
      numfonts++;
    
    Font font;
    if(numfonts == Short.MAX_VALUE){
      font= book.getFontAt(numfonts);
    }
    else{
      font=book.createFont();
    }
    
    return font;
  }

  /**
   * Returns a style for one format struct. If the system property coldfusion.format.cellwise is
   * "true" (any case) or isCellWiseStyling(format) holds, every call builds a new style. Otherwise
   * the style is cached in info per format and shared by every cell given that format, so the base
   * copied from origcellstyle comes only from the first cell styled.
   */
  @SuppressWarnings("deprecation")
  private static CellStyle getCellStyle(ExcelInfo info, CellStyle origcellstyle,
      Struct format) {
    CellStyle cellstyle = null;
    Workbook book = info.getWorkbook();
    Object value;
    Font font;
    Font origfont;
    short index;
    // Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
    boolean setFormatCellbyCell = Boolean.getBoolean("coldfusion.format.cellwise");
    if (setFormatCellbyCell || isCellWiseStyling(format)) {
      cleanStyles(book);
      cellstyle = book.createCellStyle();
    }
    else {
      cellstyle = info.getCellStyleForAllCell(format);
      if (cellstyle != null)
        return cellstyle;
      cleanStyles(book);
      cellstyle = book.createCellStyle();
      info.setCellStyleForAllCell(format, cellstyle);
    }

    // Cloning must come before the format keys are applied, so the keys override the copied
    // attributes rather than being overwritten by them.
    cellstyle.cloneStyleFrom(origcellstyle);
    int fontIndex = origcellstyle.getFontIndex();
    // the cell's font is looked up through the font index set on its style
    origfont = book.getFontAt(fontIndex);
    font = findFont(book, origfont, format);
    DataFormat dataformat = book.createDataFormat();

    if (((value = format.get("font")) != null))
      font.setFontName((String) value);

    if (((value = format.get("fontsize")) != null)) {
      font.setFontHeightInPoints(Cast._short(value, false));
    }

    if (((value = format.get("color")) != null)) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      font.setColor(index);
    }
    if (((value = format.get("italic")) != null))
      font.setItalic(Cast._boolean(value));

    if (((value = format.get("strikeout")) != null))
      font.setStrikeout(Cast._boolean(value));

    if ((value = format.get("bold")) != null) {
      if (Cast._boolean(value))
        font.setBold(true);
      else
        font.setBold(false);
    }

    if (((value = format.get("underline")) != null)) {
      if (Cast._boolean(value))
        font.setUnderline((byte) 1);
      else
        font.setUnderline((byte) 0);
    }

    // Setting the font to cellstyle
    cellstyle.setFont(font);

    // Both bgcolor and fgcolor force SOLID_FOREGROUND. An explicit fillpattern is applied
    // afterwards and wins. An unrecognised fillpattern name keeps whatever pattern was set before.
    if ((value = format.get("bgcolor")) != null) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      cellstyle.setFillBackgroundColor(index);
      cellstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }

    if ((value = format.get("fgcolor")) != null) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      cellstyle.setFillForegroundColor(index);
      cellstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
    
    if ((value = format.get("fillpattern")) != null) {
      String val = ((String) value).toUpperCase();
      if (val.equalsIgnoreCase("SQUARES"))
        cellstyle.setFillPattern(FillPatternType.SQUARES);
      else if (val.equalsIgnoreCase("NOFILL"))
        cellstyle.setFillPattern(FillPatternType.NO_FILL);
      else if (val.equalsIgnoreCase("SOLID_FOREGROUND"))
        cellstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      else if (val.equalsIgnoreCase("FINE_DOTS"))
        cellstyle.setFillPattern(FillPatternType.FINE_DOTS);
      else if (val.equalsIgnoreCase("ALT_BARS"))
        cellstyle.setFillPattern(FillPatternType.ALT_BARS);
      else if (val.equalsIgnoreCase("SPARSE_DOTS"))
        cellstyle.setFillPattern(FillPatternType.SPARSE_DOTS);
      else if (val.equalsIgnoreCase("THICK_HORZ_BANDS"))
        cellstyle.setFillPattern(FillPatternType.THICK_HORZ_BANDS);
      else if (val.equalsIgnoreCase("THICK_VERT_BANDS"))
        cellstyle.setFillPattern(FillPatternType.THICK_VERT_BANDS);
      else if (val.equalsIgnoreCase("THICK_BACKWARD_DIAG"))
        cellstyle.setFillPattern(FillPatternType.THICK_BACKWARD_DIAG);
      else if (val.equalsIgnoreCase("THICK_FORWARD_DIAG"))
        cellstyle.setFillPattern(FillPatternType.THICK_FORWARD_DIAG);
      else if (val.equalsIgnoreCase("DIAMONDS"))
        cellstyle.setFillPattern(FillPatternType.DIAMONDS);
      else if (val.equalsIgnoreCase("LESS_DOTS"))
        cellstyle.setFillPattern(FillPatternType.LESS_DOTS);
      else if (val.equalsIgnoreCase("LEAST_DOTS"))
        cellstyle.setFillPattern(FillPatternType.LEAST_DOTS);
      else if (val.equalsIgnoreCase("BIG_DOTS"))
        cellstyle.setFillPattern(FillPatternType.BIG_SPOTS);
    }

    if ((value = format.get("leftborder")) != null) {
      BorderStyle borderval = getBorderStyle(((String) value).toUpperCase());
      cellstyle.setBorderLeft(borderval);
    }

    if ((value = format.get("rightborder")) != null) {
      BorderStyle borderval = getBorderStyle((String) value);
      cellstyle.setBorderRight(borderval);
    }

    if ((value = format.get("topborder")) != null) {
      BorderStyle borderval = getBorderStyle((String) value);
      cellstyle.setBorderTop(borderval);
    }

    if ((value = format.get("bottomborder")) != null) {
      BorderStyle borderval = getBorderStyle((String) value);
      cellstyle.setBorderBottom(borderval);
    }

    // Border colours use the same name lookup as getHSSFColor, so an unknown name sets index -1.
    if ((value = (String) format.get("leftbordercolor")) != null) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      cellstyle.setLeftBorderColor(index);
    }

    if ((value = (String) format.get("rightbordercolor")) != null) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      cellstyle.setRightBorderColor(index);
    }

    if ((value = (String) format.get("topbordercolor")) != null) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      cellstyle.setTopBorderColor(index);
    }

    if ((value = (String) format.get("bottombordercolor")) != null) {
      index = (short) getHSSFColor(((String) value).toUpperCase());
      cellstyle.setBottomBorderColor(index);
    }

    // Any failure, either converting the value or setting the rotation, is reported as an invalid
    // "rotation" value.
    if ((value = format.get("rotation")) != null) {
      try {
        cellstyle.setRotation(Cast._short(value, false));
      } catch (Exception e) {
        throw new SpreadSheetTag.InvalidValueException(Cast._String(value), "rotation");
      }
    }

    // getFormat returns the index of the format string and registers it in the workbook if it is
    // new.
    if ((value = format.get("dataformat")) != null)
      cellstyle.setDataFormat(dataformat.getFormat((String) value));

    if ((value = format.get("indent")) != null) {
      try {
        cellstyle.setIndention(Cast._short(value, false));
      } catch (Exception e) {
        throw new SpreadSheetTag.InvalidValueException(Cast._String(value), "indent");
      }
    }

    if ((value = format.get("hidden")) != null)
      cellstyle.setHidden(Cast._boolean(value));

    if ((value = format.get("locked")) != null)
      cellstyle.setLocked(Cast._boolean(value));

    // Unrecognised alignment names leave the cloned alignment unchanged.
    if ((value = format.get("alignment")) != null) {
      String val = ((String) value).toUpperCase();
      if (val.equalsIgnoreCase("LEFT"))
        cellstyle.setAlignment(HorizontalAlignment.LEFT);
      else if (val.equalsIgnoreCase("RIGHT"))
        cellstyle.setAlignment(HorizontalAlignment.RIGHT);
      else if (val.equalsIgnoreCase("CENTER"))
        cellstyle.setAlignment(HorizontalAlignment.CENTER);
      else if (val.equalsIgnoreCase("JUSTIFY"))
        cellstyle.setAlignment(HorizontalAlignment.JUSTIFY);
      else if (val.equalsIgnoreCase("GENERAL"))
        cellstyle.setAlignment(HorizontalAlignment.GENERAL);
      else if (val.equalsIgnoreCase("FILL"))
        cellstyle.setAlignment(HorizontalAlignment.FILL);
      else if (val.equalsIgnoreCase("CENTER_SELECTION"))
        cellstyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
    }

    // Only names with the VERTICAL_ prefix are recognised, so a plain "TOP" is ignored.
    if ((value = format.get("verticalalignment")) != null) {
      String val = ((String) value).toUpperCase();
      if (val.equalsIgnoreCase("VERTICAL_TOP"))
        cellstyle.setVerticalAlignment(VerticalAlignment.TOP);
      else if (val.equalsIgnoreCase("VERTICAL_BOTTOM"))
        cellstyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
      else if (val.equalsIgnoreCase("VERTICAL_CENTER"))
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
      else if (val.equalsIgnoreCase("VERTICAL_JUSTIFY"))
        cellstyle.setVerticalAlignment(VerticalAlignment.JUSTIFY);
    }

    if ((value = format.get("textwrap")) != null)
      cellstyle.setWrapText(Cast._boolean(value));

    return cellstyle;
  }

}
