package coldfusion.excel;
import coldfusion.excel.datavalidation.StreamingReadConfig;
import coldfusion.excel.parallel.SpreadsheetProcessingCallable;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Excel implements Serializable {

    /**
     * Returned by processRowsOrColumns to mean that no row or column is selected. It is shared, so
     * callers must never add to it.
     */
    private static final HashSet<Integer> EMPTY_INTEGER_HASHSET = new HashSet<>();

    private String autofilter;

    private static String value;

    public static void cloneCell(Cell src, Cell dest, CreationHelper helper, Map<CellStyle, CellStyle> styleCache) {

        Comment comment;
        try {
            // A failure reading the comment is treated as no comment rather than aborting the
            // copy.
            comment = src.getCellComment();
        } catch (Exception e){
            comment = null;
        }
        if (comment != null) {
            // The same comment and hyperlink objects are attached to the destination cell.
            dest.setCellComment(comment);
        }

        Hyperlink link = src.getHyperlink();
        if (link != null) {
            dest.setHyperlink(link);
        }

        switch (src.getCellType().toString()) {
            case "NUMERIC":
                if(DateUtil.isCellDateFormatted(src)){
                    double value = src.getNumericCellValue();
                    // Numbers formatted as dates become Date values only if isValidExcelDate
                    // accepts them. Otherwise the raw number is kept.
                    if(isValidExcelDate(value)){
                        dest.setCellValue(src.getDateCellValue());
                    } else{
                        dest.setCellValue(value);
                    }
                } else {
                    dest.setCellValue(src.getNumericCellValue());
                }
                break;
            case "STRING":
                RichTextString text = src.getRichStringCellValue();
                dest.setCellValue(text);
                break;
            case "FORMULA":
                String formula = null;
                // Only the formula text is copied, not its cached result.
                formula = src.getCellFormula();

                if (formula != null) {
                    dest.setCellFormula(formula);
                }
                break;
            // Every other type, including BLANK, BOOLEAN and ERROR, becomes an empty string.
            default:
                dest.setCellValue(helper.createRichTextString(""));
                break;
        }


        CellStyle srcstyle = src.getCellStyle();
        CellStyle deststyle = styleCache.get(srcstyle);
        if (deststyle == null) {
            deststyle = dest.getSheet().getWorkbook().createCellStyle();
            deststyle.cloneStyleFrom(srcstyle);
            styleCache.put(srcstyle, deststyle);
        }
        dest.setCellStyle(deststyle);
    }

    private static CellRangeAddress[] getMergedRegions(Sheet sheet) {
        int count = sheet.getNumMergedRegions();
        CellRangeAddress[] regions = new CellRangeAddress[count];
        for (int i = 0; i < count; i++) {
            if (sheet instanceof HSSFSheet) {
                regions[i] = ((HSSFSheet) sheet).getMergedRegion(i);
            } else {
                regions[i] = ((XSSFSheet) sheet).getMergedRegion(i);
            }
        }
        return regions;
    }

    private static void cloneSheet(Sheet src, Sheet dest, CreationHelper helper) {
        int first = getFirstRowNum(src);
        int last = getLastRowNum(src);
        Row row, newrow;
        Cell cell, newcell;
        int i, j, cellcount;


        // One destination style per distinct source style. Reusing them keeps the destination
        // workbook from gaining a new style per cell. The cache belongs to this destination
        // workbook only.
        Map<CellStyle, CellStyle> styleCache = new HashMap<>();
        for (j = first; j <= last; j++) {

            row = src.getRow(j);
            if (row != null) {
                // Rows keep their source index, so gaps between rows are preserved.
                newrow = dest.createRow(j);
                newrow.setHeight(row.getHeight());

                // getLastCellNum is one past the last cell index and -1 for a row with no cells,
                // so an empty row copies nothing.
                cellcount = row.getLastCellNum();
                for (i = 0; i < cellcount; i++) {


                    cell = row.getCell(i);
                    if (cell != null && cell.getCellStyle() != null) {
                        // Column visibility follows each cell's style. A later cell in the same
                        // column overrides an earlier one.
                        dest.setColumnHidden(i, cell.getCellStyle().getHidden());
                    }


                    if (cell != null) {
                        newcell = newrow.createCell(cell.getColumnIndex(), cell.getCellType());
                        cloneCell(cell, newcell, helper, styleCache);
                    }
                }
            }
        }

        // Merged regions are added after the cells, with the same coordinates.
        CellRangeAddress[] mergedRegions = getMergedRegions(src);
        for (i = 0; i < mergedRegions.length; i++) {

            dest.addMergedRegion(mergedRegions[i]);
        }

        PaneInformation paneinfo = src.getPaneInformation();
        if (null != paneinfo) {
            if (paneinfo.isFreezePane()) {

                dest.createFreezePane(paneinfo.getVerticalSplitPosition(),
                        paneinfo.getHorizontalSplitPosition(), paneinfo.getVerticalSplitLeftColumn(),
                        paneinfo.getHorizontalSplitTopRow());
            } else {
                dest.createSplitPane(paneinfo.getVerticalSplitPosition(),
                        paneinfo.getHorizontalSplitPosition(), paneinfo.getVerticalSplitLeftColumn(),
                        paneinfo.getHorizontalSplitTopRow(), paneinfo.getActivePane());
            }
        }

        int columncount = getColumnCount(src);
        for (i = 0; i < columncount; i++) {
            int width = src.getColumnWidth(i);
            // 65280 is 255 characters in POI's 1/256-character width units (255 × 256), the widest
            // column a sheet accepts.
            if (width > 65280) {
                dest.setColumnWidth(i, 65280);
            } else {
                dest.setColumnWidth(i, width);
            }

        }


        Footer f = src.getFooter();
        if (f != null) {
            Footer destf = dest.getFooter();
            destf.setCenter(f.getCenter());
            destf.setLeft(f.getLeft());
            destf.setRight(f.getRight());
        }


        Header h = src.getHeader();
        if (h != null) {
            Header desth = dest.getHeader();
            desth.setCenter(h.getCenter());
            desth.setLeft(h.getLeft());
            desth.setRight(h.getRight());
        }

    }

    public static void writeExcel(String xlsfile, ExcelInfo i, String password, boolean update, Object autosizeColumn) {

        Workbook book = i.getWorkbook();
        Workbook wb =  null;
        cleanStyles(book);
        i.clearStyleMap();
        String action = "write";

        if (book != null) {
            try {

                String sheetname = i.getExcelSheetName();
                int sheetnumber = i.getExcelSheetNumber();
                // SXSSF sheets only autosize columns that are being tracked, so tracking is
                // switched on first.
                if(i.getWorkbook() instanceof SXSSFWorkbook) {
                    handleAutosizingForSXSSFSheets(Cast._boolean(autosizeColumn), i.getWorkbook(),sheetname,sheetnumber);
                }

                // Updating applies only when the file exists. Otherwise the in-memory workbook is
                // written as a new file.
                if (VFSFileFactory.getFileObject(xlsfile).exists() && update) {
                    action = "update";

                    InputStream inp = null;
                    try {
                        inp = VFSFileFactory.getInputStream(xlsfile);
                        wb = WorkbookFactory.create(inp,password);
                    } catch (IOException e) {
                        throw new SpreadSheetTag.ExcelProcessException(action, e);
                    } finally {
                        if (inp != null) {
                            try {
                                inp.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The target sheet is added to the file's workbook. POI's createSheet rejects
                    // a name already used there.
                    Sheet newsheet = wb.createSheet(sheetname);

                    CreationHelper helper = wb.getCreationHelper();

                    Sheet book_newSheet = book.getSheet(sheetname);
                    boolean isSheetAlreadyPresent = true;

                    // If the in-memory workbook lacks the sheet, it gets an empty one here and a
                    // copy of the source below.
                    if (book_newSheet == null) {
                        isSheetAlreadyPresent = false;
                        book_newSheet = book.createSheet(sheetname);

                    }
                    CreationHelper book_helper = book.getCreationHelper();

                    protectSheet(newsheet, password);

                    Sheet sheet = null;
            // Without a sheet number the first sheet is the source.
            if (i.isSheetNoProvided())
                sheet = book.getSheetAt(0);
            else
                sheet = book.getSheetAt(i.getExcelSheetNumber());

            if (sheet != null) {
                cloneSheet(sheet, newsheet, helper);
                if (!isSheetAlreadyPresent) {
                    cloneSheet(sheet, book_newSheet, book_helper);
                }
                // The named sheet becomes the active one, and its index is stored back in the
                // ExcelInfo.
                int sheetIndex = book.getSheetIndex(sheetname);
                i.setExcelSheetNumber(sheetIndex);
                book.setActiveSheet(sheetIndex);
            }

                    OutputStream out = null;
                    try {

                        // Only .xls workbooks are written inside this block. XML-based ones reach
                        // the branches after it.
                        if (wb instanceof HSSFWorkbook) {
                            out = VFSFileFactory.getOutputStream(xlsfile);
                            wb.write(out);
                        }
                    } catch (IOException e) {
                        throw new SpreadSheetTag.ExcelProcessException(action, e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }

                        }
                    }
                } //if file exists
                else {
                    OutputStream out = null;
                    try {
                        if(i.isSheetNoProvided())
                            sheetnumber = 0;
                        // With no sheet object set, the sheet at the chosen index is renamed to
                        // sheetname so the lookup below finds it.
                        if(getPOISheetObject(i)==null && !book.getSheetName(sheetnumber).equalsIgnoreCase(sheetname)){
                            book.setSheetName(sheetnumber, sheetname);
                        }

                        Sheet sheet = book.getSheet(sheetname);

                        if(autosizeColumn!=null)
                            Excel.autoResize(i, autosizeColumn);

                        protectSheet(sheet,password);

                        if(book instanceof HSSFWorkbook) {
                            out = VFSFileFactory.getOutputStream(xlsfile);
                            book.write(out);
                        }

                    } catch (IOException e) {
                        throw new SpreadSheetTag.ExcelProcessException(action, e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }

                        }
                    }


                }
            } catch (Exception e) {
                throw new SpreadSheetTag.ExcelProcessException(action, e);
            }
        }



        File poifile = VFSFileFactory.getFileObject(xlsfile);

        if (book instanceof HSSFWorkbook) {
            writeOLE2Summary(poifile, i);
        } else if (book instanceof XSSFWorkbook) {
            if(update) {
                Excel.writeXMLSummary(poifile, i, (XSSFWorkbook) wb, true);
            } else{
            Excel.writeXMLSummary(poifile, i,(XSSFWorkbook)book, true);
            }
        } else if(book instanceof SXSSFWorkbook){
            // For SXSSF the summary is set on the underlying XSSFWorkbook before writing, so it is
            // part of the saved file.
            try(OutputStream out = VFSFileFactory.getOutputStream(xlsfile)) {
                if(update){
                    Excel.writeXMLSummary(poifile, i, ((SXSSFWorkbook)wb).getXSSFWorkbook(), false);
                    wb.write(out);
                } else {
                    Excel.writeXMLSummary(poifile, i, ((SXSSFWorkbook) book).getXSSFWorkbook(), false);
                    book.write(out);
                }
            } catch (IOException e){
                throw new SpreadSheetTag.ExcelProcessException(action, e);
            }
        }
    }

    private static void protectSheet(Sheet sheet, String password) {
        // A null or empty password leaves the sheet's protection unchanged. Otherwise any existing
        // protection is replaced by the new password.
        if (!Utils.isNullOrEmptyString(password)) {
            if (sheet.getProtect()) {
                // Unprotection is a pretty lax operation. You can do it with a null string.
                sheet.protectSheet(null);
            }
            sheet.protectSheet(password);
        }
    }

    /**
     *
     * @param autosizeColumn autosize argumment
     * @param workbook workbook to be handled for autosize
     * @param sheetName cfspreadsheet sheetName attribute
     * @param sheetNumber cfspreadsheet sheetNo attribute
     */
    private static void handleAutosizingForSXSSFSheets(boolean autosizeColumn, Workbook workbook, String sheetName, int sheetNumber) {
        // Looks up by name first, then falls back to the sheet number.
        if(autosizeColumn) {
            Sheet sheet = workbook.getSheet(sheetName);
            if(null == sheet){
                sheet = workbook.getSheetAt(sheetNumber);
            }
            ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
        }
    }

    public static void writeExcel(String xlsfile, ArrayList<String[]> excelvar, String sheetname, String password, boolean update, Object autosizeColumn) {
        InputStream inp = null;
        OutputStream out = null;
        String action = "write";
        Workbook wb = null;
        if (update) {
            action = "update";
        }
        try {

            // Without update, or when the file is missing, a new workbook is created: HSSF for
            // ".xls" names, XSSF for any other name.
            if (VFSFileFactory.getFileObject(xlsfile).exists() && update) {
                inp = VFSFileFactory.getInputStream(xlsfile);
                wb =  WorkbookFactory.create(inp);
            } else {
                if (xlsfile.endsWith(".xls"))
                    wb = new HSSFWorkbook();
                else
                    wb = new XSSFWorkbook();
            }

            CreationHelper helper = wb.getCreationHelper();

            Sheet s = null;
            if (wb != null) {
                // The data always goes into a newly created sheet, also when updating.
                s = wb.createSheet(sheetname);
            }

            protectSheet(s, password);

            Row r = null;
            Cell c = null;
            @SuppressWarnings("rawtypes")
            ListIterator iter = excelvar.listIterator();
            int start = 0;
            while (iter.hasNext()) {
                // One sheet row per array, starting at row 0.
                r = s.createRow(start);
                String[] row = (String[]) iter.next();

                float columnwidth = 0;
                for (int index = 0; index < row.length; index++) {
                    c = r.createCell(index);
                    String value = row[index];
                    // Values that parse as numbers are stored as numeric cells. The empty string
                    // becomes a blank cell, and anything else is text.
                    Double i = Cast._double(value, false, false, false);


                    if (i != null) {
                        c.setCellType(CellType.NUMERIC);
                        c.setCellValue(i);
                    } else {
                        if (value.equals("")) {
                            c.setCellType(CellType.BLANK);
                            c.setCellValue(helper.createRichTextString(""));
                        } else {
                            c.setCellType(CellType.STRING);
                            RichTextString str = helper.createRichTextString(value);
                            c.setCellValue(str);
                            int colwidth = s.getColumnWidth(index);
                            short len = (short) value.length();
                            // Width estimate is length × 160 in 1/256-character units, e.g. "abc"
                            // gives 480 and the column is set to 481. Beyond 204 characters the
                            // product passes Short.MAX_VALUE and wraps negative, so the column is
                            // not widened. Columns only grow.
                            len = (short) ((len * 8 / 0.05));
                            if (colwidth < len) {
                                s.setColumnWidth(index, len + 1);
                            }
                        }
                    }
                }
                start++;
            }

            if (autosizeColumn != null) // only when autosize attr is actually
            // provided
            {
                autoResize(s, false, null, autosizeColumn);
            }

            out = VFSFileFactory.getOutputStream(xlsfile);
            wb.write(out);
        } catch (Exception e) {
            throw new SpreadSheetTag.ExcelProcessException(action, e);
        } finally {
            if (inp != null) {
                try {
                    inp.close();
                } catch (Exception e) {
                }
            }
            // The output stream is closed here, before the summary below is written to the same
            // file.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        File poifile = VFSFileFactory.getFileObject(xlsfile);

        if (wb instanceof HSSFWorkbook) {
            writeOLE2Summary(poifile, null);
        } else if (wb instanceof XSSFWorkbook) {
            Excel.writeXMLSummary(poifile, null, (XSSFWorkbook) wb, true);
        }
    }

    public static int doReadStreamingSheet(ArrayList<String[]> rows, Sheet sheet,
                                           StreamingReadConfig readConfig) {
        Iterator<Row> ri = sheet.iterator();

        Set<Integer> rowsToProcessSet = processRowsOrColumns(readConfig.getRows());
        Set<Integer> columnsToProcessSet = processRowsOrColumns(readConfig.getColumns());

        // index counts the rows handed out by the iterator, not POI row numbers, so selection
        // applies to the position among rows that exist.
        int index = 0;
        // The header row is 1-based in the config. It is always read, even when it is not among
        // the selected rows.
        int headerRow = readConfig.getHeaderRow() - 1;
        int maxColCount = 0;

        while (ri.hasNext()) {
            Row row = ri.next();
            // The widest row is tracked over every row, including rows not selected. An empty row
            // reports -1 and cannot lower the result.
            maxColCount = Math.max(row.getLastCellNum(), maxColCount);
            if(null != rowsToProcessSet) {
                if (rowsToProcessSet.contains(index) || headerRow == index) {
                    addCellsToRow(rows, row, columnsToProcessSet);
                }
            } else {
                addCellsToRow(rows, row, columnsToProcessSet);
            }


            index++;
        }

        return maxColCount;
    }

    /**
     *
     * @param rowsOrColumns is rows or columns attribute of cfspreadsheetread tag
     * @return Set with 0 indexed values of the given column or row to be processed
     */
    private static Set<Integer> processRowsOrColumns(String rowsOrColumns){
        // Converts the 1-based attribute to 0-based indexes. A list "1,3-4" becomes {0, 2, 3}. A
        // range "3-5" gives start 2 and end 5, so the loop adds {2, 3, 4}. A LinkedHashSet keeps
        // the given order and drops repeats. Null or empty input returns null.
        Set<Integer> valuesToProcessSet = null;
        Integer[] valuesToProcessArray = null;

        int start = -1;
        int end = -1;

        if(        null != rowsOrColumns && !rowsOrColumns.equalsIgnoreCase("")                     ) {
            if (rowsOrColumns.contains(",")) {
                valuesToProcessArray = doProcessList(rowsOrColumns);
                for (int index = 0; index < valuesToProcessArray.length; index++) {
                    valuesToProcessArray[index]--;
                }
            } else {
                int[] range = doProcessRange(rowsOrColumns);
                start = range[0] - 1;
                end = range[1];//      'to' to value
            }
        }


        if(null != valuesToProcessArray) {              // To avoid multiple add of same row, keeping a Set
            valuesToProcessSet = new LinkedHashSet<>(Arrays.asList(valuesToProcessArray));
        } else if (start != -1){
            valuesToProcessSet = new LinkedHashSet<>();
            // end is the 1-based upper bound, so as an exclusive 0-based bound it still includes
            // the last requested row.
            for(int i=start; i<end; i++) {
                valuesToProcessSet.add(i);
            }
        }

        // A range starting at 0, such as "0" or "0-0", leaves start at -1 and end at 0. The shared
        // empty set then means "process nothing", unlike a null return, which means "process
        // everything".
        if(start == -1 && end == 0) {
            return EMPTY_INTEGER_HASHSET;
        }

        return valuesToProcessSet;
    }

    /**
     * When columns are selected the array has one slot per selected column, in the set's order,
     * whatever the row's own width.
     */
    private static void addCellsToRow(ArrayList<String[]> rows, Row row, Set<Integer> columnsToProcessSet) {
        short lastCellNum = row.getLastCellNum();

        // a row without cells reports -1 and gets an empty array
        String[] rowCells = new String[null ==  columnsToProcessSet? (lastCellNum<0? 0 : lastCellNum ) : columnsToProcessSet.size()];
        int index = 0;

        if(null != columnsToProcessSet) {
            for (Integer column : columnsToProcessSet) {
                rowCells[index++] = getValueAt(row, column);
            }
        } else {
            for (int cellindex = 0; cellindex < lastCellNum; cellindex++) {
                rowCells[index++] = getValueAt(row, cellindex);
            }
        }

        rows.add(rowCells);
    }

    /**
     * Parses "a-b" into {a, b} and a single number n into {n, n}, e.g. "2-5" gives {2, 5}.
     */
    public static int[] doProcessRange(String range) {
        int[] values = new int[2];
        try {
            if (range.contains("-")) {
                int dot = range.indexOf("-");
                values[0] = new Integer(range.substring(0, dot));
                // For strings shorter than three characters, such as "2-", the upper bound is not
                // parsed and stays 0. A leading "-" leaves an empty lower bound, which fails to
                // parse and raises InvalidRangeException.
                if (range.length() >= 3)
                    values[1] = new Integer(range.substring(dot + 1, range.length()));
            } else {
                values[0] = new Integer(range);
                values[1] = values[0];
            }
        } catch (NumberFormatException e) {
            throw new SpreadSheetTag.InvalidRangeException(range);
        }
        return values;

    }

    /**
     * Splits on commas, tabs and newlines and expands each inclusive range, so "2-4,7" yields [2,
     * 3, 4, 7]. Repeats are kept here. A token that is not a number fails the whole list with
     * InvalidRangeException.
     */
    public static Integer[] doProcessList(String list) {
        StringTokenizer stringTokenizer = null;
        ArrayList<Integer> rangeval = null;
        try {
            stringTokenizer = new StringTokenizer(list, "\t\n,");
            rangeval = new ArrayList<>();
            while (stringTokenizer.hasMoreElements()) {
                String token = stringTokenizer.nextToken().trim();
                if (token.contains("-")) {
                    int[] v = doProcessRange(token);
                    int startrow = v[0];
                    int endrow = v[1];
                    for (int j = startrow; j <= endrow; j++) {
                        rangeval.add(j);
                    }
                } else {
                    rangeval.add(new Integer(token));
                }
            }
        } catch (NumberFormatException e) {
            throw new SpreadSheetTag.InvalidRangeException(list);
        }
        Integer[] retval = new Integer[rangeval.size()];
        for (int i = 0; i < rangeval.size(); i++) {
            retval[i] = rangeval.get(i);
        }
        return retval;
    }

    public void setAutofilter(String autofilter) {
        this.autofilter = autofilter;
    }

    public String getAutofilter() {
        return autofilter;
    }

    public static void doProcessStreamingSheet(Sheet sheet, UDFMethod rowProcessor, ExcelInfo excelInfo) {
        for (Row r : sheet) {
            // Row numbers passed to the callback are 1-based.
            int rowNum = r.getRowNum() + 1;
            short lastCellNum = r.getLastCellNum();
            String[] rowCells = new String[lastCellNum];

            for (short cellindex = 0; cellindex < lastCellNum; cellindex++) {
                rowCells[cellindex] = getValueAt(r, cellindex);
            }
            // The row is added to excelInfo before the callback runs, so the function sees it.
            addRow(excelInfo, rowCells, rowNum, 0, true, null);

            Object[] args = new Object[]{excelInfo, rowNum};
            try {
                excelInfo.setUnderProcess(true);
                // The callback must return an ExcelInfo, and that result replaces excelInfo for
                // the following rows. Any error, including an unexpected return value, is rethrown
                // as ExcelProcessingException and stops the loop.
                excelInfo = (ExcelInfo) CFPage._invokeUDF(rowProcessor, rowProcessor.getName(),
                        (CFPage) FusionContext.getCurrent().pageContext.getPage(), args);
                if (excelInfo != null && excelInfo instanceof ExcelInfo)
                    excelInfo.setUnderProcess(false);
                else
                    throw new RuntimeException("The function returned an unexpected value " + excelInfo);
            } catch (Throwable e) {
                throw new SpreadSheetTag.ExcelProcessingException(e);
            }
        }
    }


    public static Future doAsyncProcessStreamingSheet(Sheet sheet, UDFMethod rowProcessor, ExcelInfo excelInfo) {
        // Context and monitor data are captured on the calling thread and handed to the callable,
        // since the executor runs it on another thread.
        FusionContext fusionContext = FusionContext.getCurrent();

        SpreadsheetProcessingCallable callable = new SpreadsheetProcessingCallable(sheet, excelInfo, rowProcessor, fusionContext, fusionContext.pageContext, RequestMonitorData.getCurrent());

        java.util.concurrent.Future sheetProcessingResultFuture = Executor.getInstance().submit(callable);

        Future future = new Future(sheetProcessingResultFuture);

        return future;
    }

    public static void setCellRangeValue(ExcelInfo spreadsheet, String value, int startRow, int startColumn, int endRow, int endColumn, String datatype) {
        // Both bounds are inclusive. A start past its end sets nothing.
        for (int row = startRow; row <= endRow; row++) {
            for (int column = startColumn; column <= endColumn; column++) {
                setCellValue(spreadsheet, value, row, column, datatype);
            }
        }
    }


    public static void setActiveCell(ExcelInfo spreadsheet, int row, int column) {
        checkForValidRowNumber(row);
        checkForValidColumnNumber(column);

        // Row and column are 1-based, so (1, 1) becomes cell A1.
        spreadsheet.getWorkbook().getSheet(spreadsheet.getExcelSheetName()).setActiveCell(new CellAddress(row-1, column-1));
    }

}
