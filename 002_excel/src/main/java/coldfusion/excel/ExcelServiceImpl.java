/*
 * Implements the ExcelService operations. It checks and translates tag and function arguments,
 * hands spreadsheet work to the Excel class, and does CSV reading, writing and row processing
 * itself with Apache Commons CSV. Spreadsheets pass in and out as ExcelInfo objects, cast from
 * Object at each entry, and many methods are one-line delegations to static Excel calls or to a
 * fresh Excel. Tag-style reads and writes look variables up in, and store results into, the
 * PageContext by name. Streaming reads go through the pjfanning StreamingReader and end as an HTML
 * string, CSV string or QueryTable, while CSV entry points reject option keys unfit for the
 * operation or format before building a CSVFormat from the options map.
 */
package coldfusion.excel;

import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.excel.datavalidation.CSVFormatConfig;
import coldfusion.excel.datavalidation.CSVFormatConfigMetadata;
import coldfusion.excel.datavalidation.Hyperlink;
import coldfusion.excel.datavalidation.HyperlinkMetadata;
import coldfusion.excel.datavalidation.SheetDataValidationRule;
import coldfusion.excel.datavalidation.SheetDataValidationRuleMetadata;
import coldfusion.excel.datavalidation.StreamingProcessConfig;
import coldfusion.excel.datavalidation.StreamingReadConfig;
import coldfusion.excel.datavalidation.StreamingSpreadsheetProcessMetadata;
import coldfusion.excel.datavalidation.StreamingSpreadsheetReadMetadata;
import coldfusion.excel.iterable.CSVRecordIterable;
import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.ExcelService;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.FastArray;
import coldfusion.runtime.OrderedCaseSensitiveStruct;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructOrdered;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.github.pjfanning.xlsx.StreamingReader;

import jakarta.servlet.jsp.PageContext;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.DuplicateHeaderMode;
import org.apache.commons.csv.QuoteMode;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Keeps no per-call state of its own: the fields are constant key lists, operator sets and the
 * empty-record predicate, and no method here reassigns or changes them. Option maps passed in by
 * callers do change, though: convertToUpperCase rewrites values in place and writeCSV removes
 * readCSVConfig.
 */
public class ExcelServiceImpl implements  ExcelService{

    /**
     * Upper bound on how many leading records createCSVRecordIterable copies into the preview
     * array it hands to CSVRecordIterable; for example, a 1000-line file yields a preview of 10
     * records.
     */
    private static final int CSV_RECORD_ITERABLE_DUMP_LIMIT = 10;
    /**
     * csvRead output formats that may carry the header-related keys in headerValidationKeys;
     * readCSV refuses those keys for any other output format.
     */
    private static final Set<String> formatsWithHeadersForCSVRead = Set.of("csvstring", "arrayofstruct", "query");
    /**
     * csvRead output formats and csvWrite input formats for which a nullString option is refused
     * with InvalidKeyFormatOperationException.
     */
    private static final Set<String> formatsWithoutNullStringSupport = Set.of("csvstring", "xlsx");
    /**
     * Platform line separator placed between tags in populateTable and after each row in
     * populateCSV, so the output's line endings follow the host system.
     */
    private static final String linesep = System.getProperty("line.separator");
    /**
     * Keys processCSV refuses for csvProcess; the check runs before configureCSVFormat, so none of
     * these options reach the CSVFormat builder on that path.
     */
    final String[] invalidKeysForCSVProcess = {"recordSeparator", "skipHeaderRecord", "duplicateHeaderMode", "headerComments", "header", "ignoreHeaderCase", "quoteMode", "allowMissingColumnNames","trim","autoFlush"};
    /**
     * Keys writeCSV refuses for csvWrite, checked before any format-specific check.
     */
    final String[] invalidKeysForCSVWrite = {"ignoreHeaderCase", "ignoreEmptyLines", "allowMissingColumnNames"};
    /**
     * Keys readCSV refuses for csvRead whatever the output format.
     */
    final String[] invalidKeysForCSVRead = {"headerComments", "autoFlush", "quoteMode"};
    /**
     * Header-related keys that readCSV accepts only for the formats in
     * formatsWithHeadersForCSVRead.
     */
    final String[] headerValidationKeys = {"skipHeaderRecord", "duplicateHeaderMode", "header", "allowMissingColumnNames"};
    /**
     * Keys readCSV accepts only for the csvstring output format; for csvstring, escapeCharacter is
     * refused instead.
     */
    final String[] csvStringFormatSpecificKeys = {"recordSeparator", "trim"};
    /**
     * Operators addDataValidationRule treats as taking two operands; matched after the operator
     * value is upper-cased, so 'between' also counts.
     */
    private static final Set<String> twoOperandOperators = Set.of("NOT_BETWEEN", "BETWEEN");
    /**
     * Operators addDataValidationRule treats as taking a single operand. An operator found in
     * neither set passes without any key check.
     */
    private static final Set<String> oneOperandOperators = Set.of("GREATER_OR_EQUAL", "GREATER_THAN", "LESS_OR_EQUAL", "LESS_THAN", "EQUAL", "NOT_EQUAL");
    /**
     * Keys refused for a rule whose operator is in oneOperandOperators.
     */
    final String[] invalidKeysForOneOperandOperation = {"minValue", "maxValue", "allowedValues"};
    /**
     * Keys refused for BETWEEN and NOT_BETWEEN rules.
     */
    final String[] invalidKeysForTwoOperandOperation = {"value", "allowedValues"};
    /**
     * Keys refused for a LIST rule, which may still carry allowedValues.
     */
    final String[] invalidKeysForListOperation = {"value", "minValue", "maxValue", "operator"};
    /**
     * Matches the record Commons CSV returns for a blank line: one value that is the empty string.
     * Callers turn such a record into an empty row rather than a row with one blank cell, and a
     * single quoted empty field has the same shape, so it is treated the same way.
     */
    Predicate<CSVRecord> isEmptyRecord = record -> record.values().length == 1 && "".equals(record.values()[0]);

    /**
     * Tag write: checks the destination, then writes the ExcelInfo or CSV string named by name, or
     * else the query named by query. The file-exists check comes before the missing-attribute
     * checks, so a null filename skips it and fails later with ExcelMissingAttributeException.
     */
    public void write(PageContext pageContext,String filename, String sheetname,
                      String name, String format, String query,
                      boolean update, String password,Object autosize, boolean overWrite, int sheet){
        // prepare err for case "BOTH overWrite and update attribute==false" and file exists
        if (filename != null) {
            File destFile = VFSFileFactory.getFileObject(filename);
            // isOverWrite is true when either flag is set, so an existing file stops the write
            // only when update and overWrite are both false.
            if (isOverWrite(update, overWrite) == false && destFile.exists()) {
                throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
            }
        }
        // if user doesn't specify sheetname argument, give a default one,
        // unless a name variable is given without a format.
        if (sheetname == null && (name == null || format!= null)) {
            // Example: sheet 2 with no sheetname gives 'Sheet3'. When name is set without a
            // format, a null sheetname stays null, which later sends an ExcelInfo to the
            // Excel.writeExcel overload that takes no sheet name.
            sheetname = "Sheet" + (sheet+1);
        }

        // Used only to name the action in missing-attribute errors.
        String actionName = update ? "update" : "write";
        if (filename == null) {
            throw new SpreadSheetTag.ExcelMissingAttributeException(actionName, "filename");
        }

        // One of name or query must be present. name is checked first below, so query is ignored
        // when both are given.
        if (name == null && query == null) {
            throw new SpreadSheetTag.ExcelMissingAttributeException(actionName, "name");
        }

        // constant(name) or query
        if (name != null) {
            // PageContext.findAttribute searches the page, request, session and application scopes
            // in turn and yields null when no scope holds the name.
            Object o = pageContext.findAttribute(name);
            if (o == null) {
                throw new SpreadSheetTag.ExcelInvalidVariableException(name);
            }

            // excel variable
            if (o instanceof ExcelInfo) {

                ExcelInfo info = (ExcelInfo)o;
                writeToExcel(info, update, filename, sheetname, password,autosize);

            } // csv data
            else if (o instanceof String && "csv".equalsIgnoreCase(format)){
                String csv = (String)o;
                writeCSVToExcel(filename, csv, sheetname, password, update,autosize);

            } // illegal
            else {
                throw new SpreadSheetTag.ExcelIllegalValueException(name, "name");
            }
        }

        else if (query != null) {
            // query (query or view)
            Object o = pageContext.findAttribute(query);
            // A missing query variable is null and fails the instanceof test, so it reports
            // ExcelIllegalValueException rather than an invalid-variable error.
            if (o instanceof QueryTable && o != null) {
                QueryTable query2 = (QueryTable)o;
                writeToExcel(query2,update, filename, sheetname, password,autosize,sheet);

            } else {
                throw new SpreadSheetTag.ExcelIllegalValueException(query, "query");
            }
        }
    }

    /**
     * Treats an update as permission to touch an existing file, the same as an explicit overwrite.
     */
    public boolean isOverWrite(boolean update, boolean overWrite) {
            return  update || overWrite;
    }

    public void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize) {
        Excel.writeCSVToExcel(filename, csv, sheetname, password, update, autosize);
    }

    /**
     * Flattens the query into string arrays for Excel.writeExcel. The first array is the column
     * list, followed by one array per row with null cells turned into empty strings. The query is
     * closed once read.
     */
    public void writeToExcel(QueryTable q, boolean update,String filename, String sheetname, String password, Object autosize, int sheet) {
        ArrayList<String[]> values = new ArrayList<String[]>();
        String[] s;

        // Value
        Row r;
        // The column list doubles as the header row written first, and its length fixes the width
        // of every data array.
        String[] cols = q.getColumnList();
        values.add(cols);
        // Walks the query by its own cursor: it reads the row at getCurrentRow, calls next, and
        // stops once isLast reports true, so the cursor position on entry decides where reading
        // begins.
        while (!q.isLast()) {
            r = q.getRow(q.getCurrentRow());

            int len = cols.length;
            s = new String[len];
            for (int j = 0; j < cols.length; j++) {
                final Object colValue = r.getColumn(j);
                // Null becomes an empty string so the arrays hold no nulls; every other value is
                // written as its toString text.
                s[j] = colValue == null ? "" : colValue.toString();
            }
            values.add(s);

            q.next();
        }
        q.close();

        // write result
        if (sheetname != null) {
            Excel.writeExcel(filename, values, sheetname, password, update,autosize);
        }
        else{
            sheetname = "Sheet" + (sheet+1);
            Excel.writeExcel(filename, values, sheetname, password, update,autosize);
        }
    }

    /**
     * A null sheetname selects the Excel.writeExcel overload without a sheet name argument;
     * otherwise the given name is passed through.
     */
    public void writeToExcel(ExcelInfo in, boolean update,String filename, String sheetname, String password, Object autosize) {
        // write result
        if (sheetname != null) {
            Excel.writeExcel(filename, in, sheetname, password, update,autosize);
        }
        else{
            Excel.writeExcel(filename, in, password, update,autosize);
        }
    }

    /**
     * Tag read dispatcher. query takes precedence over everything; next, name with format csv or
     * html renders text; last, name with no format stores a spreadsheet object. Any other format
     * value fails as illegal, and having neither query nor name fails as missing.
     */
    public void read(PageContext pageContext,String query,
                     String format,String name, String src,
                     int headerrow, String columnnames, String columns, int sheet, int maxcolcount, boolean excludeHeaderRow, String rows,String sheetname, boolean sheetNoProvided, String password) {

        // process query read
        if (query != null) {
            readExcelToQuery(pageContext, src, headerrow, columnnames, columns, sheet, maxcolcount, excludeHeaderRow, rows, sheetname, query,password);
        }
        // process csv
        else if (format != null && name != null){
            if (format.equalsIgnoreCase("csv")) {
                readExcelToCSV(pageContext, src, headerrow, columnnames, columns, sheet, maxcolcount, excludeHeaderRow, rows, sheetname, name,password);
            }
            else if (format.equalsIgnoreCase("html")) {
                readExcelToHTML(pageContext, src, headerrow, columnnames, columns, sheet, maxcolcount, excludeHeaderRow, rows, sheetname, name,password);
            } else {
                throw new SpreadSheetTag.ExcelIllegalValueException(format, "format");
            }
        }
        // Process SpreadSheet object
        else if(format == null && name != null){
            saveToVar(pageContext,src, sheetname, sheet, name,sheetNoProvided,password);
        }
        else {
            throw new SpreadSheetTag.ExcelMissingAttributeException("read", "query/name");
        }
    }

    /**
     * Loads the workbook from src, resolves the sheet, and stores its ExcelInfo under name. A
     * sheetname overrides the sheet number, and an unknown name raises
     * ExcelInvalidSheetNameException2. An out-of-range number is raised with sheet + 1, so index 4
     * is reported as 5. IOExceptions, including the FileNotFoundException from verifyFile, become
     * ExcelTagException.
     */
    public void saveToVar(PageContext pageContext, String src, String sheetname, int sheet, String name,boolean sheetNoProvided, String password) {
        InputStream inp = null;
        try{

            try {
                verifyFile(pageContext, src);

                inp = VFSFileFactory.getInputStream(src);
                Excel excel = new Excel(inp,password);

                    if(sheetname != null){
                        // getSheetIndex yields -1 for a name the workbook lacks, which is the
                        // value tested next.
                        sheet = excel.getSheetIndex(sheetname);
                        if(sheet == -1) throw new SpreadSheetTag.ExcelInvalidSheetNameException2(sheetname);
                    } else {
                        try{
                            // Probe call whose result is dropped. It turns an
                            // IndexOutOfBoundsException into a sheet-number error before the real
                            // lookup below.
                            excel.getExcelInfo(sheet);
                        }
                        catch(IndexOutOfBoundsException ex) {
                            throw new SpreadSheetTag.ExcelInvalidSheetNumberException(sheet + 1);
                        }
                    }

                    ExcelInfo info = excel.getExcelInfo(sheet);
                    Workbook book = info.getWorkbook();
                    // When a sheet number was supplied, every other sheet is removed from the
                    // workbook held by info. Removal runs from the last index down so the indices
                    // still to visit stay valid; example: with three sheets, keeping index 1
                    // removes index 2, then index 0.
                    if(sheetNoProvided == true){
                        for(int x = book.getNumberOfSheets() - 1; x >= 0; x--){
                            if(sheet != x){
                                book.removeSheetAt(x);
                            }
                        }
                        info.setSheetNoProvided(sheetNoProvided);
                    }
                    // store result
                    pageContext.setAttribute(name, info);



            }
            finally {
                // Closed in finally so the stream is released whether the read succeeds or throws.
                if (inp != null) {
                    inp.close();
                }
            }
        }
        catch(IOException e){
            throw new SpreadSheetTag.ExcelTagException(e);
        }
    }

    /**
     * Resolves the sheet and picks one Excel.readXLS overload according to which of rows, columns
     * and excludeHeaderRow are set. headerrow is 1-based, so headerrow - 1 is passed as the last
     * argument when excluding the header, and -1 otherwise; example: headerrow 1 with
     * excludeHeaderRow passes 0. Returns null when excel is null and no sheetname is given.
     */
    public ArrayList<String[]> readExcel(Excel excel, String src,
                                         int headerrow, String columnnames, String columns,
                                         int sheet, boolean excludeHeaderRow, String rows,String sheetname) {
        ArrayList<String[]> values = null;
        if(sheetname != null){
            // A sheetname overrides the sheet number, and an unknown name fails here before any
            // data is read.
            sheet = excel.getSheetIndex(sheetname);
            if(sheet == -1) throw new SpreadSheetTag.ExcelInvalidSheetNameException2(sheetname);
        }
        if (excel != null) {
            if (rows != null) {
                if (columns != null) {
                    if (excludeHeaderRow) {
                        values = excel.readXLS(sheet, rows, columns, headerrow - 1);
                    } else {
                        values = excel.readXLS(sheet, rows, columns, -1);
                    }
                } else if (excludeHeaderRow) {
                    values = excel.readXLS(sheet, rows, headerrow - 1);
                } else {
                    values = excel.readXLS(sheet, rows, -1);
                }
            } else if (columns != null) {
                if (excludeHeaderRow) {
                    // With columns but no rows, an empty rows string is passed so the columns
                    // overload is still used.
                    values = excel.readXLS(sheet, "", columns, headerrow - 1);
                } else {
                    values = excel.readXLS(sheet, "", columns, -1);
                }

            } else if (excludeHeaderRow) {
                values = excel.readXLS(sheet, headerrow - 1);
            } else {
                values = excel.readXLS(sheet, -1);
            }
        }
        return values;
    }

    public Class<?> getExcelClass() {
        return ExcelInfo.class;
    }

    /**
     * Reads the selected cells, builds a header from headerrow, renders both through populateTable
     * with no destination file, and stores the HTML string under name. When readExcel returns
     * null, the empty string is stored.
     */
    public void readExcelToHTML(PageContext pageContext, String src, int headerrow,
                                String columnnames, String columns, int sheet, int maxcolcount,
                                boolean excludeHeaderRow, String rows, String sheetname, String name, String password) {
        String htmlString = "";
        InputStream inp = null;
        try {
            try {

                verifyFile(pageContext, src);
                inp = VFSFileFactory.getInputStream(src);
                Excel excel = new Excel(inp,password);
                ArrayList<String[]> values = readExcel(excel, src, headerrow, columnnames, columns, sheet, excludeHeaderRow, rows, sheetname);
                // The header comes from the same sheet as the values: a sheet name overrides the
                // number.
                if (sheetname != null) {
                    sheet = excel.getSheetIndex(sheetname);
                }
                {
                    // prepare header
                    String[] header = new String[0];
                    // A headerrow of -1 leaves the header empty, so populateTable emits no TH
                    // cells.
                    if (headerrow != -1) {
                        if(columns != null){
                            // A columns value with a comma is treated as a list for doProcessList.
                            // Anything else, including a single column such as '3', takes the
                            // range branch.
                            if(columns.contains(",")){
                                Integer[] cols = Excel.doProcessList(columns);
                                Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);
                                header = excel.getValuesAt(hssfsheet, headerrow-1, cols);
                            }
                            else{
                                int[] cols = Excel.doProcessRange(columns);
                                // cols[0] - 1 turns the 1-based first column into a 0-based index
                                // while cols[1] is passed unchanged; example: if doProcessRange
                                // yields {2, 4}, the header is read with start 1 and end 4.
                                int startcol = cols[0] - 1;
                                int endcol = cols[1];
                                Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);
                                header = excel.getValuesAt(hssfsheet, headerrow - 1, startcol, endcol);
                            }
                        }
                        else
                            header = excel.getValuesAt(sheet, headerrow - 1);
                    }
                    if (values != null) {
                        htmlString = populateTable(values, header,null);
                    }

                    pageContext.setAttribute(name, htmlString);
                }
            } finally {
                if (inp != null) {
                    inp.close();
                }
            }
        }
        catch(IOException e){
            throw new SpreadSheetTag.ExcelTagException(e);
        }
    }

    /**
     * Follows the same read path as readExcelToHTML, but the values go through populateCSV with no
     * header row prepended. An empty string is stored when readExcel returns null.
     */
    public void readExcelToCSV(PageContext pageContext, String src,
                               int headerrow, String columnnames, String columns, int sheet, int maxcolcount,
                               boolean excludeHeaderRow, String rows, String sheetname,String name, String password) {
        String csvString = "";
        InputStream inp = null;
        try {
            try {

                verifyFile(pageContext, src);
                inp = VFSFileFactory.getInputStream(src);
                Excel excel = new Excel(inp,password);
                ArrayList<String[]> values = readExcel(excel, src, headerrow, columnnames, columns, sheet, excludeHeaderRow, rows, sheetname);
                if (values != null) {
                    csvString = populateCSV(values,null);
                }
                pageContext.setAttribute(name, csvString);
            } finally {
                if (inp != null) {
                    inp.close();
                }
            }
        }
        catch(IOException e){
            throw new SpreadSheetTag.ExcelTagException(e);
        }
    }

    /**
     * Rejects a blank name, resolves it to a full path against the page, and throws
     * FileNotFoundException unless the VFS file object exists. Callers here use it for that check
     * and ignore the path it returns.
     */
    private String verifyFile(PageContext pageContext, String filename) throws FileNotFoundException {
        if (filename.trim().length() == 0) {
            throw new FileNotFoundException(filename);
        }
        // resolve the filename to a full path

        filename = Utils.getFileFullPath(filename, pageContext, true);

        // check file existence

        File file = VFSFileFactory.getFileObject(filename);
        if (file.exists() == false) {
            throw new FileNotFoundException(filename);
        }

        return filename;
    }

    /**
     * Builds a QueryTable from the selected cells and stores it under query. When readExcel
     * returns null, nothing is stored.
     */
    public void readExcelToQuery(PageContext pageContext, String src, int headerrow, String columnnames, String columns, int sheet, int maxcolcount, boolean excludeHeaderRow, String rows,String sheetname, String query,String password) {

        try {
            InputStream inp = null;
            try {

                verifyFile(pageContext, src);
                inp = VFSFileFactory.getInputStream(src);
                Excel excel = new Excel(inp,password);
                ArrayList<String[]> values = readExcel(excel, src, headerrow, columnnames, columns, sheet, excludeHeaderRow, rows, sheetname);

                if (sheetname != null) {
                    // Keeps sheet consistent with the sheet readExcel used, so the column count
                    // and header come from that same sheet.
                    sheet = excel.getSheetIndex(sheetname);

                }

                // Width of the query: the column spec's count when columns is given, otherwise the
                // sheet's column count; example: columns '1-3,5' gives 4.
                maxcolcount = columns != null ? getColumnCountFromColumns(columns) : Excel.getColumnCount(excel.getWorkbook().getSheetAt(sheet));

                // make query
                if (values != null) {
                    // The header row is used only when columnnames is absent. Given columnnames
                    // win even if headerrow is set; with neither, every column gets a generated
                    // col_N name in the else branch.
                    if (headerrow != -1 && columnnames == null) {

                        // prepare header
                        String[] header = null;

                        if (columns != null) {
                            if(columns.contains(",")) {
                                Integer[] cols = Excel.doProcessList(columns);

                                Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);

                                header = excel.getValuesAt(hssfsheet, headerrow - 1,cols);
                            }
                            else{
                                int[] cols = Excel.doProcessRange(columns);
                                int startcol = cols[0] - 1;
                                int endcol = cols[1];

                                Sheet hssfsheet = excel.getWorkbook().getSheetAt(sheet);

                                header = excel.getValuesAt(hssfsheet, headerrow - 1,startcol,endcol);
                            }
                        } else
                            header = excel.getValuesAt(sheet, headerrow - 1);

                        // The error reports headerrow as the caller gave it, 1-based.
                        if (header == null) {
                            throw new SpreadSheetTag.ExcelInvalidHeaderRowException(headerrow);
                        }

                        populateQuery(pageContext, values, header, maxcolcount, query);

                    } else {

                        // prepare header
                        populateQuery(pageContext, values, maxcolcount, columnnames, query);

                    }


                }
            } finally {
                if (inp != null) {
                    inp.close();
                }
            }
        }
        catch(IOException e){
            throw new SpreadSheetTag.ExcelTagException(e);
        }
    }

    /**
     * Counts columns in a comma list of single columns and low-high ranges; example: '1-3,5,7-8'
     * gives 3 + 1 + 2 = 6. A single token counts as one without being parsed, overlapping ranges
     * each count in full, and a non-numeric range bound throws NumberFormatException.
     */
    public int getColumnCountFromColumns(String range){
        StringTokenizer st = new StringTokenizer(range, ",");
        int count=0;
        while (st.hasMoreElements()) {
            String element = st.nextToken();
            if(element.contains("-")){
            String[] parts = element.split("-");
            count += Integer.parseInt(parts[1].trim()) - Integer.parseInt(parts[0].trim()) + 1;
            }
            else{
                count++;
            }
        }
        return count;
    }

    /**
     * Turns the columnnames string into names, or uses none so every column name is generated, and
     * delegates to the array overload.
     */
    private void populateQuery(PageContext pageContext,
                               ArrayList<String[]> values, int maxcolcount,
                               String columnnames, String query) {
        if (columnnames != null) {

            String[] colnames = tokenizeColumnNamesStringToArray(columnnames);
            populateQuery(pageContext, values, colnames, maxcolcount, query);

        } else {

            populateQuery(pageContext, values, new String[0], maxcolcount, query);

        }
    }

    /**
     * Splits on tab, newline and comma and trims each name. StringTokenizer skips empty tokens, so
     * 'a,,b' gives two names and a trailing comma adds none; spaces alone are not separators.
     */
    private String[] tokenizeColumnNamesStringToArray(String columnnames) {

        StringTokenizer stringTokenizer = new StringTokenizer(columnnames, "\t\n,");
        int count = stringTokenizer.countTokens();
        String[] colnames = new String[count];
        int index = 0;
        if (stringTokenizer != null) {
            while (stringTokenizer.hasMoreTokens()) {
                colnames[index] = stringTokenizer.nextToken().trim();
                index++;
            }

        }
        return colnames;

    }

    /**
     * Builds the query with populateQueryHelper and stores it under the given name;
     * PageContext.setAttribute with no scope uses page scope.
     */
    private void populateQuery(PageContext pageContext,
                               ArrayList<String[]> values, String[] colnames, int maxcolcount,
                               String query) {

        QueryTable resultQuery = populateQueryHelper(values,colnames,maxcolcount);

        pageContext.setAttribute(query, resultQuery);
    }

    /**
     * Builds a QueryTable whose columns are all typed VARCHAR and fills it row by row. The columns
     * are set up only when the first row arrives, so an empty values list returns a bare
     * QueryTable with no columns.
     */
    private QueryTable populateQueryHelper(ArrayList<String[]> values,
                               String[] colnames, int maxcolcount) {
        QueryTable resultQuery = new QueryTable();
        String colname = "col";


        ListIterator iter = values.listIterator();
        int start = 0;
        while (iter.hasNext()) {
            String[] row = (String[]) iter.next();

            // start is both the first-row flag and the count of rows already added, which is why
            // the field row index below is start + 1.
            if (start == 0) {

                String[] QueryColumns;
                int[] columnTypes;
                String[] columnTypeNames;

                // set up query
                if (maxcolcount > 0) {
                    QueryColumns = new String[maxcolcount];
                    columnTypes = new int[maxcolcount];
                    columnTypeNames = new String[maxcolcount];

                } else {
                    QueryColumns = new String[1];
                    columnTypes = new int[1];
                    columnTypeNames = new String[1];
                    columnTypes[0] = Types.VARCHAR;
                    columnTypeNames[0] = "VARCHAR";

                    if (0 < colnames.length) {
                        QueryColumns[0] = colnames[0];
                    } else {
                        QueryColumns[0] = "col_" + 1;
                    }
                }

                Set<String> colNameSet = new HashSet<String>();

                // Blank or missing names become col_ plus the 1-based index. A name already used,
                // compared in lower case, gets _ plus the 0-based index. Example: {'Id', 'id', ''}
                // becomes Id, id_1, col_3.
                for (int i = 0; i < maxcolcount; i++) {
                    columnTypes[i] = Types.VARCHAR;
                    if (i < colnames.length) {
                        if (colnames[i] == null || colnames[i].equalsIgnoreCase("")){
                            QueryColumns[i] = colname + "_" + (i+1);
                        }
                        else{
                            if(colNameSet.contains(colnames[i].toLowerCase())){
                                QueryColumns[i] = colnames[i]+"_"+i;
                            }
                            else{
                                QueryColumns[i] = colnames[i];
                            }
                        }
                    } else {
                        QueryColumns[i] = colname + "_" + (i+1);
                    }
                    // The final chosen name is recorded, so a generated or suffixed name also
                    // counts when later names are checked.
                    colNameSet.add(QueryColumns[i].toLowerCase());
                }

                resultQuery = new QueryTable(0, QueryColumns, columnTypeNames, columnTypes);
            }

            // One row is added per input array, and the number of cells copied follows the array's
            // own length; a shorter array leaves the later columns of that row untouched.
            resultQuery.addRows(1);
            for (int index = 0; index < row.length; index++) {

                // insert field
                resultQuery.setField(start + 1, index + 1, row[index]);
            }

            start++;
        }

        return resultQuery;
    }

    /**
     * Function read. source is a path, opened through VFS when it is a VFS path and as a local
     * file otherwise, or a byte array. The sheet argument is a 1-based number, a sheet name, or
     * 'all' to keep every sheet; otherwise the other sheets are removed from the returned
     * workbook.
     */
    public Object read(Object source, Object sheetName_SheetNumber, String password) {
        int sheetnumber = 0;
        int sheetindex = 0;
        try {
            InputStream inp = null;
            if (source instanceof String) {
                if (VFSFileFactory.checkIfVFile((String)source)) {
                    try {
                        inp = VFSFileFactory.getInputStream((String) source);
                    } catch (FileNotFoundException e) {
                        throw new SpreadSheetTag.ExcelReadException(e);
                    }
                } else {
                    try {
                        inp = new FileInputStream((String) source);
                    } catch (FileNotFoundException e) {
                        throw new SpreadSheetTag.ExcelReadException(e);
                    }
                }
            } else if (source instanceof byte[]) {
                inp = new ByteArrayInputStream((byte[]) source);
            }

            // A source that is neither a string nor bytes leaves inp null and is handed on to
            // Excel as is.
            Excel excel = new Excel(inp,password);

            // The workbook is read whole, so the stream is closed before any sheet check can fail.
            if (inp != null) {
                try {
                    inp.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Text form of the argument, used for name lookups and for the 'all' test.
            String sSheet = Cast._String(sheetName_SheetNumber);

            // The sheet argument is either a sheet number or a sheet name.
            if (CFPage.IsNumeric(sheetName_SheetNumber)) {
                // Numbers are 1-based for callers; example: 2 becomes index 1. sheetindex then
                // looks up a sheet whose name is the number's text, such as a sheet literally
                // named '2'.
                sheetnumber = Cast._int(sheetName_SheetNumber,false);
                sheetnumber--;
                sheetindex = excel.getSheetIndex(sSheet);
            } else {
                sheetnumber = excel.getSheetIndex(sSheet);
                sheetindex = sheetnumber;
            }

            // 'all' is exempt here and maps to index 0 below. A number 0 also lands here, since it
            // becomes -1, and is reported as an invalid sheet name.
            if(sheetnumber == -1 && !sSheet.equals("all")){
                throw new SpreadSheetTag.ExcelInvalidSheetNameException(sSheet);
            }

            if("all".equals(sSheet)){
                sheetnumber = 0;
            }

            ExcelInfo info = excel.getExcelInfo(sheetnumber);

            Workbook book = info.getWorkbook();
            if(!"all".equals(sSheet)){
                // Keeps sheetnumber and sheetindex and removes the rest, walking down so indices
                // stay valid. For a numeric argument these can be two different sheets, so two
                // sheets can remain.
                for(int x = book.getNumberOfSheets() - 1; x >= 0; x--){
                    if(sheetnumber != x && sheetindex != x){
                        book.removeSheetAt(x);
                    }
                }
                info.setSheetNoProvided(true);
            }

            if (info.getExcelSheetNumber() == -1) throw new SpreadSheetTag.ExcelInvalidSheetException(sheetnumber + 1);

            return info;
        } catch (IndexOutOfBoundsException ex) {
            throw new SpreadSheetTag.ExcelInvalidSheetException(sheetnumber + 1);
        }
        catch (IllegalArgumentException ex){
            throw new SpreadSheetTag.ExcelInvalidSheetException(sheetnumber + 1);
        }

    }

    public boolean isExcelObject(Object o) {
        return o instanceof ExcelInfo;
    }




    /**
     * Function write: an existing file is refused unless overwrite is set, and update is always
     * passed as false.
     */
    public void write(String filePath, Object spreadsheet, String password, boolean overwrite, Object autosize) {
        File destFile = VFSFileFactory.getFileObject(filePath);
        if (!overwrite && destFile.exists()) {
            throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
        }
        Excel.writeExcel(filePath,(ExcelInfo)spreadsheet,password,false,autosize);
    }

    public byte[] readBinary(Object spreadsheet) {
        return Excel.readBinary((ExcelInfo)spreadsheet);
    }

    public void addRow(Object spreadsheet, String data, int row, int column, boolean insert, String datatype) {
        Excel.addRow((ExcelInfo)spreadsheet,data,row,column,insert,datatype);
    }

    /**
     * Adds rows from a QueryTable, from an array of arrays with one sheet row per inner array, or
     * from a flat array handed to Excel.addRows. datatypes, when given, must be an Array; anything
     * else raises ExcelInvalidDatatypeTypeException before any row is written.
     */
    public void addRows(Object obj, Object data, int startRow, int startColumn, boolean insert, Object datatypes, boolean insertColumnHeader) {

        ExcelInfo spreadsheet = (ExcelInfo)obj;
        String[] ds = null;
        Array d = null;
        if(null != datatypes){
            if(!(datatypes instanceof Array)){
                throw new SpreadSheetTag.ExcelInvalidDatatypeTypeException();
            }
            d = (Array)datatypes;
        }
        if(data instanceof QueryTable){
            if(d != null){
                // The datatypes are copied into a String array sized by the query's row count.
                ds = (String[]) d.toArray(new String[((QueryTable) data).getRowCount()]);
            }
            Excel.addRows(spreadsheet,(QueryTable)data,startRow,startColumn,insert,ds,insertColumnHeader);
        }
        else if(data instanceof Array a){
            // The first element decides the shape: a nested Array means rows of cells, anything
            // else means a flat array.
            Object first = a.get(0);
            if(first instanceof Array){
                int start = startRow;
                Iterator iter = a.iterator();
                int actualindex = 0;
                // isSheetContainingRows is consulted once. When it returns 0 or more, the first
                // inner array goes to that value plus 2, and the value is then reset to -1 so
                // later rows follow on. Example: 5 puts rows at 7, 8, 9.
                int sheetContainingRows = Excel.isSheetContainingRows(spreadsheet);
                String[] s;
                while(iter.hasNext()){
                    Object o = iter.next();
                    if (o instanceof Array oArr) {
                        Iterator iterator = oArr.iterator();
                        // Nesting deeper than two levels is refused before the row is written.
                        while(iterator.hasNext()){
                            Object innerarr = iterator.next();
                            if(innerarr instanceof Array){
                                throw new SpreadSheetTag.InvalidDataException();
                            }
                        }

                        s = handleCFPrimitivesToString(oArr);
                        Integer[] lastdatatype = new Integer[oArr.size()];
                        // Datatype strings are taken one per inner array through actualindex,
                        // which advances only when one is used. Rows past the end of datatypes, or
                        // whose string parses to null, keep an Integer array of nulls.
                        if(d != null && d.size() > actualindex){
                            String datatype = (String) d.get(actualindex++);
                            Integer[] datatypes_identifier = Excel.getParsedDatatypes(datatype,oArr.size());
                            if(datatypes_identifier != null){
                                lastdatatype = datatypes_identifier;
                            }
                        }
                        // A startRow of -1 starts at row 1, unless the sheet-rows value just below
                        // replaces it.
                        if(start == -1){
                            start = 1;
                        }

                        if(sheetContainingRows >= 0){
                            start = sheetContainingRows + 2;
                        }
                        Excel.addRow(spreadsheet,s,start,startColumn,insert,lastdatatype);
                        start++;
                        sheetContainingRows = -1;
                    }
                }
            }
            else{
                if(d != null){
                    // The flat form copies datatypes and data into String arrays of the data's
                    // size.
                    ds = (String[]) d.toArray(new String[a.size()]);
                }
                String[] s = (String[]) a.toArray(new String[a.size()]);
                Excel.addRows(spreadsheet, s, startRow, startColumn, insert, ds);
            }
        }
        else{
             throw new SpreadSheetTag.InvalidInputException();
        }
    }

    public Struct getInfo(Object spreadsheet) {
        return Excel.info((ExcelInfo)spreadsheet);
    }

    public void addInfo(Object spreadsheet, Struct properties) {
        Excel.addInfo((ExcelInfo)spreadsheet,properties);
    }

   /**
    * Applies the row and column breaks, row breaks first, to the sheet named by the ExcelInfo's
    * current sheet name.
    */
   public void applyAutofilter(Object o,String rowbreaks,String columnbreaks){
       ExcelInfo spreadsheet =  (ExcelInfo)o;
       Sheet sheet = spreadsheet.getWorkbook().getSheet(spreadsheet.getExcelSheetName());
       Excel.applyRowbreaks(rowbreaks,sheet);
       Excel.applyColumnbreaks(columnbreaks,sheet);
   }

    public void applyAutofilter(Object spreadsheet, String autofilter) {
        Excel.applyAutofilter(autofilter,((ExcelInfo) spreadsheet).getWorkbook().getSheet(((ExcelInfo) spreadsheet).getExcelSheetName()));
    }

    /**
     * True when the local path opens and Excel can parse the stream; any exception, a missing file
     * included, gives false. The stream is closed in all cases, and close errors are ignored.
     */
    public boolean isSpreadsheetFile(String value) {
        boolean bSpreadSheet = false;


            InputStream inp = null;
            try {
                inp = new FileInputStream(value);
                new Excel(inp);
                bSpreadSheet = true;
            } catch (Exception ex) {
                bSpreadSheet = false;
            } finally {
                if (inp != null) {
                    try {
                        inp.close();
                    } catch (Exception ex) { /* ignored */ }
                }
            }
            return bSpreadSheet;

    }

    public void createSheet(Object spreadsheet, String sheetName) {
        // An empty name picks Excel's overload without a sheet name; any other name is passed
        // through.
        if(sheetName.isEmpty()){
            Excel.createSheet((ExcelInfo) spreadsheet);
        }
        else{
            Excel.createSheet((ExcelInfo) spreadsheet,sheetName);
        }
    }

    public void setActiveSheet(Object spreadsheet, int sheetNumber) {
        Excel.setActiveSheet((ExcelInfo) spreadsheet,sheetNumber);
    }

    public void setActiveSheet(Object spreadsheet, String sheetName) {
        Excel.setActiveSheet((ExcelInfo) spreadsheet,sheetName);
    }

    public void removeSheet(Object spreadsheet, String sheetName) {
        Excel.removeSheet((ExcelInfo) spreadsheet,sheetName);
    }

    public void removeSheet(Object spreadsheet, int sheetNumber) {
        Excel.removeSheet((ExcelInfo) spreadsheet,sheetNumber);
    }

    public Object createNewSpreadsheet(Boolean xmlformat) {
        // Unboxing means a null xmlformat throws NullPointerException. true builds an XSSF
        // workbook, false an HSSF one.
        boolean isXSSF = xmlformat;
        Excel excel = null;
        if (isXSSF == true) {
            excel = new Excel("XSSF");
        } else {
            excel = new Excel("HSSF");
        }
        return excel.getExcelInfo();
    }

    public void addColumn(Object spreadsheet, String data, int startRow, int startColumn, boolean insert, String datatype) {
        Excel.addColumn((ExcelInfo) spreadsheet,data,startRow,startColumn,insert,datatype);
    }

    public void shiftRows(Object spreadsheet, int start, int end, int rows) {
        Excel.shiftRows((ExcelInfo) spreadsheet,start,end,rows);
    }

    public void shiftColumns(Object spreadsheet, int start, int columns) {
        Excel.shiftColumns((ExcelInfo) spreadsheet,start,columns);
    }

    public ArrayList<Struct> getCellComment(Object spreadsheet) {
        return Excel.getCellComment((ExcelInfo) spreadsheet);
    }

    public String getCellType(Object spreadsheet, int row, int column) {
        return Excel.getCellType((ExcelInfo) spreadsheet,row,column);
    }

    public Struct getCellFormat(Object spreadsheet, int row, int column) {
        return Excel.getCellFormat((ExcelInfo) spreadsheet,row,column);
    }

    public void setCellRangeValue(Object spreadsheet, String value, int startRow, int startColumn, int endRow, int endColumn, String datatype) {
        // A start past its end is refused before Excel is called; equal bounds pass as a single
        // row or column.
        checkForValidRange(startRow, startColumn, endRow, endColumn);
        Excel.setCellRangeValue((ExcelInfo) spreadsheet,value,startRow,startColumn,endRow,endColumn,datatype);
    }

    public void setActiveCell(Object spreadsheet, int row, int column) {
        Excel.setActiveCell((ExcelInfo) spreadsheet,row,column);
    }

    public Struct getActiveCell(Object spreadsheet) {
        return Excel.getActiveCell((ExcelInfo) spreadsheet);
    }

    public void clearCell(Object spreadsheet, int row, int column) {
        Excel.clearCell((ExcelInfo) spreadsheet,row,column);
    }

    public void clearCellRange(Object spreadsheet, int startRow, int startColumn, int endRow, int endColumn) {
        checkForValidRange(startRow, startColumn, endRow, endColumn);
        Excel.clearCellRange((ExcelInfo) spreadsheet,startRow,startColumn,endRow,endColumn);
    }

    public void setCellHyperlink(Object spreadsheet, Map obj) {
        Hyperlink hyperlink = new Hyperlink();
        // Upper-cases the type value in the caller's map before ValidatorFiller copies the entries
        // into the Hyperlink, so the caller sees the changed value.
        convertToUpperCase(obj, "type");
        ValidatorFiller.INSTANCE.fillObject(hyperlink, obj, HyperlinkMetadata.getInstance().getConsumerMap());

        Excel.setCellHyperlink((ExcelInfo)spreadsheet, hyperlink);
    }

    public Struct getCellHyperlink(Object spreadsheet, int row, int column) {
        return Excel.getCellHyperlink((ExcelInfo)spreadsheet,row,column);
    }

    public List getHyperlinks(Object spreadsheet) {
        return Excel.getHyperlinks((ExcelInfo)spreadsheet);
    }

    public void setRepeatingRows(Object spreadsheet, String rows) {
        Excel.setRepeatingRows((ExcelInfo)spreadsheet,rows);
    }

    public void setRepeatingColumns(Object spreadsheet, String columns) {
        Excel.setRepeatingColumns((ExcelInfo)spreadsheet,columns);
    }

    public void addPrintGridlines(Object spreadsheet, String sheetName) {
        Excel.addPrintGridlines((ExcelInfo)spreadsheet,sheetName);
    }

    public void removePrintGridlines(Object spreadsheet, String sheetName) {
        Excel.removePrintGridlines((ExcelInfo)spreadsheet,sheetName);
    }

    public boolean isRowHidden(Object spreadsheet, int row) {
        return Excel.isRowHidden((ExcelInfo)spreadsheet,row);
    }

    public boolean isColumnHidden(Object spreadsheet, int column) {
        return Excel.isColumnHidden((ExcelInfo)spreadsheet,column);
    }

    public void setRowHidden(Object spreadsheet, int row, boolean hide) {
        Excel.setRowHidden((ExcelInfo)spreadsheet,row,hide);
    }

    public void setColumnHidden(Object spreadsheet, int column, boolean hide) {
        Excel.setColumnHidden((ExcelInfo)spreadsheet,column,hide);
    }

    public int getColumnWidth(Object spreadsheet, int column, boolean returnWidthInPixels) {
        return Excel.getColumnWidth((ExcelInfo)spreadsheet,column,returnWidthInPixels);
    }

    public int getLastRowNumber(Object spreadsheet) {
        return Excel.getLastRowNumber((ExcelInfo)spreadsheet);
    }

    public void setFitToPage(Object spreadsheet, boolean fitToPage, int pagesWidth, int pagesHeight) {
        Excel.setFitToPage((ExcelInfo)spreadsheet,fitToPage,pagesWidth,pagesHeight);
    }

    public boolean isXMLFormat(Object spreadsheet) {
        return Excel.isXMLFormat((ExcelInfo)spreadsheet);
    }

    public boolean isStreamingXMLFormat(Object spreadsheet) {
        return Excel.isStreamingXMLFormat((ExcelInfo)spreadsheet);
    }

    public boolean isBinaryFormat(Object spreadsheet) {
        return Excel.isBinaryFormat((ExcelInfo)spreadsheet);
    }

    public void addDataValidationRule(Object spreadsheet, Map map) {
        // Checks option keys against the rule kind, then fills a SheetDataValidationRule with
        // ValidatorFiller and hands it to Excel.
        SheetDataValidationRule validationRule = new SheetDataValidationRule();


        // Both values are upper-cased in the caller's map first, so 'list' and 'between' match the
        // checks below.
        convertToUpperCase(map, "operator");
        convertToUpperCase(map, "validationType");

        String validationType = Cast._String(map.get("validationType"));
        // A LIST rule may not carry value, minValue, maxValue or operator. Any other type must
        // carry operator, and the key check then follows the operator's operand count.
        if ("LIST".equals(validationType))
        {
            checkInvalidKeysForOperationException(map, invalidKeysForListOperation, "addDataValidationRule");
        } else {
            // The missing-operator error names the validationType that required it.
            if (!map.containsKey("operator")) {
                throw new SpreadSheetTag.KeyAbsentForSpecificKeyValuePairException("operator", "validationType", validationType, "addDataValidationRule");
            }
            String operator = Cast._String(map.get("operator"));
            if (oneOperandOperators.contains(operator)) {
                checkInvalidKeysForOperationException(map, invalidKeysForOneOperandOperation, "addDataValidationRule");
            } else if (twoOperandOperators.contains(operator)) {
                checkInvalidKeysForOperationException(map, invalidKeysForTwoOperandOperation, "addDataValidationRule");
            }
        }

        ValidatorFiller.INSTANCE.fillObject(validationRule, map, SheetDataValidationRuleMetadata.getInstance().getConsumerMap());

        Excel.addDataValidationRule((ExcelInfo)spreadsheet, validationRule);
    }

    public void setForceFormulaRecalculation(Object spreadsheet, boolean forceRecalculation) {
        Excel.setForceFormulaRecalculation((ExcelInfo)spreadsheet,forceRecalculation);
    }

    public boolean getForceFormulaRecalculation(Object spreadsheet) {
        return Excel.getForceFormulaRecalculation((ExcelInfo)spreadsheet);
    }

    public void setPrintOrientation(Object spreadsheet, String orientation, String sheetName) {
        Excel.setPrintOrientation((ExcelInfo)spreadsheet,orientation,sheetName);
    }

    public String getPrintOrientation(Object spreadsheet, String sheetName) {
        return Excel.getPrintOrientation((ExcelInfo)spreadsheet,sheetName);
    }

    public void renameSheet(Object spreadsheet, String oldName, String newName) {
        Excel.renameSheet((ExcelInfo)spreadsheet,oldName,newName);
    }

    public void setRowBreak(Object spreadsheet, int row) {
        Excel.setRowBreak((ExcelInfo)spreadsheet,row);
    }

    public void removeRowBreak(Object spreadsheet, int row) {
        Excel.removeRowBreak((ExcelInfo)spreadsheet,row);
    }

    public void setColumnBreak(Object spreadsheet, int column) {
        Excel.setColumnBreak((ExcelInfo)spreadsheet,column);
    }

    public void removeColumnBreak(Object spreadsheet, int column) {
        Excel.removeColumnBreak((ExcelInfo)spreadsheet,column);
    }

    public void groupRows(Object spreadsheet, int startRow, int endRow) {
        Excel.groupRows((ExcelInfo)spreadsheet,startRow,endRow);
    }

    public void ungroupRows(Object spreadsheet, int startRow, int endRow) {
        Excel.ungroupRows((ExcelInfo)spreadsheet,startRow,endRow);
    }

    public void groupColumn(Object spreadsheet, int startColumn, int endColumn) {
        Excel.groupColumns((ExcelInfo)spreadsheet,startColumn,endColumn);
    }

    public void ungroupColumn(Object spreadsheet, int startColumn, int endColumn) {
        Excel.ungroupColumns((ExcelInfo)spreadsheet,startColumn,endColumn);
    }

    public void deleteColumn(Object spreadsheet, int column) {
        // deleteColumn, deleteColumns, mergeCells, deleteRow, deleteRows and setCellComment are
        // called on a fresh no-argument Excel rather than statically.
        new Excel().deleteColumn((ExcelInfo)spreadsheet,column);
    }

    public void deleteColumns(Object spreadsheet, String columns) {
        new Excel().deleteColumns((ExcelInfo)spreadsheet,columns);
    }

    public void mergeCells(Object spreadsheet, int startRow, int endRow, int startColumn, int endColumn) {
        new Excel().mergeCells((ExcelInfo)spreadsheet,startRow,endRow,startColumn,endColumn);
    }

    public void setFooter(Object spreadsheet, String leftFooter, String centerFooter, String rightFooter) {
        Excel.setFooter((ExcelInfo)spreadsheet,leftFooter,centerFooter,rightFooter);
    }

    public void setHeader(Object spreadsheet, String leftHeader, String centerHeader, String rightHeader) {
        Excel.setHeader((ExcelInfo)spreadsheet,leftHeader,centerHeader,rightHeader);
    }

    public int getColumnCount(Object spreadsheet) {
        return ((ExcelInfo)spreadsheet).getColumnCount();
    }

    public void addImage(Object spreadsheet, String imagePath, String anchor) {
        Excel.addImage((ExcelInfo)spreadsheet,imagePath,anchor);
    }

    public void setRowHeight(Object spreadsheet, int row, int height){
        Excel.setRowHeight((ExcelInfo)spreadsheet, row, height);
    }

    public void setColumnWidth(Object o, int column, int width) {
        ExcelInfo spreadsheet = (ExcelInfo) o;
        // The column is registered with addIgnoreColumnsForAutoResize before the width is set, so
        // the registration stands even if setting the width then fails.
        spreadsheet.addIgnoreColumnsForAutoResize(column);
        Excel.setColumnWidth(spreadsheet,column,width);
    }

    public void addImage(Object spreadsheet, byte[] imageData, String imageType, String anchor) {
        Excel.addImage((ExcelInfo)spreadsheet,imageData,imageType,anchor);
    }

    public void setHeaderImage(Object spreadsheet, byte[] imageData, String alignment, String imageType) {
        // The boolean picks header (true) or footer (false), and the string tag names the image
        // slot. The byte[] overloads also pass the image type; the String overloads do not.
        Excel.setImage((ExcelInfo)spreadsheet,imageData,true,alignment,"header_image",imageType);
    }

    public void setFooterImage(Object spreadsheet, byte[] imageData, String alignment, String imageType) {
        Excel.setImage((ExcelInfo)spreadsheet,imageData,false,alignment,"footer_image",imageType);
    }

    public void setHeaderImage(Object spreadsheet, String imageData, String alignment) {
        Excel.setImage((ExcelInfo)spreadsheet,imageData,true,alignment,"header_image");
    }

    public void setFooterImage(Object spreadsheet, String imageData, String alignment) {
        Excel.setImage((ExcelInfo)spreadsheet,imageData,false,alignment,"footer_image");
    }

    public int getColumnCount(Object o, Object sheetName_SheetNumber) {
        ExcelInfo spreadsheet = (ExcelInfo) o;
        int columnCount;
        // With no sheet argument, ExcelInfo's own column count is used; otherwise the name or
        // number is handed to ExcelInfo to resolve.
        if(sheetName_SheetNumber == null){
            columnCount =  spreadsheet.getColumnCount();
        }
        else{
            columnCount =  spreadsheet.getColumnCount(sheetName_SheetNumber);
        }
        return columnCount;
    }


    public String getCellValue(Object spreadsheet, int row, int column) {
        return Excel.getCellValue((ExcelInfo)spreadsheet,row,column);
    }

    public void deleteRow(Object spreadsheet, int row) {
        new Excel().deleteRow((ExcelInfo)spreadsheet,row);
    }

    public void deleteRows(Object spreadsheet, String rows) {
        new Excel().deleteRows((ExcelInfo)spreadsheet,rows);
    }

    public void setCellValue(Object spreadsheet, String value, int row, int column, String datatype) {
        Excel.setCellValue((ExcelInfo)spreadsheet,value,row,column,datatype);
    }

    public Struct getCellComment(Object spreadsheet, int row, int column) {
        return Excel.getCellComment((ExcelInfo)spreadsheet,row,column);
    }

    public void setCellFormula(Object spreadsheet, String formula, int row, int column) {
        Excel.setCellFormula((ExcelInfo)spreadsheet,formula,row,column);
    }

    public void setCellComment(Object spreadsheet, Struct comment, int row, int column) {
        new Excel().setCellComment((ExcelInfo)spreadsheet, comment, row, column);
    }

    public ArrayList<Struct> getCellFormula(Object spreadsheet) {
        return Excel.getCellFormula((ExcelInfo)spreadsheet);
    }

    public String getCellFormula(Object spreadsheet, int row, int column) {
        return Excel.getCellFormula((ExcelInfo)spreadsheet, row, column);
    }

    public void formatCellRange(Object spreadsheet, Struct format, int startRow, int startColumn, int endRow, int endColumn) {
        checkForValidRange(startRow, startColumn, endRow, endColumn);
        Excel.formatCellRange((ExcelInfo)spreadsheet,format,startRow,startColumn,endRow,endColumn);
    }

    public void addColumn(Object spreadsheet, String data, String datatype) {
        Excel.addColumn((ExcelInfo)spreadsheet,data,datatype);
    }

    public void formatColumn(Object spreadsheet, Struct format, int column) {
        Excel.formatColumn((ExcelInfo)spreadsheet,format,column);
    }

    public void formatColumns(Object spreadsheet, Struct format, String columns) {
        Excel.formatColumns((ExcelInfo)spreadsheet,format,columns);
    }

    public void formatCell(Object spreadsheet, Struct format, int row, int column) {
        Excel.formatCell((ExcelInfo)spreadsheet,format,row,column);
    }

    public void shiftColumns(Object spreadsheet, int start, int end, int columns) {
        Excel.shiftColumns((ExcelInfo)spreadsheet,start,end,columns);
    }

    public void shiftRows(Object spreadsheet, int start, int rows) {
        Excel.shiftRows((ExcelInfo)spreadsheet,start,rows);
    }

    public void formatRow(Object spreadsheet, Struct format, int row) {
        Excel.formatRow((ExcelInfo)spreadsheet,format,row);
    }

    public void formatRows(Object spreadsheet, Struct format, String rows) {
        Excel.formatRows((ExcelInfo)spreadsheet,format,rows);
    }

    public void addFreezePane(Object spreadsheet, int freezeColumn, int freezeRow, int column, int row) {
        Excel.addFreezePane((ExcelInfo)spreadsheet,freezeColumn,freezeRow,column,row);
    }

    public void addSplitPane(Object spreadsheet, int col, int row, int splitColumn, int splitRow, String position) {
        Excel.addSplitPane((ExcelInfo)spreadsheet,col,row,splitColumn,splitRow,position);
    }

    public Object createNewStreamingSpreadsheet(String sheetname, int randomAccessWindowSize, boolean autosizeColumn) {
        // Creates an SXSSF streaming workbook. A window of Integer.MAX_VALUE uses the constructor
        // without a window, 0 and values below -1 are refused, and -1 and positive values are
        // passed on. With a null sheetname, the window size is neither checked nor used.
        Excel excel = null;
        if (null != sheetname) {
            if (randomAccessWindowSize == Integer.MAX_VALUE) {
                excel = new Excel(sheetname, "SXSSF");
            } else if (randomAccessWindowSize < -1 || randomAccessWindowSize == 0) {
                throw new SpreadSheetTag.ExcelIllegalValueException(Integer.toString(randomAccessWindowSize), "randomAccessWindowSize");
            } else {
                excel = new Excel(sheetname, "SXSSF", randomAccessWindowSize);
            }
        } else {
            excel = new Excel("SXSSF");
        }
        ExcelInfo excelInfo = excel.getExcelInfo();
        // Autosizing needs every column tracked on the SXSSF sheet, which is looked up as 'Sheet1'
        // when no sheetname was given.
        if (autosizeColumn) {
            ((SXSSFSheet)excelInfo.getWorkbook().getSheet((sheetname == null) ? "Sheet1" : sheetname)).trackAllColumnsForAutoSizing();
        }
        return excelInfo;
    }

    public Object processStreamingSheet(String filePath, UDFMethod rowProcessor, Map options) {
        // Reads the file through StreamingReader and feeds the rows of the configured sheet, or of
        // the first sheet, to rowProcessor, with a new SXSSF workbook under the same sheet name as
        // output. Synchronous mode returns that ExcelInfo; async mode returns the Future from
        // Excel.doAsyncProcessStreamingSheet.
        StreamingProcessConfig processConfig = new StreamingProcessConfig();
        // ValidatorFiller copies and validates the options into the config before any file is
        // opened.
        ValidatorFiller.INSTANCE.fillObject(processConfig, options, StreamingSpreadsheetProcessMetadata.getInstance().getConsumerMap());
        Future future;
        InputStream is = null;
        try {
            try {
                is = new FileInputStream(new File(filePath));
                // rowCacheSize and the output workbook's window both use the configured
                // randomAccessWindowSize.
                Workbook workbook = StreamingReader.builder().rowCacheSize(processConfig.getRandomAccessWindowSize()).open(is);
                String sheetName = (processConfig.getSheetName() == null) ? workbook.getSheetName(0) : processConfig.getSheetName();
                Sheet sheet = workbook.getSheet(sheetName);
                Excel processedSheet = new Excel(sheetName, "SXSSF", processConfig.getRandomAccessWindowSize());
                ExcelInfo processedSheetInfo = processedSheet.getExcelInfo(sheetName);
                if (processConfig.isAsync()) {
                    future = Excel.doAsyncProcessStreamingSheet(sheet, rowProcessor, processedSheetInfo);
                } else {
                    Excel.doProcessStreamingSheet(sheet, rowProcessor, processedSheetInfo);
                    return processedSheetInfo;
                }
            } catch (IOException e) {
                // IOExceptions from opening or processing, like those from closing the stream in
                // finally, become ExcelProcessingException.
                throw new SpreadSheetTag.ExcelProcessingException(e);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                throw  new SpreadSheetTag.ExcelProcessingException(e);
            }
        }
        return future;
    }

    public boolean cleanupSXSSFTempFiles(Object spreadsheet) {
        // Disposes the temporary files behind an SXSSF workbook and returns dispose's result; any
        // other workbook type raises InvalidExcelFormatForMethodException naming
        // streamingSpreadsheetCleanup.
        ExcelInfo excelInfo = (ExcelInfo) spreadsheet;
        Workbook workbook = excelInfo.getWorkbook();
        if (workbook instanceof SXSSFWorkbook) {
            return ((SXSSFWorkbook) workbook).dispose();
        } else {
            throw new SpreadSheetTag.InvalidExcelFormatForMethodException("streamingSpreadsheetCleanup");
        }
    }

    public Object readStreamingSheet(String filePath, Map options) {
        // Streams one sheet into rows through StreamingReader, then shapes them with
        // processValues. The query format refuses destinationFilePath, since toQuery returns a
        // QueryTable and never writes a file.
        StreamingReadConfig readConfig = new StreamingReadConfig();
        ValidatorFiller.INSTANCE.fillObject(readConfig, options, StreamingSpreadsheetReadMetadata.getInstance().getConsumerMap());

        if ("query".equals(readConfig.getFormat().toLowerCase())) {
            checkInvalidKeyFormatOperationException(options, "destinationFilePath", "query", "streamingSpreadsheetRead");
        }

        // try-with-resources closes the workbook and then the stream, the reverse of their opening
        // order, on success or failure.
        try (InputStream is = VFSFileFactory.getInputStream(filePath);
             Workbook workbook = StreamingReader.builder().rowCacheSize(readConfig.getRandomAccessWindowSize()).open(is)) {
            String sheetName = (readConfig.getSheetName() == null) ? workbook.getSheetName(0) : readConfig.getSheetName();
            Sheet sheet = workbook.getSheet(sheetName);
            ArrayList<String[]> rows = new ArrayList<>();
            // Fills rows from the sheet and returns a column count that toQuery uses as the width
            // when no columns spec is set.
            int maxNumberOfColumns = Excel.doReadStreamingSheet(rows, sheet, readConfig);
            return processValues(rows, readConfig, maxNumberOfColumns);
        } catch (IOException e) {
            throw new SpreadSheetTag.ExcelReadException(e);
        }
    }

    private Object processValues(ArrayList<String[]> values, StreamingReadConfig readConfig, int maxNumberOfColumns) {
        // html, csv and any unrecognised format all go through toFormattedString, which returns
        // null for a format other than html or csv; only query builds a QueryTable.
        switch (readConfig.getFormat().toLowerCase()) {
            case "html":
                return toFormattedString(values, readConfig);
            case "csv":
                return toFormattedString(values, readConfig);
            case "query":
                return toQuery(values, readConfig, maxNumberOfColumns);
            default:
                return toFormattedString(values, readConfig);
        }
    }

    private QueryTable toQuery(ArrayList<String[]> values, StreamingReadConfig readConfig, int maxNumberOfColumns) {
        // Width comes from the columns spec when present. Without columnNames, the header comes
        // from headerRow through processHeader. With columnNames those names win, and the header
        // row is dropped only when excludeHeaderRow is set; example: headerRow 1 with
        // excludeHeaderRow removes values index 0.
        String columns = readConfig.getColumns();
        int maxColCount = (columns != null) ? getColumnCountFromColumns(columns) : maxNumberOfColumns;
        String[] header = new String[0];
        String columnNames = readConfig.getColumnNames();
        int headerRow = readConfig.getHeaderRow();

        if (headerRow != -1 && columnNames == null) {
            header = processHeader(values, readConfig);
        } else if (columnNames != null) {
            header = tokenizeColumnNamesStringToArray(columnNames);
            if (headerRow != -1 && readConfig.isExcludeHeaderRow()) {
                values.remove(headerRow - 1);
            }
        }

        return populateQueryHelper(values, header, maxColCount);
    }

    private String toFormattedString(ArrayList<String[]> values, StreamingReadConfig readConfig) {
        // Called for csv too: besides returning the header, processHeader removes the header row
        // from values when excludeHeaderRow is set. Only html uses the header array.
        String[] header = processHeader(values, readConfig);

        switch (readConfig.getFormat().toLowerCase()) {
            case "html":
                return populateTable(values, header, readConfig.getDestinationFilePath());
            case "csv":
                return populateCSV(values, readConfig.getDestinationFilePath());
            default:
                return null;
        }
    }

    private String[] processHeader(ArrayList<String[]> values, StreamingReadConfig readConfig) {
        // headerRow is 1-based; example: 2 reads values index 1 and, with excludeHeaderRow,
        // removes it. A headerRow of -1 or empty values gives an empty header, and a row past the
        // end raises ExcelInvalidHeaderRowException.
        try {
            String[] header = new String[0];
            int headerRow = readConfig.getHeaderRow();
            if (headerRow != -1 && !values.isEmpty()) {
                header = values.get(headerRow - 1);
                if (readConfig.isExcludeHeaderRow()) {
                    values.remove(headerRow - 1);
                }
            }
            return header;
        } catch (IndexOutOfBoundsException e) {
            throw new SpreadSheetTag.ExcelInvalidHeaderRowException(readConfig.getHeaderRow());
        }
    }

    public Object createNewSpreadsheet(String sheetname, Object isXmlformat) {
        // IsBoolean is tested first, so any value ColdFusion accepts as a boolean takes that
        // branch. Other strings must be XSSF or HSSF in any case, and everything else raises
        // InvalidExcelFormatException.
        Excel excel = null;
        if (CFPage.IsBoolean(isXmlformat)) {
            boolean isXSSF = Cast._boolean(isXmlformat);
            if (isXSSF) {
                excel = new Excel(sheetname, "XSSF");
            } else {
                excel = new Excel(sheetname, "HSSF");
            }
        } else if (isXmlformat instanceof String) {
            if(((String) isXmlformat).equalsIgnoreCase("XSSF")){
                excel = new Excel(sheetname, "XSSF");
            }
            else if(((String) isXmlformat).equalsIgnoreCase("HSSF")){
                excel = new Excel(sheetname, "HSSF");
            }
            else{
                throw new SpreadSheetTag.InvalidExcelFormatException();
            }
        }
        else{
            throw new SpreadSheetTag.InvalidExcelFormatException();
        }

        return excel.getExcelInfo();
    }

    /*
        PRIVATE UTILITY METHODS
     */

    private static String[] handleCFPrimitivesToString(Array arr) {
        // Numbers and booleans go through Cast._String; any other value is cast to String, so a
        // null stays null and a non-string object raises ClassCastException.
        String[] strArray = new String[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            Object value = arr.get(i);
            if (value instanceof Number || value instanceof Boolean || value instanceof CFBoolean) {
                strArray[i] = Cast._String(value);
            } else {
                strArray[i] = (String) value;
            }
        }
        return strArray;
    }

    /**
     * Renders rows as HTML TH and TR/TD markup. Output goes into the returned string or, when
     * destinationFilePath is set, straight into that file in UTF-16, in which case the returned
     * string is empty. Blank header names are skipped, so a header can have fewer cells than the
     * rows.
     */
    private String populateTable(ArrayList<String[]> values, String[] header, String destinationFilePath) {
        PrintWriter fileStream = null;
        try {
            // The writer exists only for a destination path; appendToFileOrOutputBuilder relies on
            // it being non-null whenever the path is.
            fileStream = (null != destinationFilePath) ? new PrintWriter(new BufferedWriter(new OutputStreamWriter(VFSFileFactory.getOutputStream(destinationFilePath, false), "UTF-16"))) : null;
            String val;
            ListIterator iter = values.listIterator();
            StringBuilder outputBuilder = new StringBuilder();
            if (header != null && header.length > 0) {
                StringBuilder headerBuilder = new StringBuilder();
                for (String s : header) {
                    if (s != null && !s.equalsIgnoreCase("")) {
                        headerBuilder.append(linesep).append("<TH>").append(escapeHtml(s)).append("</TH>").append(linesep);
                    }
                }
                appendToFileOrOutputBuilder(destinationFilePath, fileStream, outputBuilder, headerBuilder);
            }
            while (iter.hasNext()) {
                // append to html table
                StringBuilder rowOutput = new StringBuilder();
                String[] row = (String[]) iter.next();
                rowOutput.append("<TR>").append(linesep);
                for (int index = 0; index < row.length; index++) {
                    val = row[index];
                    // Empty or null cells become &nbsp; so the cell keeps its place; other text is
                    // escaped.
                    if (val == null || val.equalsIgnoreCase("")) {
                        val = "&nbsp;";
                    } else {
                        val = escapeHtml(val);
                    }
                    rowOutput.append("<TD>").append(linesep).append(val).append(linesep).append("</TD>").append(linesep);
                }
                rowOutput.append("</TR>").append(linesep);
                appendToFileOrOutputBuilder(destinationFilePath, fileStream, outputBuilder, rowOutput);
            }
            return outputBuilder.toString();
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            throw new SpreadSheetTag.ExcelProcessingException(e);
        } finally {
            // Closing the PrintWriter flushes its buffer to the file; without the close, the tail
            // of the output could stay unwritten.
            if (null != fileStream) {
                fileStream.close();
            }
        }
    }

    /**
     * Replaces the five characters significant in HTML text and attributes; example: a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;. Other characters are copied as they are.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Routes one chunk to the file writer when a destination is set, or else to the in-memory
     * builder.
     */
    private void appendToFileOrOutputBuilder(String destinationFilePath, PrintWriter fileStream, StringBuilder outputBuilder, StringBuilder rowOutput) {
        if (null == destinationFilePath) {
            outputBuilder.append(rowOutput.toString());
        } else {
            fileStream.append(rowOutput.toString());
        }
    }

    /**
     * Joins each row's cells with commas and ends the row with the platform line separator. Output
     * goes to the returned string or, with a destination, to a UTF-16 file, in which case an empty
     * string is returned.
     */
    public String populateCSV(ArrayList<String[]> values, String destinationFilePath) {
        PrintWriter fileStream = null;
        try {
            fileStream = (null != destinationFilePath) ? new PrintWriter(new BufferedWriter(new OutputStreamWriter(VFSFileFactory.getOutputStream(destinationFilePath, false), "UTF-16"))) : null;
            StringBuilder outputBuilder = new StringBuilder();
            String val;
            ListIterator iter = values.listIterator();
            while (iter.hasNext()) {
                StringBuilder rowOutput = new StringBuilder();
                String[] row = (String[]) iter.next();
                for (int index = 0; index < row.length; index++) {
                    val = row[index];
                    if (val != null) {
                        // Values containing commas are quoted, with embedded quotes doubled; null
                        // cells are dropped, shifting later columns left.
                        if (val.contains(",")) {
                            // Example: say "hi", ok becomes "say ""hi"", ok". A value with quotes
                            // or line breaks but no comma is written unquoted.
                            val = "\"" + val.replace("\"", "\"\"") + "\"";
                        }
                        // When the first cell is null, the next kept cell still gets a leading
                        // comma, since this test uses the index rather than whether anything has
                        // been written yet.
                        if (index == 0) {
                            rowOutput.append(val);
                        } else {
                            rowOutput.append(",").append(val);
                        }
                    }
                }
                rowOutput.append(linesep);
                appendToFileOrOutputBuilder(destinationFilePath, fileStream, outputBuilder, rowOutput);
            }
            return outputBuilder.toString();
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            throw new SpreadSheetTag.ExcelProcessingException(e);
        } finally {
            if (null != fileStream) {
                fileStream.close();
            }
        }
    }

    /**
     * Parses the file and calls rowProcessor with the row and its number for each record rowFilter
     * keeps. The row number counts delivered rows from 1, so it differs from the record number the
     * filter sees once any row is skipped. Every Throwable, errors raised by the UDFs included,
     * becomes CSVProcessingException.
     */
    public void processCSV(String filePath, UDFMethod rowProcessor, Map csvFormatConfiguration, UDFMethod rowFilter, boolean processRowAsJavaArray) {
        try {
            CSVFormat csvFormat = CSVFormat.DEFAULT;
            String encoding = "UTF-8";
            if (null != csvFormatConfiguration) {
                checkInvalidKeysForOperationException(csvFormatConfiguration, invalidKeysForCSVProcess, "csvProcess");
                csvFormat = configureCSVFormat(csvFormatConfiguration);
                // The ENCODING value was upper-cased by configureCSVFormat; Charset.forName
                // ignores case, so the name still resolves.
                encoding = getEncodingFromMap(csvFormatConfiguration);
            }
            // Opened as a local file with FileReader in the chosen charset and closed by
            // try-with-resources once all records are processed.
            try (Reader in = new FileReader(filePath, Charset.forName(encoding))) {
                int rowNumber = 0;
                Iterable<CSVRecord> records = csvFormat.parse(in);
                for (CSVRecord record : records) {
                    if (invokeRowFilter(rowFilter, record)) {
                        continue;
                    }
                    Object[] args = new Object[2];

                    if(processRowAsJavaArray) {
                        // Rows go either as a Java String[] or as a CF string Array; an empty
                        // record gives an empty one in both cases.
                        args[0] = getArrayForRecordValues(record);
                    } else {
                        args[0] = getCFArrayForCSVRecord(csvFormat, record);
                    }

                    args[1] = ++rowNumber;

                    // The UDF is invoked against the page held by FusionContext.getCurrent(), with
                    // the row as the first argument and the row number as the second.
                    CFPage._invokeUDF(rowProcessor, rowProcessor.getName(), (CFPage) FusionContext.getCurrent().pageContext.getPage(), args);
                }
            }
        } catch (Throwable e) {
            throw new SpreadSheetTag.CSVProcessingException(e);
        }
    }

    private String getEncodingFromMap(Map csvFormatConfiguration) {
        // Reads the ENCODING entry as a string, defaulting to UTF-8 when the key is absent.
        if (csvFormatConfiguration.containsKey("ENCODING")) {
            return FieldTypecastUtil.INSTANCE.getStringProperty(csvFormatConfiguration.get("ENCODING"));
        }
        return "UTF-8";
    }

    private Object getArrayForRecordValues(CSVRecord record) {
        // An empty record becomes a zero-length array rather than one holding a single empty
        // string.
        return isEmptyRecord.test(record) ? new String[0] : record.values();
    }

    public Object readCSV(String filePath, String outputFormat, Map csvFormatConfiguration, UDFMethod rowFilter) {
        // Validates the options against the operation and output format, builds the CSVFormat and
        // encoding, and returns the parsed file in the requested shape. Format checks use the
        // lower-cased format but report the caller's spelling.
        CSVFormat csvFormat = CSVFormat.DEFAULT;
        String encoding = "UTF-8";
        if (null != csvFormatConfiguration) {
            checkInvalidKeysForOperationException(csvFormatConfiguration, invalidKeysForCSVRead, "csvRead");
            String format = outputFormat.toLowerCase();
            if (formatsWithoutNullStringSupport.contains(format)) {
                checkInvalidKeyFormatOperationException(csvFormatConfiguration, "nullString", outputFormat, "csvRead");
            }
            // Example for arrayOfCFArray: nullString is allowed, but the header keys,
            // ignoreHeaderCase, recordSeparator and trim are all refused.
            if (!formatsWithHeadersForCSVRead.contains(format)) {
                checkInvalidKeysFormatOperation(headerValidationKeys, outputFormat, csvFormatConfiguration);
            }
            if (!"arrayofstruct".equals(format)) {
                checkInvalidKeyFormatOperationException(csvFormatConfiguration, "ignoreHeaderCase", outputFormat, "csvRead");
            }
            if (!"csvstring".equals(format)) {
                checkInvalidKeysFormatOperation(csvStringFormatSpecificKeys, outputFormat, csvFormatConfiguration);
            } else {
                // csvstring accepts recordSeparator and trim but refuses escapeCharacter.
                checkInvalidKeyFormatOperationException(csvFormatConfiguration, "escapeCharacter", outputFormat, "csvRead");
            }
            csvFormat = configureCSVFormat(csvFormatConfiguration);
            encoding = getEncodingFromMap(csvFormatConfiguration);
        }
        try {
            return parseAndTransformCSVForRead(filePath, outputFormat, csvFormat, rowFilter, encoding);
        } catch (Exception e) {
            throw new SpreadSheetTag.CSVReadException(e);
        }
    }

    public void writeCSV(Object data, String inputFormat, String outputFilePath, Map csvFormatConfiguration) {
        // Writes data of the stated input format to outputFilePath as CSV. readCSVConfig is
        // allowed only for csvstring input, where it describes how to parse the input string. It
        // is removed from the caller's map before the output format is built, so
        // configureCSVFormat never sees it.
        try {
            CSVFormat csvFormat = CSVFormat.DEFAULT, csvReadConfig = CSVFormat.DEFAULT;
            String encoding = "UTF-8";
            if (null != csvFormatConfiguration) {
                checkInvalidKeysForOperationException(csvFormatConfiguration, invalidKeysForCSVWrite, "csvWrite");
                String format = inputFormat.toLowerCase();
                if (formatsWithoutNullStringSupport.contains(format)) {
                    checkInvalidKeyFormatOperationException(csvFormatConfiguration, "nullString", inputFormat, "csvWrite");
                }
                if (!"csvstring".equals(format)) {
                    checkInvalidKeyFormatOperationException(csvFormatConfiguration, "readCSVConfig", inputFormat, "csvWrite");
                } else if (csvFormatConfiguration.containsKey("readCSVConfig")) {
                    // Removing the entry and converting it in one step both yields the nested map
                    // and strips the key from the options.
                    csvReadConfig = configureCSVFormat(Cast._Map(csvFormatConfiguration.remove("readCSVConfig")));
                }
                csvFormat = configureCSVFormat(csvFormatConfiguration);
                encoding = getEncodingFromMap(csvFormatConfiguration);
            }
            parseAndTransformCSVForWrite(data, inputFormat, csvFormat, outputFilePath, csvReadConfig, encoding);
        } catch (Throwable e) {
            throw new SpreadSheetTag.CSVWriteException(e);
        }
    }

    private void parseAndTransformCSVForWrite(Object data, String inputFormat, CSVFormat csvFormat, String outputFilePath, CSVFormat csvReadConfig, String encoding) throws IOException {
        // The input format is matched in lower case. Each branch casts data to the type that
        // format implies, so a mismatched object fails in the cast and writeCSV wraps the failure.
        switch (inputFormat.toLowerCase()) {
            case "csvstring" ->
                writeCSVStringToCSVFile(Cast._String(data), csvFormat, outputFilePath, csvReadConfig, encoding);
            case "arrayofcfarray" -> writeArrayToCSVFile(Cast._Array(data), csvFormat, "cfarray", outputFilePath, encoding);
            case "arrayofjavaarray" -> writeArrayToCSVFile(Cast._Array(data), csvFormat, "javaarray", outputFilePath, encoding);
            case "arrayofstruct" -> writeArrayToCSVFile(Cast._Array(data), csvFormat, "struct", outputFilePath, encoding);
            case "query" -> writeQueryToCSVFile((QueryTable) data, csvFormat, outputFilePath, encoding);
            case "xlsx" -> writeXLSXToCSVFile((ExcelInfo) data, csvFormat, outputFilePath, encoding);
            case "csvrecorditerable" ->
                writeCSVRecordIterableToFile((CSVRecordIterable) data, csvFormat, outputFilePath, encoding);
            default -> throw new SpreadSheetTag.ExcelIllegalValueException(inputFormat, "inputFormat");
        }
    }

    private void writeXLSXToCSVFile(ExcelInfo info, CSVFormat csvFormat, String outputFilePath, String encoding) throws IOException {
        // Writes only the workbook's first sheet, index 0. For each row, cells 0 up to
        // getLastCellNum - 1 are printed through Excel.getValueAt. getLastCellNum is one past the
        // last cell and -1 for a row with no cells, which skips the loop and leaves an empty line.
        Workbook workbook = info.getWorkbook();
        Sheet sheet = workbook.getSheetAt(0);
        Iterator<org.apache.poi.ss.usermodel.Row> rowIterator = sheet.rowIterator();
        FileWriter fileWriter = new FileWriter(outputFilePath, Charset.forName(encoding));
        // Closing the CSVPrinter also closes the FileWriter passed to it.
        try (CSVPrinter csvPrinter = new CSVPrinter(fileWriter, csvFormat)) {
            while (rowIterator.hasNext()) {
                org.apache.poi.ss.usermodel.Row row = rowIterator.next();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    printTypedValue(csvPrinter, Excel.getValueAt(row, i), csvFormat);
                }
                csvPrinter.println();
            }
        }
    }

    private void writeCSVRecordIterableToFile(CSVRecordIterable data, CSVFormat csvFormat, String outputFilePath, String encoding) throws IOException {
        FileWriter fileWriter = new FileWriter(outputFilePath, Charset.forName(encoding));
        // Each record the iterable yields arrives as an Array and is printed value by value, one
        // output line per record.
        try (CSVPrinter csvPrinter = new CSVPrinter(fileWriter, csvFormat)) {
            for (Array recordArray : data) {
                for (Object value : recordArray) {
                    printTypedValue(csvPrinter, value, csvFormat);
                }
                csvPrinter.println();
            }
        }
    }

    private void writeQueryToCSVFile(QueryTable query, CSVFormat csvFormat, String outputFilePath, String encoding) throws IOException {
        // Prints every row of the query from its current cursor until isLast, then closes the
        // query; this method prints no column names of its own.
        FileWriter fileWriter = new FileWriter(outputFilePath, Charset.forName(encoding));
        try (CSVPrinter csvPrinter = new CSVPrinter(fileWriter, csvFormat)) {
            String[] cols = query.getColumnList();
            while (!query.isLast()) {
                Row r = query.getRow(query.getCurrentRow());
                for (int j = 0; j < cols.length; j++) {
                    Object columnValue = r.getColumn(j);
                    // A char[] value is turned into a String first, since toString on a Java array
                    // gives its type and hash rather than the characters.
                    if (null != columnValue && columnValue instanceof char[]) {
                        columnValue = new String((char[]) columnValue);
                    }
                    printTypedValue(csvPrinter, columnValue == null ? null : columnValue.toString(), csvFormat);
                }
                csvPrinter.println();
                query.next();
            }
            query.close();
        }
    }

    private void writeArrayToCSVFile(FastArray array, CSVFormat csvFormat, String type, String outputFilePath, String encoding) throws IOException {
        // Writes through a VFS output stream. javaarray rows must be String[], cfarray rows can be
        // any Iterable, and struct rows print their values in the struct's iteration order with no
        // keys. An unknown type prints nothing.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(VFSFileFactory.getOutputStream(outputFilePath), Charset.forName(encoding));
        try (CSVPrinter csvPrinter = new CSVPrinter(outputStreamWriter, csvFormat)) {
            switch (type) {
                case "javaarray" -> {
                    for (Object obj : array) {
                        String[] recordArray = (String[]) obj;
                        for (String value : recordArray) {
                            printTypedValue(csvPrinter, value, csvFormat);
                        }
                        csvPrinter.println();
                    }
                }
                case "cfarray" -> {
                    for (Object obj : array) {
                        Iterable recordArray = (Iterable) obj;
                        for (Object value : recordArray) {
                            printTypedValue(csvPrinter, value, csvFormat);
                        }
                        csvPrinter.println();
                    }
                }
                case "struct" -> {
                    for (Object obj : array) {
                        Collection values = null;
                        // Ordered struct types are tested before the general Struct, so their
                        // values come out in the order the struct keeps them.
                        if (obj instanceof OrderedCaseSensitiveStruct) {
                            values = ((OrderedCaseSensitiveStruct) obj).values();
                        } else if (obj instanceof StructOrdered) {
                            values = ((StructOrdered) obj).values();
                        } else {
                            values = ((Struct) obj).values();
                        }
                        for (Object value : values) {
                            printTypedValue(csvPrinter, value, csvFormat);
                        }
                        csvPrinter.println();
                    }
                }
                default -> {
                }
            }
        }
    }

    private void writeCSVStringToCSVFile(String data, CSVFormat csvFormat, String outputFilePath, CSVFormat csvReadConfig, String encoding) throws IOException {
        // Parses the input string with csvReadConfig, which is DEFAULT unless readCSVConfig was
        // given, and reprints each record with the output format. An empty record still ends a
        // line, so it comes out as a blank line.
        CSVParser csvParser = CSVParser.parse(data, csvReadConfig);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(VFSFileFactory.getOutputStream(outputFilePath), Charset.forName(encoding));
        try (CSVPrinter csvPrinter = new CSVPrinter(outputStreamWriter, csvFormat)) {
            for (CSVRecord record : csvParser) {
                if (!isEmptyRecord.test(record)) {
                    for (String value : record.values()) {
                        printTypedValue(csvPrinter, value, csvFormat);
                    }
                }
                csvPrinter.println();
            }
        }
    }

    private CSVFormat configureCSVFormat(Map options) {
        // Builds a CSVFormat from the options map and refuses a dependent key whose parent is
        // missing. ENCODING, quoteMode and duplicateHeaderMode are upper-cased in the caller's map
        // first so the enum lookups match; example: quoteMode 'minimal' becomes MINIMAL. Quote,
        // header, nullString, escape and comment settings are applied only when their option is
        // present.
        CSVFormatConfig formatConfig = new CSVFormatConfig();
        convertToUpperCase(options, "ENCODING");
        convertToUpperCase(options, "quoteMode");
        convertToUpperCase(options, "duplicateHeaderMode");
        ValidatorFiller.INSTANCE.fillObject(formatConfig, options, CSVFormatConfigMetadata.getInstance().getConsumerMap());

        CSVFormat.Builder builder = CSVFormat.Builder.create().
                setDelimiter(formatConfig.getDelimiter()).
                setAllowMissingColumnNames(formatConfig.isAllowMissingColumnNames()).
                setTrailingDelimiter(formatConfig.isTrailingDelimiter()).
                setRecordSeparator(formatConfig.getRecordSeparator()).
                setIgnoreEmptyLines(formatConfig.isIgnoreEmptyLines()).
                setTrim(formatConfig.isTrim()).
                setAutoFlush(formatConfig.isAutoFlush());
        // quoteMode applies only with a quoteCharacter; a quoteMode given without one raises
        // ExcelInvalidKeyCombinationException. Only the first character of quoteCharacter is used.
        if (null != formatConfig.getQuoteCharacter()) {
            builder.setQuote(formatConfig.getQuoteCharacter().charAt(0));
            if (options.containsKey("quoteMode")) {
                // QuoteMode.valueOf throws IllegalArgumentException for a name that is not a
                // QuoteMode constant.
                builder.setQuoteMode(QuoteMode.valueOf(formatConfig.getQuoteMode()));
            }
        } else {
            checkDependentKeyException(options, "quoteCharacter", "quoteMode");
        }
        // With a header set, Commons CSV uses it for the column names, and CSVPrinter prints it
        // when created unless skipHeaderRecord is true. Without a header, skipHeaderRecord,
        // ignoreHeaderCase and duplicateHeaderMode are refused.
        if (null != formatConfig.getHeader()) {
            builder.
                    setHeader(Arrays.asList(formatConfig.getHeader()).toArray(new String[0])).
                    setSkipHeaderRecord(formatConfig.isSkipHeaderRecord()).
                    setIgnoreHeaderCase(formatConfig.isIgnoreHeaderCase()).
                    setDuplicateHeaderMode(DuplicateHeaderMode.valueOf(formatConfig.getDuplicateHeaderMode()));
        } else {
            checkDependentKeyException(options, "header", "skipHeaderRecord");
            checkDependentKeyException(options, "header", "ignoreHeaderCase");
            checkDependentKeyException(options, "header", "duplicateHeaderMode");
        }
        if (null != formatConfig.getNullString()) {
            builder.setNullString(formatConfig.getNullString());
        }
        if (null != formatConfig.getEscapeCharacter()) {
            builder.setEscape(formatConfig.getEscapeCharacter().charAt(0));
        }
        // Only the first character of commentMarker is used. headerComments need a comment marker;
        // without one, headerComments is refused.
        if (null != formatConfig.getCommentMarker()) {
            builder.setCommentMarker(formatConfig.getCommentMarker().charAt(0));
            if (null != formatConfig.getHeaderComments()) {
                builder.setHeaderComments(Arrays.asList(formatConfig.getHeaderComments()).toArray(new String[0]));
            }
        } else {
            checkDependentKeyException(options, "commentMarker", "headerComments");
        }
        return builder.build();
    }

    private void convertToUpperCase(Map options, String key) {
        // Replaces the value in the caller's map with its upper-cased string form; an absent key
        // is left alone, and a non-string value is turned into a string first.
        if (options.containsKey(key)) {
            options.put(key, Cast._String(options.get(key)).toUpperCase());
        }
    }

    private void checkInvalidKeysForOperationException(Map options, String[] keys, String operation) {
        // Throws on the first listed key present, so the error names one key even if several are
        // given.
        for (String key : keys) {
            if (options.containsKey(key)) {
                throw new SpreadSheetTag.InvalidKeyForOperationException(key, operation);
            }
        }
    }

    private void checkDependentKeyException(Map options, String key, String dependentKey) {
        // Called only when key's value is null. It throws when dependentKey is present anyway,
        // naming both keys.
        if (options.containsKey(dependentKey)) {
            throw new SpreadSheetTag.ExcelInvalidKeyCombinationException(key, dependentKey);
        }
    }

    private void checkInvalidKeysFormatOperation(String[] keys, String outputFormat, Map csvFormatConfiguration) {
        // Checks each key in turn and always reports the operation as csvRead.
        for (String key : keys) {
            checkInvalidKeyFormatOperationException(csvFormatConfiguration, key, outputFormat, "csvRead");
        }
    }

    private void checkInvalidKeyFormatOperationException(Map options, String key, String format, String operation) {
        // Refuses key for the given format and operation when it is present in options.
        if (options.containsKey(key)) {
            throw new SpreadSheetTag.InvalidKeyFormatOperationException(key, format, operation);
        }
    }

    private Object parseAndTransformCSVForRead(String filePath, String outputFormat, CSVFormat csvFormat, UDFMethod rowFilter, String encoding) throws Exception {
        // Opens the file through VFS in the chosen charset and shapes its records by output
        // format; the reader closes when this returns. The csvrecorditerable branch reads only its
        // preview from this reader and opens a second one for the iterable it returns.
        try (Reader in = new InputStreamReader(VFSFileFactory.getInputStream(filePath), Charset.forName(encoding))) {
            Iterable<CSVRecord> records = csvFormat.parse(in);
            switch (outputFormat.toLowerCase()) {
                case "csvstring" -> { return csvRecordsToString(records, csvFormat, rowFilter); }
                case "arrayofcfarray" -> { return csvRecordsToArray(records, csvFormat, rowFilter, "cfarray"); }
                case "arrayofjavaarray" -> { return csvRecordsToArray(records, csvFormat, rowFilter, "javaarray"); }
                case "arrayofstruct" -> { return csvRecordsToArray(records, csvFormat, rowFilter, "struct"); }
                case "query" -> { return csvRecordsToQuery(records, csvFormat, rowFilter); }
                case "xlsx" -> { return csvRecordsToSpreadSheet(records, csvFormat, rowFilter); }
                case "csvrecorditerable" -> { return createCSVRecordIterable(records, filePath, csvFormat, encoding); }
                default -> throw new SpreadSheetTag.ExcelIllegalValueException(outputFormat, "outputFormat");
            }
        }
    }

    private CSVRecordIterable createCSVRecordIterable(Iterable<CSVRecord> records, String filePath, CSVFormat csvFormat, String encoding) throws IOException {
        // Collects up to CSV_RECORD_ITERABLE_DUMP_LIMIT records as a preview and builds the
        // returned iterable on a fresh parser over a second, local FileReader. That reader is
        // handed to CSVRecordIterable along with the empty-record predicate. rowFilter is not
        // applied on this path.
        FileReader in = new FileReader(filePath, Charset.forName(encoding));
        CSVParser recordsIterable = csvFormat.parse(in);
        Array firstTenRecords = new Array();
        int count = 0;
        for (CSVRecord record : records) {
            // count++ compares before incrementing, so records 1 to 10 are kept and the 11th ends
            // the loop.
            if (count++ == CSV_RECORD_ITERABLE_DUMP_LIMIT) {
                break;
            }
            if (isEmptyRecord.test(record)) {
                firstTenRecords.add(new String[0]);
                continue;
            }
            firstTenRecords.add(record.values());
        }
        return new CSVRecordIterable(recordsIterable, firstTenRecords, in, isEmptyRecord);
    }

    private Object csvRecordsToSpreadSheet(Iterable<CSVRecord> records, CSVFormat csvFormat, UDFMethod rowFilter) throws IOException {
        // The xlsx output is a new XSSF workbook with one sheet named Sheet1, filled with the kept
        // records.
        ExcelInfo excelInfo = (ExcelInfo) this.createNewSpreadsheet("Sheet1", Boolean.valueOf(true));
        addCSVRecordsToSpreadsheet(records, csvFormat, excelInfo, rowFilter);
        return excelInfo;
    }

    private Object csvRecordsToQuery(Iterable<CSVRecord> records, CSVFormat csvFormat, UDFMethod rowFilter) throws IOException 	{
        // Keeps the filtered records, tracks the widest, and builds a query that wide. Names come
        // from the format's header if set, else col_1, col_2 and so on; example: records of 2 and
        // 3 values give three columns, col_1 to col_3.
        ArrayList<String[]> recordsList = new ArrayList<String[]>();
        int maxLen = 0;
        for (CSVRecord record : records) {
            if (invokeRowFilter(rowFilter, record)) {
                continue;
            }
            String[] recordArray = (isEmptyRecord.test(record)) ? new String[0] : record.values();
            if (maxLen < recordArray.length) {
                maxLen = recordArray.length;
            }
            recordsList.add(recordArray);
        }
        if (null != csvFormat.getHeader()) {
            return populateQueryHelper(recordsList, csvFormat.getHeader(), maxLen);
        }
        return populateQueryHelper(recordsList, new String[0], maxLen);
    }

    private void addCSVRecordsToSpreadsheet(Iterable<CSVRecord> records, CSVFormat csvFormat, ExcelInfo excelInfo, UDFMethod rowFilter) throws IOException {
        for (CSVRecord record : records) {
            if (invokeRowFilter(rowFilter, record)) {
                continue;
            }
            String[] row = (isEmptyRecord.test(record)) ? new String[0] : record.values();
            // Each kept record is passed with row -1, column 0 and insert true; an empty record
            // passes a zero-length row.
            Excel.addRow(excelInfo, row, -1, 0, true, null);
        }
    }

    private Array csvRecordsToArray(Iterable<CSVRecord> records, CSVFormat csvFormat, UDFMethod rowFilter, String type) throws IOException {
        // Collects each kept record as a CF string Array, a Java String[], or an ordered struct.
        // For struct output, ignoreHeaderCase picks StructOrdered, otherwise
        // OrderedCaseSensitiveStruct; an empty record gives an empty struct.
        Array outputArray = new Array();
        for (CSVRecord record : records) {
            if (invokeRowFilter(rowFilter, record)) {
                continue;
            }
            switch (type) {
                case "cfarray" -> {
                    outputArray.add(getCFArrayForCSVRecord(csvFormat, record));
                }
                case "javaarray" -> {
                    outputArray.add(getArrayForRecordValues(record));
                }
                case "struct" -> {
                    if (csvFormat.getIgnoreHeaderCase()) {
                        Struct struct = new StructOrdered();
                        if (!isEmptyRecord.test(record)) {
                            // record.toMap pairs values with the parser's header names, so the
                            // struct keys depend on the header option or the header record.
                            struct.putAll(record.toMap());
                        }
                        outputArray.add(struct);
                    } else {
                        OrderedCaseSensitiveStruct struct = new OrderedCaseSensitiveStruct();
                        if (!isEmptyRecord.test(record)) {
                            struct.putAll(record.toMap());
                        }
                        outputArray.add(struct);
                    }
                }
            }
        }
        return outputArray;
    }

    private Array getCFArrayForCSVRecord(CSVFormat csvFormat, CSVRecord record) throws IOException {
        // An empty record returns this array with no elements; otherwise every value is added in
        // order.
        Array recordArray = new Array(1, "string");
        if (isEmptyRecord.test(record)) {
            return recordArray;
        }
        recordArray.addAll(Arrays.asList(record.values()));
        return recordArray;
    }

    private String csvRecordsToString(Iterable<CSVRecord> records, CSVFormat csvFormat, UDFMethod rowFilter) throws IOException 	{
        // Reprints the kept records with the same format used to parse them, so delimiters and
        // quoting carry over. Empty records become blank lines, and if the format has a header
        // that is not skipped, CSVPrinter writes it first.
        StringWriter stringWriter = new StringWriter();
        try (CSVPrinter csvPrinter = new CSVPrinter(stringWriter, csvFormat)) {
            for (CSVRecord record : records) {
                if (invokeRowFilter(rowFilter, record)) {
                    continue;
                }
                if (!isEmptyRecord.test(record)) {
                    for (String value : record) {
                        csvPrinter.print(value);
                    }
                }
                csvPrinter.println();
            }
        }
        return stringWriter.toString();
    }

    private boolean invokeRowFilter(UDFMethod rowFilter, CSVRecord record) {
        // Returns true when the record should be skipped, the reverse of what the UDF answers. The
        // UDF gets the values as a CF Array and the record number as a Long; with no filter,
        // nothing is skipped. Any failure, the UDF's own included, becomes CSVReadException, which
        // processCSV then wraps again when it is the caller.
        boolean toIncludeRecord = true;
        if (null != rowFilter) {
            try {
                Array cfArray = new Array(1, record.size());
                cfArray.addAll(record.toList());
                Object[] args = new Object[2];
                args[0] = cfArray;
                args[1] = Long.valueOf(record.getRecordNumber());
                toIncludeRecord = Cast._boolean(CFPage._invokeUDF(rowFilter, rowFilter.getName(), (CFPage) FusionContext.getCurrent().pageContext.getPage(), args), true);
            } catch (Throwable e) {
                throw new SpreadSheetTag.CSVReadException(e);
            }
        }
        return !toIncludeRecord;
    }

    private void printTypedValue(CSVPrinter csvPrinter, Object value, CSVFormat csvFormat) throws IOException {
        // Numeric strings are trimmed and reprinted as a number only when the format has trim set;
        // everything else, numeric or not, prints as given. Printing a Number rather than a String
        // lets quote modes such as NON_NUMERIC leave it unquoted.
        if (CFPage.IsNumeric(value)) {
            if (value instanceof String && csvFormat.getTrim()) {
                printNumericString(csvPrinter, ((String) value).trim());
            } else {
                csvPrinter.print(value);
            }
        } else
            csvPrinter.print(value);
    }

    private void printNumericString(CSVPrinter csvPrinter, String value) throws IOException {
        // Tries int, then long, then double; example: '42' prints as an int, '3000000000'
        // overflows int and prints as a long, and '1.5' prints as a double. A value Double cannot
        // parse throws NumberFormatException.
        try {
            csvPrinter.print(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            try	{
                csvPrinter.print(Long.parseLong(value));
            } catch	(NumberFormatException e1) {
                csvPrinter.print(Double.parseDouble(value));
            }
        }
    }

    private void checkForValidRange(int startRow, int startColumn, int endRow, int endColumn) {
        // Rows are checked before columns, so a range wrong in both reports the row error. Equal
        // bounds pass, and only the order within each pair is checked.
        if (startRow > endRow) {
            throw new SpreadSheetTag.InvalidStartRowParameterException(startRow, endRow);
        } else if (startColumn > endColumn) {
            throw new SpreadSheetTag.InvalidStartColumnParameterException(startColumn, endColumn);
        }
    }
}
