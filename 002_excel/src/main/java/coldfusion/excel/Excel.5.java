package coldfusion.excel;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.Key;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import org.apache.poi.hssf.usermodel.HSSFOptimiser;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Excel implements Serializable {

	private static String value;
	private static FormulaEvaluator evaluator = null;
	
    /**
     * A missing styleCellwise key means false.
     */
    private static boolean isCellWiseStyling(Struct format){
    	if (!format.containsKey("styleCellwise")) return false;
    	return Cast._boolean(format.get("styleCellwise"));
    }

    public static void setColumnWidth(ExcelInfo info, int column, int width) {
        // Zero width is allowed; only negative widths are rejected.
        if (width < 0) throw new SpreadSheetTag.SpreadsheetInvalidWidth(width);
        checkForValidColumnNumber(column);
        Workbook book = info.getWorkbook();
        String sheetname = info.getExcelSheetName();
        Sheet sheet = book.getSheet(sheetname);
        // Width is given in characters and POI stores 1/256 of a character, so 10 becomes 2560;
        // column is one-based.
        sheet.setColumnWidth(column - 1, width * 256);
    }

    public static void setRowHeight(ExcelInfo info, int row, float heightInPoints) {
        // Rows are one-based and limited to 65535 here.
        if (row > 65535) {
            throw new SpreadSheetTag.SpreadsheetInvalidRowException(row);
        }
        if (heightInPoints < 0.0f) throw new SpreadSheetTag.SpreadsheetInvalidHeight(heightInPoints);
        Workbook book = info.getWorkbook();
        String sheetname = info.getExcelSheetName();
        Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        // A missing row is created so the height still applies.
        if (hssfrow != null) hssfrow.setHeightInPoints(heightInPoints);
        else {
            hssfrow = sheet.createRow(row - 1);
            hssfrow.setHeightInPoints(heightInPoints);
        }
    }

    public static void formatCellRange(ExcelInfo info, Struct format, int startrow, int startcolumn, int endrow,
            int endcolumn) {
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            Row row;
            Cell cell;
            CellStyle def, cellstyle;
            for (int i = startrow - 1; i < endrow; i++) {
                row = sheet.getRow(i);
                if (row == null) row = sheet.createRow(i);
                // Each row gets a clone of format with an extra key named after the zero-based row
                // index, so the struct handed to getCellStyle differs per row while the caller's
                // format is never modified.
                Struct rowFormat = (Struct) format.clone();
                rowFormat.put(Key.getInstance("" + i), Integer.valueOf(i));
                for (int c = startcolumn - 1; c < endcolumn; c++) {
                    cell = row.getCell(c);
                    if (cell == null) cell = row.createCell(c);
                    def = cell.getCellStyle();
                    cellstyle = getCellStyle(info, def, rowFormat);
                    cell.setCellStyle(cellstyle);
                }
            }
        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("formatCellRange", e);
        }
    }

    private static void cleanStyles(Workbook book) {
        if (book instanceof HSSFWorkbook) {
            // The .xls format caps cell styles at the signed 16-bit range; a negative count is
            // handled the same way as reaching the cap. Failures in the optimiser are swallowed,
            // so this cleanup is best effort only.
            if (book.getNumCellStyles() >= 32767 || book.getNumCellStyles() < 0) {
                try {
                    HSSFOptimiser.optimiseFonts((HSSFWorkbook) book);
                    HSSFOptimiser.optimiseCellStyles((HSSFWorkbook) book);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void formatCell(ExcelInfo info, Struct format, int row, int column) {
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            Row hssfrow = sheet.getRow(row - 1);
            // Missing rows and cells are created so a style can be set on an empty position.
            if (hssfrow == null) hssfrow = sheet.createRow(row - 1);
            Cell cell = hssfrow.getCell(column - 1);
            if (cell == null) cell = hssfrow.createCell(column - 1);
            CellStyle def = cell.getCellStyle(), cellstyle;
            cellstyle = getCellStyle(info, def, format);
            cell.setCellStyle(cellstyle);

        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("formatCell", e);
        }
    }

    public static void formatRows(ExcelInfo info, Struct format, String range) {
        String value;

        if ((value = (String) format.get("size")) != null) value = value.trim();
        // A comma means a list of individual row numbers; otherwise the range is read as a start
        // and end, both inclusive.
        if (range.contains(",")) {
            Integer[] rows = doProcessList(range);
            for (int i = 0; i < rows.length; i++) {
                int rownum = rows[i].intValue();
                formatRow(info, format, value, rownum);
            }
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            // Each column is autosized once even if it appears in many of the formatted rows; the
            // true flag makes the size account for merged cells.
            ArrayList<Integer> resizedColumns = new ArrayList<Integer>();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.getRow(rows[i] - 1);
                if (row != null) {
                    @SuppressWarnings("rawtypes")
                    Iterator cellIterator = row.iterator();
                    while (cellIterator.hasNext()) {
                        Cell thisCell = (Cell) cellIterator.next();
                        int colnum = thisCell.getColumnIndex();
                        if (!resizedColumns.contains(colnum)) {
                            sheet.autoSizeColumn(colnum, true);
                            resizedColumns.add(Integer.valueOf(colnum));
                        }
                    }
                }
            }

        } else {
            int[] v = doProcessRange(range);
            int start = v[0];
            int end = v[1];
            for (int i = start; i <= end; i++) {
                formatRow(info, format, value, i);
            }
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            ArrayList<Integer> resizedColumns = new ArrayList<Integer>();
            for (int i = start; i <= end; i++) {
                Row row = sheet.getRow(i - 1);
                if (row != null) {
                    @SuppressWarnings("rawtypes")
                    Iterator cellIterator = row.iterator();
                    while (cellIterator.hasNext()) {
                        Cell thisCell = (Cell) cellIterator.next();
                        int colnum = thisCell.getColumnIndex();
                        if (!resizedColumns.contains(colnum)) {
                            sheet.autoSizeColumn(colnum, true);
                            resizedColumns.add(Integer.valueOf(colnum));
                        }
                    }
                }
            }

        }
    }

    public static void formatColumns(ExcelInfo info, Struct format, String range) {
        Object value;
        value = format.get("size");
        if (range.contains(",")) {
            Integer[] columns = doProcessList(range);
            for (int i = 0; i < columns.length; i++) {
                int colnum = columns[i].intValue();
                formatColumn(info, format, value, colnum);
            }
        } else {
            int[] v = doProcessRange(range);
            int start = v[0];
            int end = v[1];
            for (int i = start; i <= end; i++) {
                formatColumn(info, format, value, i);
            }
        }
    }

    public static void formatColumn(ExcelInfo info, Struct format, Object size, int column) {
        checkForValidColumnNumber(column);
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            Object value;
            if ((value = format.get("hidden")) != null) {
                sheet.setColumnHidden(column - 1, Cast._boolean(value));
            }

            int start = getFirstRowNum(sheet);
            int last = getLastRowNum(sheet);
            boolean autosize = false;
            // Only rows and cells that already exist are styled; none are created.
            for (int i = start; i <= last; i++) {
                Row row = sheet.getRow(i);

                if (row != null) {
                    // Size sets the height of every existing row to the value plus one point, not
                    // the width of this column.
                    if (size != null) row.setHeightInPoints(Cast._float(size, false) + 1);
                    Cell cell = row.getCell(column - 1);
                    if (cell != null) {
                        if (!autosize) {
                            autosize = true;
                        }
                        CellStyle def = cell.getCellStyle();
                        CellStyle cellstyle = getCellStyle(info, def, format);
                        cell.setCellStyle(cellstyle);
                    }
                }
            }
        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("formatColumn", e);
        }

    }

    public static void formatColumn(ExcelInfo info, Struct format, int column) {
        Object value = format.get("size");
        formatColumn(info, format, value, column);
    }

    public static void formatRow(ExcelInfo info, Struct format, String size, int row) {
        CellStyle cellstyle = null;
        if (row < 1) throw new SpreadSheetTag.ExcelInvalidRowSpecifiedException();
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            // Streaming sheets must track columns before autoSizeColumn is called on them, and
            // formatRows autosizes right after calling this method.
            if (sheet instanceof SXSSFSheet) (((SXSSFSheet) sheet)).trackAllColumnsForAutoSizing();
            Row hssfrow = sheet.getRow(row - 1);
            String value;
            if ((value = (String) format.get("hidden")) != null) {
                // yes/no are mapped to true/false before the value is cast to boolean.
                if (value.equalsIgnoreCase("yes")) value = "true";
                if (value.equalsIgnoreCase("no")) value = "false";
                hssfrow.setZeroHeight(Cast._boolean(value));
            }

            if (hssfrow != null) {
                // Height is the given size plus one point, e.g. "12" gives 13; a non-numeric size
                // throws and is reported as a formatRow failure.
                if (size != null) hssfrow.setHeightInPoints(new Float(size) + 1);
                Iterator iter = hssfrow.iterator();
                while (iter.hasNext()) {
                    Cell cell = (Cell) iter.next();
                    CellStyle def = cell.getCellStyle();
                    cellstyle = getCellStyle(info, def, format);
                    cell.setCellStyle(cellstyle);
                }
            }
        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("formatRow", e);
        }

    }

    /**
     * A trimmed size string, or null when no size is given, is passed on to the main overload.
     */
    public static void formatRow(ExcelInfo info, Struct format, int row) {
        String value = "";
        if ((value = (String) format.get("size")) != null) value = value.trim();
        formatRow(info, format, value, row);

    }

    public static void setCellValue(ExcelInfo info, String value, int row, int column, String datatype) {

        try {
            Workbook book = info.getWorkbook();
            CreationHelper createHelper = book.getCreationHelper();
            Cell c;
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            Row hssfrow = sheet.getRow(row - 1);
            if (hssfrow == null) {
                hssfrow = sheet.createRow(row - 1);
            }
            c = hssfrow.getCell(column - 1);
            CellStyle style = null;
            // The old cell is removed and recreated so no previous value or type survives, but its
            // style is carried over to the new cell.
            if (c != null) {
                style = (c.getCellStyle() != null) ? c.getCellStyle() : null;
                hssfrow.removeCell(c);

            }
            c = hssfrow.createCell(column - 1);
            if (style != null) c.setCellStyle(style);

            try {
                if (null == datatype) {
                    // A cell whose format is "@" (text) keeps the value as a string even when it
                    // parses as a number, so "007" is not turned into 7.
                    if (style != null && style.getDataFormatString().equalsIgnoreCase("@")) {
                        Excel.setCellStringValue(sheet, c, column, value, createHelper);
                    } else {
                        // Without a datatype, anything Double.parseDouble accepts becomes numeric;
                        // any other text falls through to the NumberFormatException handler and is
                        // stored as a string.
                        double i = Double.parseDouble(value);
                        c.setCellType(CellType.NUMERIC);
                        c.setCellValue(i);
                    }
                } else {
                    // Only the first parsed datatype decides how the value is stored.
                    createDatatypeAwareCell(getParsedDatatypes(datatype, 1)[0], c, value, createHelper, info);
                }
            } catch (NumberFormatException e) {
                Excel.setCellStringValue(sheet, c, column, value, createHelper);
            }

            // The cached row count is refreshed because this write may have added a row.
            info.setExcelRowCount(getRowCount(sheet));
        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("setCellValue", e);
        }

    }

    private static void setCellStringValue(Sheet sheet, Cell c, int column, String value, CreationHelper createHelper) {

        // An empty value produces a blank cell and leaves the column width unchanged.
        if (!value.equalsIgnoreCase("")) {
            c.setCellType(CellType.STRING);
            RichTextString str = createHelper.createRichTextString(value);
            c.setCellValue(str);

            int colwidth = sheet.getColumnWidth(column - 1);
            short len = (short) value.length();
            // Width is eight times the length divided by .05, i.e. length * 160; a 10-character
            // value asks for 1600 units. The column is only ever widened, never narrowed.
            len = (short) ((len * 8) / .05);
            if (colwidth < len) sheet.setColumnWidth(column - 1, len + 1);
        } else {
            c.setCellType(CellType.BLANK);
            c.setCellValue(createHelper.createRichTextString(""));
        }

    }

    public static String getCellValue(ExcelInfo info, int row, int column) {

        String retval = "";

        Workbook wb = info.getWorkbook();
        CreationHelper createHelper = wb.getCreationHelper();
        // The static evaluator is replaced with one bound to this workbook on every call, so it is
        // shared by all callers.
        evaluator = createHelper.createFormulaEvaluator();
        
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            Row hssfrow = sheet.getRow(row - 1);
            retval = getValueAt(hssfrow, column - 1);
        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("getCellValue", e);
        }

        return retval;

    }

    public static void addFreezePane(ExcelInfo info, int col, int row, int leftcol, int toprow) {
        // The top row must not lie above the row split and the left column must not lie left of
        // the column split.
        if (row < 0 || row > 65535) throw new SpreadSheetTag.SpreadsheetInvalidRowException(row);
        if (toprow < 0 || toprow > 65535) throw new SpreadSheetTag.SpreadsheetInvalidRowException(toprow);
        if (leftcol < col) throw new SpreadSheetTag.FreezePaneInvalidColSplitParameter(leftcol, col);
        if (toprow < row) throw new SpreadSheetTag.FreezePaneInvalidRowSplitParameter(toprow, row);

        Workbook wb = info.getWorkbook();
        // Unlike the other methods, the sheet is looked up by number rather than by name.
        Sheet sheet = wb.getSheetAt(info.getExcelSheetNumber());
        sheet.createFreezePane(col, row, leftcol, toprow);
    }

    public static void addSplitPane(ExcelInfo info, int col, int row, int leftcol, int toprow, String position) {
        int activepane;
        Workbook wb = info.getWorkbook();
        // Matching ignores case; any unknown position falls back to the upper left pane.
        if (position.equalsIgnoreCase("upper_right")) {
            activepane = Sheet.PANE_UPPER_RIGHT;
        } else if (position.equalsIgnoreCase("lower_left")) {
            activepane = Sheet.PANE_LOWER_LEFT;
        } else if (position.equalsIgnoreCase("lower_right")) {
            activepane = Sheet.PANE_LOWER_RIGHT;
        } else if (position.equalsIgnoreCase("upper_left")) {
            activepane = Sheet.PANE_UPPER_LEFT;
        } else {
            activepane = Sheet.PANE_UPPER_LEFT;
        }
        // The split pane is created through the concrete sheet type; every non-HSSF workbook is
        // cast to XSSFSheet.
        if (wb instanceof HSSFWorkbook) {
            HSSFSheet sheet = (HSSFSheet) wb.getSheetAt(info.getExcelSheetNumber());
            sheet.createSplitPane(col, row, leftcol, toprow, activepane);
        } else {
            XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(info.getExcelSheetNumber());
            sheet.createSplitPane(col, row, leftcol, toprow, activepane);
        }
    }
}
