/*
 * Wraps an Apache POI workbook in one of three formats (binary HSSF, XML XSSF or streaming SXSSF)
 * and carries out the reads, edits, formatting and file writes behind the spreadsheet tag and
 * functions. Most static methods take an ExcelInfo, fetch its workbook and its current sheet by
 * name, change that sheet through POI, and then refresh the ExcelInfo's row count or summary
 * struct. Instance methods read through the wrapped workbook and turn each cell into display text
 * with getValueAt. getValueAt evaluates formulas only when a read method has already bound a
 * thread-local evaluator to the same workbook. Callers give 1-based rows, columns and sheet
 * numbers, which are turned into POI's 0-based indexes before use. Files are written by
 * writeExcel, which either clones the current sheet into an existing file or writes the workbook
 * afresh, and then stores the document summary properties.
 */
package coldfusion.excel;

import coldfusion.excel.datavalidation.Constants;
import coldfusion.excel.datavalidation.SheetDataValidationRule;
import coldfusion.excel.datavalidation.StreamingReadConfig;
import coldfusion.excel.parallel.SpreadsheetProcessingCallable;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.FastArray;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFOptimiser;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.internal.PackagePropertiesPart;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PaneType;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.ImageUtils;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTHeaderFooter;

/**
 * Each instance owns one workbook, created empty or read from a stream, plus the drawing patriarch
 * of the first sheet of any workbook it creates itself. Everything else in the class is static and
 * shared by all instances and threads.
 */
public class Excel implements Serializable {
   
    /**
     * Sample values shown in the error raised when a validation bound is not numeric: 50.05 for
     * decimal rules, and 50 for whole-number and text-length rules.
     */
    private static final double EXAMPLE_DOUBLE_VALUE = 50.05;
    private static final int EXAMPLE_INTEGER_VALUE = 50;
    private static final int BLACK_COLOR_FONT_VALUE = 32767;
    /**
     * Header/footer code for a picture. handleAlignment writes it into the chosen section, and
     * validateIfImageExistsInHeaderFooter searches for it so that a sheet takes only one such
     * image.
     */
    private static final String GRAPHIC = "&G";
    /**
     * Position letters that setImage joins with HEADER_INDICATOR or FOOTER_INDICATOR and passes to
     * the VML drawing as its position code. A centred footer image gets "CF" and a left header
     * image gets "LH".
     */
    private static final String LEFT_ALIGNMENT = "L";
    private static final String RIGHT_ALIGNMENT = "R";
    private static final String CENTER_ALIGNMENT = "C";
    private static final String HEADER_INDICATOR = "H";
    private static final String FOOTER_INDICATOR = "F";
    /**
     * One shared empty set, returned by processRowsOrColumns for a selection such as "0". It is
     * handed to every such caller, so nothing may add to it.
     */
    private static final HashSet<Integer> EMPTY_INTEGER_HASHSET = new HashSet<Integer>();
    /**
     * Column width cap of 255 characters in POI units. The text-widening paths cap their estimate
     * at one less and then add one, so they never set more than this value.
     */
    private static final int MAX_WIDTH = 65280;
    
    /**
     * Format names matched case-insensitively by createNewWorkbook; any other string, including an
     * empty one, gives an HSSF workbook.
     */
    public static final String XSSF_FORMAT="XSSF";
    public static final String HSSF_FORMAT="HSSF";
    public static final String SXSSF_FORMAT="SXSSF";
    
    ///////////////////////////////////////
    // Member variables
    ///////////////////////////////////////   
    /**
     * The workbook reference.
     */
    private Workbook workbook = null;

    /**
     * The workbook drawing patriarch reference.
     */
    private Drawing drawing = null;

    
    /**
     * The formula evaluator that the last read on this thread made, with the workbook it was made
     * for. getValueAt computes only that workbook's formula cells; until a read makes one, and for
     * any other workbook, it shows formula cells as their formula text.
     */
    private static final ThreadLocal<Map.Entry<Workbook, FormulaEvaluator>> evaluator = new ThreadLocal<>();
    
    private static final short defaultformat = (short)0; 
    
    /**
     * Cell kinds that DATATYPEMAPPER turns SQL type codes into; createDatatypeAwareCell picks how
     * to write a value from these.
     */
    private static final int DATETYPE = 1;
    private static final int NULL = 2;
    private static final int NUMERIC = 3;
    private static final int STRING = 4;
    
    private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
    /**
     * 12-hour clock with an AM/PM marker. Shared, so it is used only while holding its lock.
     */
    private static final SimpleDateFormat dateformatter = new SimpleDateFormat(DATE_FORMAT);
    private static final SimpleDateFormat dateformatter2 = new SimpleDateFormat("dd/MM/yyyy");
    
    // SQL type code -> internal cell data type
    private static Map<Integer, Integer> DATATYPEMAPPER;
    // data type name -> SQL type code
    private static Map<String, Integer> DATATYPESTRINGMAPPER;
    private static final String STRINGDATATYPE = "STRING";
    private static final String DATEDATATYPE = "DATE";
    private static final String NUMERICDATATYPE = "NUMERIC";
    
    /**
     * Held only for its setter and getter; applyAutofilter takes its range as an argument and does
     * not read this field.
     */
    private String autofilter;
    private static String value;
    
    static {
        // The formatters take the JVM default time zone as it stands when the class loads, so a
        // later change to the default does not reach them.
        dateformatter.setTimeZone(TimeZone.getDefault());
        dateformatter2.setTimeZone(TimeZone.getDefault());
        // SQL types not listed here, such as VARCHAR, map to null and are written as text by
        // createDatatypeAwareCell. BOOLEAN is also written as text, while TIME and TIMESTAMP
        // become date cells like DATE.
        DATATYPEMAPPER = new HashMap<>();
        DATATYPEMAPPER.put(Types.NUMERIC, NUMERIC);
        DATATYPEMAPPER.put(Types.INTEGER, NUMERIC);
        DATATYPEMAPPER.put(Types.BIGINT, NUMERIC);
        DATATYPEMAPPER.put(Types.DECIMAL, NUMERIC);
        DATATYPEMAPPER.put(Types.DOUBLE, NUMERIC);
        DATATYPEMAPPER.put(Types.FLOAT, NUMERIC);
        DATATYPEMAPPER.put(Types.TINYINT, NUMERIC);
        DATATYPEMAPPER.put(Types.SMALLINT, NUMERIC);
        DATATYPEMAPPER.put(Types.REAL, NUMERIC);
        DATATYPEMAPPER.put(Types.NULL, NULL);
        DATATYPEMAPPER.put(Types.BOOLEAN, STRING);
        DATATYPEMAPPER.put(Types.DATE, DATETYPE);
        DATATYPEMAPPER.put(Types.TIME, DATETYPE);
        DATATYPEMAPPER.put(Types.TIMESTAMP, DATETYPE);
        // The datatype names callers write map to SQL codes, which then pass through
        // DATATYPEMAPPER. NUMERIC gives a numeric cell and DATE a date cell. STRING maps to
        // LONGVARCHAR, which DATATYPEMAPPER lacks, so it becomes a text cell.
        DATATYPESTRINGMAPPER = new CaseInsensitiveMap();
        DATATYPESTRINGMAPPER.put(NUMERICDATATYPE, Types.NUMERIC);
        DATATYPESTRINGMAPPER.put(STRINGDATATYPE, Types.LONGVARCHAR);
        DATATYPESTRINGMAPPER.put(DATEDATATYPE, Types.DATE);
    }
    
    
    ///////////////////////////////////////
    // Constructor methods
    ///////////////////////////////////////
    public Excel() {
        // A default instance is an HSSF workbook with one sheet named Sheet1, reached through the
        // chained constructors below.
        this(HSSF_FORMAT);
    }
    
    public Excel(String xmlformat)  {
        this("Sheet1", xmlformat);
    }
    
    public Excel(String sheetname, String xmlFormat) {
       this(sheetname, xmlFormat, 0);        
    }
    
    /**
     * The window size matters only for the SXSSF format and is ignored for the other two.
     */
    public Excel(String sheetname, String xmlFormat, int sxssfRowAccessWindowSize) {
        createNewWorkbook(sheetname, xmlFormat, sxssfRowAccessWindowSize);        
    }
    
    public Excel(InputStream inp) {
        createNewWorkbook(inp);
    }
    
    public Excel(InputStream inp, String password) {
        createNewWorkbook(inp, password);
    }
    
    private void createNewWorkbook(String sheetname) {
       createNewWorkbook(sheetname, HSSF_FORMAT, 0);
    }
    
    /**
     * Every new workbook gets exactly one sheet. Its drawing patriarch is kept in the drawing
     * field so that getExcelInfo can pass it on for comments and pictures.
     */
    private void createNewWorkbook(String sheetname, String xmlFormat, int sxssfRowAccessWindowSize) {
        if (xmlFormat.equalsIgnoreCase(XSSF_FORMAT)) {
            workbook = new XSSFWorkbook();
        } else if(xmlFormat.equalsIgnoreCase(SXSSF_FORMAT)) {
            // -1 means an unlimited row access window
            if(sxssfRowAccessWindowSize <= 0 && sxssfRowAccessWindowSize != -1) {
                // A window of zero, or any negative other than -1, falls back to POI's default
                // size: 0 and -5 both give new SXSSFWorkbook(). A value of 100 or -1 is passed
                // through unchanged.
                workbook = new SXSSFWorkbook();
            } else {
                workbook = new SXSSFWorkbook(sxssfRowAccessWindowSize);
            }
        }else {
            workbook = new HSSFWorkbook();
        }
        Sheet sheet = workbook.createSheet();
        drawing = sheet.createDrawingPatriarch();
        // The name is set after creation because createSheet() without arguments lets POI choose a
        // default name for index 0.
        workbook.setSheetName(0, sheetname);       
    }

    /**
     * Takes comma-separated 1-based row numbers and sets a break at each one; on a sheet of 10
     * physical rows, "2, 5" sets breaks at POI rows 1 and 4. The upper limit is the count of rows
     * that exist, not the last row number, so a sheet holding only rows 1 and 10 rejects 5. A
     * non-numeric or out-of-range token throws, and breaks already set for earlier tokens stay in
     * place.
     */
    public static void applyRowbreaks(String rowbreaks, Sheet sheet) {
        int rows = Excel.getRowCount(sheet);
        if(isNotNull(rowbreaks)) {
            String[] splitarray = rowbreaks.split(",");
            for(String row:splitarray) {
                try {              
                    int rownum = Integer.valueOf(row.trim());
                    //rowbreaks are 0 based
                    if(rownum>=1 && rownum<=rows) {
                        sheet.setRowBreak(rownum-1);
                    }
                    else {
                        throw new SpreadSheetTag.ExcelInvalidBreaksException(row);
                    }
                }catch(NumberFormatException e) {
                    throw new SpreadSheetTag.ExcelInvalidBreaksException(row);
                } 

            }
        }   
    }

    /**
     * Same rule as applyRowbreaks, applied to columns. The limit comes from getColumnCount, the
     * widest row's cell count, so a sheet whose widest row ends in column D accepts 1 to 4.
     */
    public static void applyColumnbreaks(String breaks, Sheet sheet) {
        int cols = Excel.getColumnCount(sheet);
        if(isNotNull(breaks)) {
            String[] splitarray = breaks.split(",");
            for(String col:splitarray) {
                try {              
                    int colnum = Integer.valueOf(col.trim());
                    //column breaks are 0 based
                    if(colnum>=1 && colnum<=cols) {
                        sheet.setColumnBreak(colnum-1);
                    }
                    else {
                        throw new SpreadSheetTag.ExcelInvalidBreaksException(col);
                    }
                }catch(NumberFormatException ne) {
                    throw new SpreadSheetTag.ExcelInvalidBreaksException(col);
                }

            }
        }   
    }
    /**
     * The text must be an A1 range such as "A1:D10", parsed by POI's CellRangeAddress.valueOf.
     * Null or blank text leaves the sheet's filter unchanged.
     */
    public static void applyAutofilter(String autofilter, Sheet sheet) {
       if(isNotNull(autofilter)) {
           CellRangeAddress range = CellRangeAddress.valueOf(autofilter.trim());
           sheet.setAutoFilter(range);
       }
    }
    
    
    /**
     * True only when the string is non-null and keeps at least one character after trimming, so "
     * " counts as null here.
     */
    private static boolean isNotNull(String input) {
       return !(null == input || input.trim().length() == 0);
    }

    ///////////////////////////////////////
    // General methods
    ///////////////////////////////////////
    private void createNewWorkbook(InputStream inp) {
      
       // WorkbookFactory picks HSSF or XSSF from the stream's contents. Every failure, I/O or
       // parse, is rethrown as the same read exception, so callers handle a single type.
       try {
          workbook = WorkbookFactory.create(inp);
       } 
       catch(IOException e) {    
          throw new SpreadSheetTag.ExcelReadException(e);
       } 
       catch(Exception e) {
          throw new SpreadSheetTag.ExcelReadException(e);
       }       
    }

    
    private void createNewWorkbook(InputStream inp, String password) {
       
       try {
          // The password opens an encrypted workbook. Read failures, including a wrong password,
          // are rethrown as the read exception.
          workbook = WorkbookFactory.create(inp, password);
       } 
       catch(IOException e) {    
          throw new SpreadSheetTag.ExcelReadException(e);
       } 
       catch(Exception e) {
          throw new SpreadSheetTag.ExcelReadException(e);
       } 
       
    }
  
    
    ///////////////////////////////////////
    // Public accessors
    ///////////////////////////////////////
    public static void createSheet(ExcelInfo excelinfo, String sheetname) {
       // After the sheet is added, the summary struct is rebuilt so that its SHEETS count,
       // SHEETNAMES list and VISIBILITY map include the new sheet.
       Workbook book = excelinfo.getWorkbook();
       book.createSheet(sheetname);
       excelinfo.setSummaryInfo(Excel.info(excelinfo));
       
    }
    /**
     * Without a name, POI chooses the new sheet's name; the summary is rebuilt as in the named
     * overload.
     */
    public static void createSheet(ExcelInfo excelinfo) {
       Workbook book = excelinfo.getWorkbook();
       book.createSheet();
       excelinfo.setSummaryInfo(Excel.info(excelinfo));
       
    }
    
    
    
    /**
     * The last-sheet check runs before the name lookup, so a one-sheet workbook reports the
     * last-sheet error even for a name it does not contain. Otherwise an unknown name gives index
     * -1 and the invalid-name error.
     */
    public static void removeSheet(ExcelInfo excelinfo, String sheetName) {
       Workbook book = excelinfo.getWorkbook();
       checkLastSheetInWorkbook(book);
         
       int sheetnumber = book.getSheetIndex(sheetName);
       
       if(sheetnumber > -1) {
          book.removeSheetAt(sheetnumber);
          updateExcelInfoAfterSheetRemoval(excelinfo, sheetName, book);
       } 
       else {
          throw new SpreadSheetTag.SpreadSheetInvalidSheetNameException(sheetName);
       }
    }
    
    /**
     * Takes a 1-based number, so 2 removes POI index 1. A number of 0, or one above the sheet
     * count, raises the invalid-number error, which reports the number as the caller gave it.
     */
    public static void removeSheet(ExcelInfo excelinfo, int sheetNumber) {
        Workbook book = excelinfo.getWorkbook();
        checkLastSheetInWorkbook(book);
        //As poi uses 0 indexing subtract 1
        sheetNumber--;
        
        if(sheetNumber > -1 && sheetNumber < book.getNumberOfSheets()) {
           String sheetName = book.getSheetName(sheetNumber);
           book.removeSheetAt(sheetNumber);
           updateExcelInfoAfterSheetRemoval(excelinfo, sheetName, book);           
        } else {
           throw new SpreadSheetTag.SpreadSheetInvalidSheetNumberException(sheetNumber+1);
        }
    }

    /**
     * A workbook must keep at least one sheet, so removal is refused while it has one or none.
     */
    private static void checkLastSheetInWorkbook(Workbook book) {
        if(book.getNumberOfSheets()<=1) {
           throw new SpreadSheetTag.SpreadSheetLastSheetException();
        }
    }

    /**
     * When the removed sheet was the ExcelInfo's current one, the ExcelInfo moves to the
     * workbook's active sheet. For XSSF, an active index left at or past the sheet count steps
     * back by one and is made active; with two sheets left, an index of 2 becomes 1. When another
     * sheet was removed, only the current sheet's index is looked up again, since removing an
     * earlier sheet moves later ones down by one.
     */
    private static void updateExcelInfoAfterSheetRemoval(ExcelInfo excelinfo, String sheetName, Workbook book) {
       if(excelinfo.getExcelSheetName().equalsIgnoreCase(sheetName)) {
          int sheetnumber = book.getActiveSheetIndex();
          
          if(book instanceof XSSFWorkbook && sheetnumber >= book.getNumberOfSheets()) {
             --sheetnumber;
             book.setActiveSheet(sheetnumber);
          }
          
          String newSheet = book.getSheetName(sheetnumber);
          excelinfo.setExcelSheetName(newSheet);
          excelinfo.setExcelSheetNumber(sheetnumber);
       } 
       else {
          int newSheetNumber = book.getSheetIndex(excelinfo.getExcelSheetName());
          excelinfo.setExcelSheetNumber(newSheetNumber);
       }
       excelinfo.setSummaryInfo(Excel.info(excelinfo));
    }

    /**
     * Switches both the workbook's active sheet and the ExcelInfo's current sheet and clears the
     * sheet-number-provided flag. It also gives the ExcelInfo a drawing patriarch for that sheet,
     * so later comments and pictures land on it. An IllegalArgumentException from POI, as for a
     * name the workbook lacks, becomes the invalid sheet name error.
     */
    public static void setActiveSheet(ExcelInfo excelinfo, String sheetname)
    {
        int index = 0;
        try{
            Workbook book = excelinfo.getWorkbook();
            index = book.getSheetIndex(sheetname);            
            book.setActiveSheet(index);
            excelinfo.setExcelSheetNumber(index);
            excelinfo.setExcelSheetName(sheetname);
            excelinfo.setSheetNoProvided(false);
            Sheet s = book.getSheetAt(index);
            excelinfo.setDrawing(s.createDrawingPatriarch());
        }
        catch(IllegalArgumentException e)
        {
            throw new SpreadSheetTag.ExcelInvalidSheetNameException(sheetname);
        }
    }

    /**
     * Same as the name overload, but takes a 1-based number, which is turned into POI's 0-based
     * index before any lookup.
     */
    public static void setActiveSheet(ExcelInfo excelinfo, int sheetnumber)
    {
        try{
            Workbook book = excelinfo.getWorkbook();
             //As poi uses 0 indexing subtract 1
            sheetnumber--;
            String sheetname =  book.getSheetName(sheetnumber);
            book.setActiveSheet(sheetnumber);    
            excelinfo.setExcelSheetName(sheetname);
            excelinfo.setExcelSheetNumber(sheetnumber);
            excelinfo.setSheetNoProvided(false); 
            Sheet s = book.getSheetAt(sheetnumber);
            excelinfo.setDrawing(s.createDrawingPatriarch());
        }
        catch(IllegalArgumentException e)
        {
            throw new SpreadSheetTag.ExcelInvalidSheetException(sheetnumber);
        }
    }

    /**
     * Build a new Excel info object around this instance.
     * @return ExcelInfo Excel info instance for this workbook.
     */
    public ExcelInfo getExcelInfo(){
        // Always describes the first sheet, with the row count set to 0 whatever the sheet holds;
        // the index lookup by that sheet's own name gives 0.
        ExcelInfo excelinfo = new ExcelInfo(workbook);
        excelinfo.setExcelRowCount(0);
        String sheetname  = workbook.getSheetName(0);
        int sheetindex = workbook.getSheetIndex(sheetname);
       
        excelinfo.setExcelSheetName(sheetname);
        excelinfo.setExcelSheetNumber(sheetindex);
       
        Struct i = info(excelinfo);
        if(i != null){
            excelinfo.setSummaryInfo(i);
        }
        if(drawing != null){
            excelinfo.setDrawing(drawing);
        }
      return excelinfo;
    }
   
    /**
     * Copies only the eight supported keys into the ExcelInfo's summary, matching them without
     * regard to case and storing them upper-cased. {Title: "X", foo: 1} adds TITLE and ignores
     * foo. An empty struct returns before anything is read.
     */
    public static void addInfo(ExcelInfo excel, Struct summary) {
       
       CaseInsensitiveMap summaryInfo = excel.getSummaryInfo();
       Set<String> s = summary.keySet();
     
       if(s.isEmpty())
       {
          return;
       }

       String[] values = new String[]{"title","author", "category","subject","comments","keywords", "manager", "company"};      
       for(String key:s)
       {
          for(String value:values) {
             if(key.equalsIgnoreCase(value)) {
                summaryInfo.put(value.toUpperCase(), summary.get(key));
             }
          }
       }
       if(!summaryInfo.isEmpty())
       {
          excel.setSummaryInfo(summaryInfo);
       }
       
    }
  
    
    /**
     * Maps summary keys onto the XSSF core properties (author to creator, comments to description,
     * plus category, keywords, subject and title) and onto the extended ones (company, manager).
     * The book is written to the file only when isOriginalSheetXSSF is true; the SXSSF path passes
     * false and writes the file itself. Any failure, including a non-string value failing its
     * cast, is logged as a warning rather than thrown, so the spreadsheet write that came before
     * stands.
     */
    public static void writeXMLSummary(File file, ExcelInfo info, XSSFWorkbook book, boolean isOriginalSheetXSSF) {
              
        OutputStream os = null;
        try {
            POIXMLProperties prop = book.getProperties();
            PackagePropertiesPart part = prop.getCoreProperties().getUnderlyingProperties();
            CTProperties extProp = prop.getExtendedProperties().getUnderlyingProperties();
            if(null != info){
                CaseInsensitiveMap summary = info.getSummaryInfo();
                Set<String> set = summary.keySet();
                for(String s:set)
                {
                    if(s.equalsIgnoreCase("author")) {
                        part.setCreatorProperty((String)summary.get(s));
                    } 
                    else if(s.equalsIgnoreCase("comments")) {
                        part.setDescriptionProperty((String)summary.get(s));
                    }
                    else if(s.equalsIgnoreCase("company")) {
                        extProp.setCompany((String)summary.get(s));
                    }
                    else if(s.equalsIgnoreCase("manager")) {
                        extProp.setManager((String)summary.get(s));
                    }
                    else if(s.equalsIgnoreCase("category")) {
                        part.setCategoryProperty((String)summary.get(s));
                    } 
                    else if (s.equalsIgnoreCase("keywords")) {
                        part.setKeywordsProperty((String)summary.get(s));
                    } 
                    else if(s.equalsIgnoreCase("subject")) {
                        part.setSubjectProperty((String)summary.get(s));
                    }
                    else if(s.equalsIgnoreCase("title")){
                        part.setTitleProperty((String)summary.get(s));
                    }
                }
            }
            
            if(isOriginalSheetXSSF) {
                os = VFSFileFactory.getOutputStream(file);
                book.write(os);
            }            
        }
        catch(Exception e) {
            CFLogs.APPLICATION_LOG.warn(RB.getString(Excel.class,"DOCUMENT_PROPERTIES_UPDATE_WARNING",file));
        }
        finally {
            if(os != null) {
                try {
                    os.close();
                }catch(Exception ex) {
                
                }
            }
        }

 
    }
  
    /**
     * Reads the named property stream from the OLE2 root and wraps it as document or plain summary
     * information, according to the stream name. When the entry is absent, the factory makes an
     * empty set instead, so callers always get an object to fill.
     */
    private static PropertySet getSummaryInformation(DirectoryEntry dir,
          String defaultStreamName, Supplier<PropertySet> defaultFactory) throws Exception {
    
       try {
           final DocumentEntry entry = (DocumentEntry) dir.getEntry(defaultStreamName);
           if (entry != null) {
               
               try (final DocumentInputStream dis = new DocumentInputStream(entry)) {
                   final PropertySet ps = new PropertySet(dis);
                   return DocumentSummaryInformation.DEFAULT_STREAM_NAME.equals(defaultStreamName)
                         ? new DocumentSummaryInformation(ps)
                         : new SummaryInformation(ps);
               }
           }
       } catch (final FileNotFoundException | IllegalArgumentException ex) {
           // Ignore if stream is not found
       }
        
       return defaultFactory.get();
    }
    /**
     * Rewrites the summary streams of an HSSF file in place. The file is read into memory and its
     * input stream closed before the same file is opened for output. Both property sets are loaded
     * or created, filled from the ExcelInfo's summary, written back into the file system, and the
     * whole file is rewritten. Failures are logged as warnings, not thrown.
     */
    public static void writeOLE2Summary(File file, ExcelInfo info) { 
        InputStream is = null;
        OutputStream os = null;
        try {
            is = VFSFileFactory.getInputStream(file);
            POIFSFileSystem poifs = new POIFSFileSystem(is);
            is.close();
            
            DirectoryEntry dir = poifs.getRoot();
            
            SummaryInformation si = (SummaryInformation)getSummaryInformation(
                    dir, SummaryInformation.DEFAULT_STREAM_NAME, PropertySetFactory::newSummaryInformation);
            DocumentSummaryInformation dsi = (DocumentSummaryInformation)getSummaryInformation(
                    dir, DocumentSummaryInformation.DEFAULT_STREAM_NAME, PropertySetFactory::newDocumentSummaryInformation);
            
            if(null != info){
                CaseInsensitiveMap summary = info.getSummaryInfo();
                Map<String, Consumer<String>> summarySetters = Map.of(
                        "author", si::setAuthor,
                        "title", si::setTitle,
                        "comments", si::setComments,
                        "subject", si::setSubject,
                        "keywords", si::setKeywords,
                        "category", dsi::setCategory,
                        "manager", dsi::setManager,
                        "company", dsi::setCompany
                );
                
                // addInfo and info store summary keys upper-cased, so each key is lowered to match
                // the setter map. Keys with no setter, such as SHEETS or SPREADSHEETTYPE, are
                // skipped.
                summary.forEach((key, value) -> {
                    Consumer<String> setter = summarySetters.get(((String) key).toLowerCase());
                    if (setter != null) {
                        setter.accept((String) value);
                    }
                });
            }
            // The edit time is set from the current clock, in milliseconds since the epoch, on
            // every write, with or without an ExcelInfo.
            si.setEditTime(Calendar.getInstance().getTime().getTime());
            
            si.write(dir, SummaryInformation.DEFAULT_STREAM_NAME);
            dsi.write(dir, DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            
            os = VFSFileFactory.getOutputStream(file);
            poifs.writeFilesystem(os);
            
        }
        
        catch(Exception e) {
            CFLogs.APPLICATION_LOG.warn(RB.getString(Excel.class,"DOCUMENT_PROPERTIES_UPDATE_WARNING",file));
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch(Exception ex) {
                
                }
            }
            if(os != null) {
                try {
                    os.close();
                }
                catch(Exception ex) {
                
                }
            }
        }
    }



	/**
	 * Builds the summary struct according to the format. HSSF values come from its OLE2 summary
	 * streams, XSSF values from its OPC core and extended properties, and SXSSF gets only its type
	 * and row window size. Missing values become empty strings. Every format then gets the sheet
	 * count, names and visibility from fillSheetsInfo.
	 */
	public static Struct info(ExcelInfo excel)
	{
		Struct infostruct = new Struct();

		Workbook workbook = excel.getWorkbook();
		String value;

		if (workbook instanceof HSSFWorkbook)
		{
			HSSFWorkbook hssfworkbook = (HSSFWorkbook) workbook;
			Date d;
			SummaryInformation summary = null;

			try
			{
				// A failure to read either summary stream is swallowed and leaves that stream
				// null, so a file without them still yields its sheet information.
				summary = hssfworkbook.getSummaryInformation();
			} catch (Exception e) {}

			DocumentSummaryInformation documentSummary = null;

			try
			{
				documentSummary = hssfworkbook.getDocumentSummaryInformation();
			} catch (Exception e) {}

			if (summary != null)
			{
				// SPREADSHEETTYPE is put only when the summary stream was read, so an HSSF book
				// without one lacks that key.
				infostruct.put("SPREADSHEETTYPE", "Excel");
				value = summary.getAuthor();
				infostruct.put("AUTHOR", value != null ? value : "");

				// HSSF dates are rendered with Date.toString, so they read differently from the
				// XSSF dates below, which use DATE_FORMAT.
				if ((d = summary.getCreateDateTime()) != null)
					infostruct.put("CREATIONDATE", d.toString());
				else
					infostruct.put("CREATIONDATE", "");

				// An edit time of 0 means the property is unset and gives an empty LASTEDITED.
				long l = summary.getEditTime();

				if (l != 0)
					value = new Date(l).toString();
				else
					value = "";


				infostruct.put("LASTEDITED", value != null ? value : "");
				if ((d = summary.getLastSaveDateTime()) != null)
					infostruct.put("LASTSAVED", d.toString());

				else
					infostruct.put("LASTSAVED", "");

				value = summary.getLastAuthor();
				infostruct.put("LASTAUTHOR", value != null ? value : "");

				value = summary.getTitle();
				infostruct.put("TITLE", value != null ? value : "");

				value = summary.getSubject();
				infostruct.put("SUBJECT", value != null ? value : "");

				value = summary.getKeywords();
				infostruct.put("KEYWORDS", value != null ? value : "");

				value = summary.getComments();
				infostruct.put("COMMENTS", value != null ? value : "");

			}
			if (documentSummary != null)
			{
				value = documentSummary.getCategory();
				infostruct.put("CATEGORY", value != null ? value : "");

				value = documentSummary.getCompany();
				infostruct.put("COMPANY", value != null ? value : "");

				value = documentSummary.getManager();
				infostruct.put("MANAGER", value != null ? value : "");
			}
		}
		else if (workbook instanceof XSSFWorkbook)
		{
			XSSFWorkbook xssfworkbook = (XSSFWorkbook) workbook;

			try
			{
				value = null;
				POIXMLProperties props = xssfworkbook.getProperties();
				PackagePropertiesPart partprops = props.getCoreProperties().getUnderlyingProperties();
				CTProperties extprops = props.getExtendedProperties().getUnderlyingProperties();
				infostruct.put("TITLE", partprops.getTitleProperty().orElse(""));
				infostruct.put("SUBJECT", partprops.getSubjectProperty().orElse(""));
				infostruct.put("CATEGORY", partprops.getCategoryProperty().orElse(""));
				// The OPC timestamp string is parsed into a date and rendered again in
				// DATE_FORMAT, year first with a 12-hour clock. An absent timestamp stays null and
				// becomes an empty string.
				value = partprops.getCreatedPropertyString();

				if (value != null)
				{
					OleDateTime parseDateTime = CFDateTimeParser.parseDateTime(value);
					synchronized (dateformatter) { value = dateformatter.format(parseDateTime); }
				}

				infostruct.put("CREATIONDATE", value != null ? value : "");
				infostruct.put("AUTHOR", partprops.getCreatorProperty().orElse(""));
				value = partprops.getModifiedPropertyString();

				if (value != null)
				{
					OleDateTime parseDateTime = CFDateTimeParser.parseDateTime(value);
					synchronized (dateformatter) { value = dateformatter.format(parseDateTime); }
				}

				infostruct.put("LASTEDITED", value != null ? value : "");
				infostruct.put("KEYWORDS", partprops.getKeywordsProperty().orElse(""));
				infostruct.put("LASTAUTHOR", partprops.getLastModifiedByProperty().orElse(""));
				infostruct.put("COMMENTS", partprops.getDescriptionProperty().orElse(""));
				value = extprops.getCompany();
				infostruct.put("COMPANY", value != null ? value : "");
				value = extprops.getManager();
				infostruct.put("MANAGER", value != null ? value : "");
			}
			catch (Exception e) {}

			// Any exception while reading XSSF properties stops the remaining keys from being
			// added, but the type is still recorded here.
			infostruct.put("SPREADSHEETTYPE", "Excel (2007)");
		}
		else if (workbook instanceof SXSSFWorkbook)
		{
			SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
			infostruct.put("SPREADSHEETTYPE", "Streaming");
			// Streaming books report no document properties, only their row access window size.
			infostruct.put("RANDOMACCESSWINDOWSIZE", sxssfWorkbook.getRandomAccessWindowSize());

		}

		fillSheetsInfo(infostruct, workbook);

		return infostruct;
	}

	/**
	 * Adds SHEETS as the count, SHEETNAMES as the names joined by commas in workbook order, and
	 * VISIBILITY mapping each name to POI's visibility constant name. Sheets "A" and "B" give
	 * "A,B". A workbook with no sheets gets only SHEETS, set to 0.
	 */
	private static void fillSheetsInfo(Struct infostruct, Workbook workbook)
	{
		int sheets = workbook.getNumberOfSheets();
		infostruct.put("SHEETS", sheets);
		if (sheets > 0)
		{
			Struct visibility = new Struct();
			String sheetname = workbook.getSheetName(0);
			visibility.put(sheetname, workbook.getSheetVisibility(0).toString());

			for (int i = 1; i < sheets; i++)
			{
				sheetname += "," + workbook.getSheetName(i);
				visibility.put(workbook.getSheetName(i), workbook.getSheetVisibility(i).toString());
			}

			infostruct.put("VISIBILITY", visibility);
			infostruct.put("SHEETNAMES", sheetname);
		}
	}



	public static byte[] readBinary(ExcelInfo excel)
	{
		Workbook workbook = excel.getWorkbook();
		// HSSF styles are optimised when near the limit, and the ExcelInfo's style cache is
		// cleared with them, so no cached style survives the optimisation.
		cleanStyles(workbook);
		excel.clearStyleMap();
		ByteArrayOutputStream out = null;

		try
		{
			out = new ByteArrayOutputStream();
			workbook.write(out);
		}
		catch (Exception e)
		{
			throw new SpreadSheetTag.SpreadSheetFunctionException("readBinary", e);
		}
		finally
		{
			if (out != null)
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					/* ignore */
				}
		}

		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
		// finally block.
		return out.toByteArray();
	}

	
	/**
	 * Describes the named sheet with its physical row count; a name the workbook lacks raises the
	 * invalid sheet name error.
	 */
	public ExcelInfo getExcelInfo(String name)
	{
		ExcelInfo excelinfo = new ExcelInfo(workbook);
		Sheet sheet = workbook.getSheet(name);

		if (null == sheet)
		{
			throw new SpreadSheetTag.ExcelInvalidSheetNameException(name);
		}

		excelinfo.setExcelRowCount(getRowCount(sheet));
		excelinfo.setExcelSheetName(name);
		excelinfo.setExcelSheetNumber(workbook.getSheetIndex(name));
		Struct i = info(excelinfo);

		if (i != null)
			excelinfo.setSummaryInfo(i);

		return excelinfo;

	}

	public ExcelInfo getExcelInfo(int sheetno)
	{
		int sheets = workbook.getNumberOfSheets();
		Sheet sheet = null;

		// A 0-based number past the last sheet is retried as a name one higher. With two sheets,
		// the number 4 looks for a sheet named "5" and raises the invalid name error if there is
		// none.
		if (sheetno >= sheets)
		{
			return(getExcelInfo("" + (sheetno + 1)));
		}

		sheet = workbook.getSheetAt(sheetno);

		if (null == sheet)
		{
			throw new SpreadSheetTag.ExcelInvalidSheetException(sheetno);
		}

		ExcelInfo excelinfo = new ExcelInfo(workbook);
		excelinfo.setExcelRowCount(getRowCount(sheet));
		excelinfo.setExcelSheetName(workbook.getSheetName(sheetno));
		excelinfo.setExcelSheetNumber(sheetno);

		Struct i = info(excelinfo);

		if (i != null)
			excelinfo.setSummaryInfo(i);

		return excelinfo;

	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	/**
	 * POI returns null for a row that was never created; callers check for it.
	 */
	private static Row getRowAt(Sheet sheet, int rownum)
	{
		return(sheet.getRow(rownum));
	}

	private static Cell getCellAt(Row row, int cellnum)
	{
		return(row.getCell(cellnum));
	}

	/**
	 * Counts rows that exist, not the last row number, so a sheet holding only rows 1 and 10 gives
	 * 2. A null sheet gives 0.
	 */
	private static int getRowCount(Sheet sheet)
	{
		if (sheet != null)
		{
			return(sheet.getPhysicalNumberOfRows());
		}
		return 0;
	}

	/**
	 * getLastCellNum is one past the last cell's index, so a row ending in column D reports 4 and
	 * the result is a column count from column A. Rows without cells report -1 and cannot beat the
	 * starting 0.
	 */
	public static int getColumnCount(Sheet sheet)
	{
		Iterator iter = sheet.iterator();
		int max = 0;

		while (iter.hasNext())
		{
			Row hssfrow = (Row) iter.next();
			int cells = hssfrow.getLastCellNum();

			if (max < cells)
				max = cells;
		}

		return max;
	}

	/**
	 * Returns null when the row, cell or comment is missing. ROW and COLUMN come from the
	 * comment's own position and are made 1-based.
	 */
	public static Struct getCommentAt(Row hssfRow, int column)
	{
		if (hssfRow == null)
			return null;

		Cell hssfCell = getCellAt(hssfRow, column);

		if (hssfCell == null)
			return null;

		Comment comment = hssfCell.getCellComment();

		if (comment == null)
			return null;

		Struct c = new Struct();
		String value;
		RichTextString rt;

		if ((value = comment.getAuthor()) != null)
			c.put("AUTHOR", value);
		else
			c.put("AUTHOR", "");

		c.put("COLUMN", comment.getColumn() + 1);
		c.put("ROW", comment.getRow() + 1);

		if ((rt = comment.getString()) != null)
			c.put("COMMENT", rt.getString());
		else
			c.put("COMMENT", "");

		return c;
	}

	public static String getFormulaAt(Row hssfRow, int column)
	{
		// The cell lookup runs before the try, so the row must not be null. Inside the try, a
		// missing cell, or a cell whose formula cannot be read (as POI reports for non-formula
		// cells), gives "".
		Cell hssfCell = getCellAt(hssfRow, column);
		String formula = "";

		try
		{

			if (hssfCell != null)

				formula = hssfCell.getCellFormula();

			return formula;

		}
		catch (Exception es)
		{
			return "";

		}

	}

	/**
	 * -5E-324 rounds to the negative of the smallest double, so this accepts zero and every
	 * positive value and rejects any negative serial.
	 */
	public static boolean isValidExcelDate(double value)
	{
		return value > -5E-324D;
	}

	/**
	 * Returns a cell's display text, or "" for a null row or a missing cell. Formula cells are
	 * computed only when this thread's evaluator was bound to the cell's own workbook. Other cells
	 * go through DataFormatter, with fallbacks for blank output and error cells.
	 */
	public static String getValueAt(Row hssfRow, int column)
	{
		String blankString = "";

		if (hssfRow != null)
		{
			Cell hssfCell = getCellAt(hssfRow, column);
			String content = blankString;
			DataFormatter formatter = new DataFormatter();

			if (hssfCell != null)
			{
				if (CellType.FORMULA == hssfCell.getCellType())
				{
					// The workbook is compared by identity, so an evaluator left behind by a read
					// of another workbook is never used for this one.
					Map.Entry<Workbook, FormulaEvaluator> bound = evaluator.get();
					if (bound != null && bound.getKey() == hssfCell.getSheet().getWorkbook())
					{
						try
						{
							content = formatter.formatCellValue(hssfCell, bound.getValue());
						}
						catch (Exception e)
						{
							// When evaluation or formatting fails, the cached result is tried
							// first as a number and then as a string; if both fail, the formula
							// text is shown.
							try
							{
								content = hssfCell.getNumericCellValue()
										+ blankString;
							}
							catch (Exception ee)
							{
								try
								{
									content = hssfCell.getStringCellValue() + blankString;
								}
								catch (Exception eee)
								{
									content = hssfCell.getCellFormula();
								}
							}
						}
					}
					else
					{
						// Without a matching evaluator, the formula itself is returned, for
						// example "SUM(A1:A3)" rather than its total.
						content = hssfCell.getCellFormula();
					}
				}
				else
				{
					try
					{
						try
						{
							// A DataFormatter failure is ignored and leaves the content blank,
							// which sends the cell to the fallbacks below.
							content = formatter.formatCellValue(hssfCell);
						} catch (Exception e) {}

						if (content.equalsIgnoreCase(blankString))
						{
							if (CellType.NUMERIC == hssfCell.getCellType())
							{
								// A number that DataFormatter rendered blank is formatted again
								// with the style's own format string through ExcelDataFormatter.
								String format = hssfCell.getCellStyle().getDataFormatString();
								double d = hssfCell.getNumericCellValue();
								ExcelDataFormatter excelFormatter = new ExcelDataFormatter(format);
								content = excelFormatter.format(d);
							}
							else if (CellType.STRING == hssfCell.getCellType())
							{
								RichTextString text = hssfCell.getRichStringCellValue();
								content = text.getString();
							}

						}

						else if (CellType.ERROR == hssfCell.getCellType())
						{
							// Error cells that DataFormatter rendered are replaced by the Excel
							// error literal, such as #DIV/0!.
							content = handleFormulaException(hssfCell);
						}
					}
					catch (Exception e)
					{
						content = handleFormulaException(hssfCell);
					}
				}
			}

			return content;
		}

		return blankString;
	}

	/**
	 * Turns an error cell's code into Excel's error text, with a generic message naming any other
	 * code. A cell that is not an error gives "", so a non-error cell whose formatting threw comes
	 * back blank.
	 */
	private static String handleFormulaException(Cell hssfCell)
	{
		if (CellType.ERROR == hssfCell.getCellType())
		{
			byte errorValue = hssfCell.getErrorCellValue();

			if (errorValue == FormulaError.DIV0.getCode()) return "#DIV/0!";
			else if (errorValue == FormulaError.NA.getCode()) return "#N/A";
			else if (errorValue == FormulaError.NAME.getCode()) return "#NAME?";
			else if (errorValue == FormulaError.NULL.getCode()) return "#NULL!";
			else if (errorValue == FormulaError.NUM.getCode()) return "#NUM!";
			else if (errorValue == FormulaError.REF.getCode()) return "#REF!";
			else if (errorValue == FormulaError.VALUE.getCode()) return "#VALUE!";
			else return "Unknown error value: " + errorValue + "!";
		}
		else
		{
			return "";
		}
	}

	/**
	 * Bounds are 1-based and inclusive, so rows 1 to 2 with columns 1 to 3 merge A1:C2. A reversed
	 * pair raises the invalid value error, which reports the two values given.
	 */
	public void mergeCells(ExcelInfo excelinfo, int rowfrom, int rowto, int colfrom, int colto)
	{
		if (colto < colfrom)
		{
			throw new SpreadSheetTag.MergeCellsInvalidValueException(colfrom, colto);
		}

		if (rowto < rowfrom)
		{
			throw new SpreadSheetTag.MergeCellsInvalidValueException(rowfrom, rowto);
		}

		Workbook book = excelinfo.getWorkbook();
		Sheet s = book.getSheet(excelinfo.getExcelSheetName());
		CellRangeAddress region = new CellRangeAddress(rowfrom - 1, rowto - 1, colfrom - 1, colto - 1);
		s.addMergedRegion(region);
		excelinfo.setExcelRowCount(getRowCount(s));
		excelinfo.setWorkbook(book);
	}

	/**
	 * All three sections are set on every call, so passing empty text clears a section.
	 */
	public static void setFooter(ExcelInfo excelinfo, String lfooter, String cfooter, String rfooter)
	{
		Workbook b = excelinfo.getWorkbook();
		Sheet s = b.getSheet(excelinfo.getExcelSheetName());
		Footer f = s.getFooter();
		f.setCenter(cfooter);
		f.setLeft(lfooter);
		f.setRight(rfooter);
	}

	public static void setHeader(ExcelInfo excelinfo, String lheader, String cheader, String rheader)
	{
		Workbook b = excelinfo.getWorkbook();
		Sheet s = b.getSheet(excelinfo.getExcelSheetName());
		Header h = s.getHeader();
		h.setCenter(cheader);
		h.setLeft(lheader);
		h.setRight(rheader);
	}

	/**
	 * Takes a 0-based row and returns one value per column from A through the last cell, with ""
	 * for cells never created. A missing row, or a row without cells, gives null.
	 */
	public String[] getValuesAt(Sheet sheet, int row)
	{
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			short lastcell = hssfrow.getLastCellNum();

			if (lastcell < 0)
				return null;

			// The array length is the row's last cell number, so a row whose only cell is in
			// column C gives three values, the first two "".
			String[] values = new String[lastcell];
			int index = 0;

			for (int cellindex = 0; cellindex < lastcell; cellindex++)
			{
				values[index] = getValueAt(hssfrow, cellindex);
				index++;
			}

			return values;
		}
		else
			return null;
	}

	/**
	 * Unlike the sheet overload, the array starts at the row's first cell, so cells in columns C
	 * to E give three values, not five. A row without cells reports -1 for both ends and gives an
	 * empty array.
	 */
	public String[] getValuesAt(int sheetno, int row)
	{
		Sheet sheet = workbook.getSheetAt(sheetno);
		CreationHelper createHelper = workbook.getCreationHelper();
		// Replaces this thread's evaluator with one for this workbook, so later getValueAt calls
		// on its rows evaluate formulas against it.
		evaluator.set(Map.entry(workbook, createHelper.createFormulaEvaluator()));
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			short firstcell = hssfrow.getFirstCellNum();
			short lastcell = hssfrow.getLastCellNum();
			String[] values = new String[lastcell - firstcell];
			int index = 0;

			for (int cellindex = firstcell; cellindex < lastcell; cellindex++)
			{
				values[index] = getValueAt(hssfrow, cellindex);
				index++;
			}

			return values;
		}
		else
			return null;

	}

	/**
	 * Columns are 1-based and values come back in the order asked, with "" for missing cells; a
	 * missing row gives null.
	 */
	public String[] getValuesAt(Sheet sheet, int row, Integer[] cols)
	{
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			String[] values = new String[cols.length];

			for (int i = 0; i < cols.length; i++)
			{
				int colnum = cols[i];
				values[i] = getValueAt(hssfrow, colnum - 1);
			}

			return values;
		}
		else
			return null;
	}

	/**
	 * startcol is 0-based and inclusive, while endcol is exclusive. The array is sized from the
	 * request before endcol is cut to the row's last cell, so asking for 0 to 5 on a row ending at
	 * index 2 returns five slots, the last two null.
	 */
	public String[] getValuesAt(Sheet sheet, int row, int startcol, int endcol)
	{
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			short lastcell = hssfrow.getLastCellNum();
			String[] values = new String[endcol - startcol];

			if (endcol > lastcell)
				endcol = lastcell;

			int index = 0;

			for (int cellindex = startcol; cellindex < endcol; cellindex++)
			{
				String value = getValueAt(hssfrow, cellindex);

				if (value != null)
				{
					values[index] = value;
					index++;
				}
			}

			return values;
		}
		else
			return null;
	}

	/**
	 * Writes one row per comma-separated string. A positive row is 1-based; otherwise writing
	 * starts after the last existing row, so with last index 4 the start is row 6, the 1-based row
	 * after it. An empty sheet keeps -1, so the first row is appended at row 1 and -1 + 3 then
	 * gives row 2 for the next. A null datatype entry reuses the previous row's types, so
	 * datatypes must be at least as long as rows.
	 */
	public static void addRows(ExcelInfo info, String[] rows, int row, int colnum, boolean insert, String[] datatypes)
	{
		int start = row;
		int datatypeIndex = 0;
		String lastdatatype = null;
		int sheetContainingRows = isSheetContainingRows(info);

		if (row > 0)
			sheetContainingRows = row;
		else if (sheetContainingRows >= 0)
			sheetContainingRows = sheetContainingRows + 2;

		for (String rowValue : rows)
		{
			String datatype = null;

			if (null != datatypes)
			{
				datatype = datatypes[datatypeIndex++];
			}

			if (null != datatype)
			{
				lastdatatype = datatype;
			}

			addRow(info, rowValue, sheetContainingRows, colnum, insert, lastdatatype);

			if (sheetContainingRows == -1)
				sheetContainingRows = sheetContainingRows + 3;
			else
				sheetContainingRows++;

			
		}

	}

	/**
	 * Returns the last row's 0-based index, or -1 when that row does not exist. That happens on an
	 * empty sheet, where getLastRowNum gives 0 and row 0 is absent.
	 */
	public static int isSheetContainingRows(ExcelInfo info)
	{
		Workbook book = info.getWorkbook();
		String sheetname = info.getExcelSheetName();
		Sheet sheet = book.getSheet(sheetname);
		int last = getLastRowNum(sheet);
		Row r = sheet.getRow(last);

		if (r == null)
			last = -1;

		return last;
	}

	/**
	 * Writes an optional header row of column names, then one row per query record. Cell types
	 * come from the query's column metadata unless dt gives a datatype string per record. A null
	 * parse result keeps the types of the record before. The system property
	 * coldfusion.spreadsheet.ignoreformat set to true replaces the types with an all-null array,
	 * so cells are typed by content. A positive row is 1-based and advances per record, while a
	 * negative one appends. The query is closed even on failure.
	 */
	public static void addRows(ExcelInfo info, QueryTable q, int row, int colnum, boolean insert, String[] dt, boolean includeColumnHeader)
	{
		Workbook book = info.getWorkbook();
		CreationHelper createHelper = book.getCreationHelper();
		String sheetname = info.getExcelSheetName();
		Sheet sheet = book.getSheet(sheetname);
		QueryTableMetaData metadata = q.getMeta();
		String[] cols = q.getColumnList();
		int len = cols.length;
		Integer[] datatypes = new Integer[len];
		Integer[] lastdatatype = new Integer[len];
		Integer[] defaultdatatype = new Integer[len];

		if (includeColumnHeader && cols != null && cols.length > 0)
		{
			// send regular strings.
			addRow(sheet, cols, row, colnum, createHelper, insert, info, datatypes);

			if (row > 0)
				row++;
		}

		// JDBC column indexes are 1-based, hence j + 1. A column whose type cannot be read stays
		// null and is typed by its content.
		for (int j = 0; j < cols.length; j++)
		{
			try
			{
				datatypes[j] = metadata.getColumnType(j + 1);
			}
			catch (Exception e) { /* ignore */ }
		}

		int dtpos = 0;

		try
		{
			while (!q.isLast())
			{
				coldfusion.sql.imq.Row r = q.getRow(q.getCurrentRow());
				String[] s = new String[len];

				for (int j = 0; j < cols.length; j++)
				{
					Object colValue = r.getColumn(j);

					if (colValue != null)
					{
						// A char[] value would print as an array identity under toString, so it is
						// turned into its text directly.
						if (colValue instanceof char[])
							s[j] = new String((char[]) colValue);
						else
							s[j] = colValue.toString();
					}
					else
						s[j] = "";
				}

				// dtpos advances once per record, so dt needs an entry for every record written.
				if (null != dt)
				{
					datatypes = getParsedDatatypes(dt[dtpos++], cols.length);

					if (null != datatypes)
					{
						lastdatatype = datatypes;
					}
				}
				else
				{
					lastdatatype = datatypes;
				}

				// The property is read for every record, so a change takes effect from the next
				// record written.
				String property = System.getProperty("coldfusion.spreadsheet.ignoreformat");

				if (property != null)
				{
					boolean ignoreFormat = Boolean.parseBoolean(property);

					if (ignoreFormat)
					{
						lastdatatype = defaultdatatype;
					}
				}

				addRow(sheet, s, row, colnum, createHelper, insert, info, lastdatatype);

				if (row > 0)
					row++;

				q.next();
			}
		}
		finally
		{
			q.close();
		}

		info.setExcelRowCount(getRowCount(sheet));
	}

	/**
	 * Appends one comma-separated row after the last row, starting at column A and typing cells by
	 * content.
	 */
	public void addRow(ExcelInfo info, String row, boolean insert)
	{
		addRow(info, row, -1, 0, insert, null);
	}

	public static void autoResize(ExcelInfo excelObj, Object autosize)
	{
		autoResize(excelObj, false, autosize);
	}


	/**
	 * Resizes every sheet in the workbook, not only the current one. The ignore list holds 1-based
	 * column numbers.
	 */
	public static void autoResize(ExcelInfo excelObj, boolean useMergedColumns, Object autosize)
	{
		Workbook workbook = excelObj.getWorkbook();
		ArrayList ignore_columns = excelObj.getIgnoreColumnsForAutoResize();
		int numberOfSheets = workbook.getNumberOfSheets();
		Sheet sheet = null;

		for (int i = 0; i < numberOfSheets; i++)
		{
			sheet = workbook.getSheetAt(i);
			autoResize(sheet, useMergedColumns, ignore_columns, autosize);
		}
	}


	

       
    /**
     * autosize is either a boolean or a FastArray of 1-based column numbers as strings. With a
     * boolean, false returns at once and true sizes every column up to getColumnCount. With an
     * array, ["2","4"] sizes only indexes 1 and 3. ignore_columns is checked with boxed Integers,
     * so it must hold Integer values to match.
     */
    public static void autoResize(Sheet sheet, boolean useMergedColumns, ArrayList ignore_columns, Object autosize)
    {
        FastArray cols = null;
        if(CFPage.IsBoolean(autosize))
        {
            boolean isautosize = Cast._boolean(autosize);
            if(!isautosize)
            {
                return;
            }
        }else{
            cols = (FastArray) autosize;
            
        }
        
        int columns = getColumnCount(sheet);
        for (int i = 0; i < columns; i++)
        {
            if (cols == null || cols.contains("" + (i + 1)))
            {
                if(ignore_columns != null ) {
                    if(!ignore_columns.contains(i+1)) {
                        sheet.autoSizeColumn(i, useMergedColumns);
                    }
                }else {
                    sheet.autoSizeColumn(i, useMergedColumns);
                }
            }
        }
     }      
     
    /**This function will add a new row in an excel sheet.
     */
    public static void addRow(ExcelInfo info, String row, int rownum, int colnum, boolean insert, String datatype) 
    {
        //handle comma
        String[] strArray = getParsedValue(row);
        // Types are parsed against the number of values found, so a rule naming column 3 on a
        // two-value row is rejected as out of range.
        Integer[] datatypeArray = getParsedDatatypes(datatype, strArray.length);
        addRow(info, strArray, rownum, colnum, insert, datatypeArray);
    }
    
    /**
     * Parses rules separated by semicolons, each a type name with optional 1-based columns and
     * ranges after a colon. "DATE:1;NUMERIC:2-3;STRING" on five values gives DATE, NUMERIC,
     * NUMERIC, STRING, STRING as SQL codes. A rule without columns fills only the columns still
     * unset. A later rule overwrites an earlier one for the same column. Columns left null are
     * typed by content, and a null or blank string returns null.
     */
    public static Integer[] getParsedDatatypes(String datatype, int size) 
    {
        if(null != datatype && !"".equals(datatype.trim()))
        {
            Integer [] intList = new Integer[size];
            int typeIndex = 0;
            String[] dtsplit = datatype.split(";");
            for(String type : dtsplit)
            {
                typeIndex++;
                String [] split = type.trim().split(":");              
                // Only one colon is allowed, so "DATE:1:2" is rejected.
                if(split.length > 2)
                {
                    throw new SpreadSheetTag.ExcelInvalidDatatypevalueException(datatype);
                }
                else
                {
                    String dt = split[0].trim();
                    if(!isValidDatatype(dt))
                    {
                       
                        throw new SpreadSheetTag.ExcelInvalidDatatypeException(dt);
                    }
                    if(split.length == 1)
                    {
                        // A bare type anywhere but in the last rule is rejected, so
                        // "STRING;DATE:1" fails while "DATE:1;STRING" works.
                        if(typeIndex != dtsplit.length)
                        {                         
                            throw new SpreadSheetTag.ExcelNoColumnDatatypeException(dt);
                        }
                        for(int i=0; i<size; i++)
                        {
                            if(intList[i] == null)
                            {
                                intList[i] = DATATYPESTRINGMAPPER.get(dt);
                            }
                        }
                    }
                    else
                    {
                        String[] colsplit = split[1].trim().split(",");
                        for(String s : colsplit)
                        {
                            int pos = -1;
                            if(s.contains("-"))
                            {
                                String[] hyphensplit = s.split("-");                               
                                try
                                {
                                    int startindex = Integer.parseInt(hyphensplit[0].trim());
                                    int lastindex = Integer.parseInt(hyphensplit[1].trim());
                                    // A range needs start below end and both within 1 to size, so
                                    // "2-2" and "0-3" are rejected; a single column must be
                                    // written without a hyphen.
                                    if(lastindex <= startindex || startindex < 1 || lastindex > size)
                                    {                                    
                                        throw new SpreadSheetTag.ExcelInvalidDatatypeRangeNumberException(s);
                                    }
                                    for(int k=startindex; k<=lastindex; k++)
                                    {
                                        intList[k-1] = DATATYPESTRINGMAPPER.get(dt);
                                    }
                                   
                                }catch(NumberFormatException e)
                                {                                    
                                    throw new SpreadSheetTag.ExcelInvalidDatatypeRangeNumberException(s);
                                }
                            }
                            else
                            {
                                try
                                {
                                    // A single column must lie between 1 and the value count; "0"
                                    // or a non-number raises the column-number error.
                                    pos = Integer.parseInt(s.trim());                                
                                    if(pos > size || pos < 1)
                                    {                                    
                                        throw new SpreadSheetTag.ExcelInvalidDatatypeColNumberException(s);
                                    }
                                }catch(Exception e)
                                {                               
                                    throw new SpreadSheetTag.ExcelInvalidDatatypeColNumberException(s);
                                }
                                intList[pos-1] = DATATYPESTRINGMAPPER.get(dt);
                            }
                        }
                    }
                }
            }  
            return intList;
        }
        return null;
    }

    /**
     * Accepts the three names without regard to case.
     */
    private static boolean isValidDatatype(String dt) {
        for (String datatype : DATATYPESTRINGMAPPER.keySet()) {
            if (datatype.equalsIgnoreCase(dt)) {
                return true;
            }
        }
        return false;
    }
    
     
    /**This function will add a new row at the end of an existing excel sheet.
     */
    public void addRow(ExcelInfo info, String[] row, boolean insert) 
    {
        // Same as the string overload, with values already split: they are appended after the last
        // row from column A and typed by content.
        addRow(info, row, -1/*rownum*/, 0/*colnum*/, insert/*insert*/, null/*datatypes*/);        
    }
    
    /**
     * Writes values into one row. A negative rownum appends: getLastRowNum gives 0 for an empty
     * sheet, and a missing row 0 means nothing is there yet, so writing starts at row 0; otherwise
     * it goes at last + 1. A positive rownum is 1-based. A colnum above 0 is the 1-based first
     * column, and 0 starts at column A. A null datatypes array, or a null entry in it, types that
     * cell by its content.
     */
    public static void addRow(Sheet sheet, String[] row, int rownum, int colnum, CreationHelper createHelper, boolean insert, ExcelInfo info, Integer[] datatypes)
    {
        int last = getLastRowNum(sheet);
        Row r = sheet.getRow(last);
        if (rownum < 0) 
        {
            if (last == 0 && r == null) 
            {
                rownum = last;
            } else 
            {
                rownum = last + 1;
            }
        } else 
        {
            rownum--;
        }
        // When the target row exists and insert is set, the row and every row below shift down by
        // one, carrying their heights. Without insert, the row and all its cells are dropped
        // before it is created again.
        r = sheet.getRow(rownum);
        if (r != null) 
        {
            if (insert) 
            {
                sheet.shiftRows(rownum, last, 1, true, true);
            } 
            else 
            {
                sheet.removeRow(r);
            }
        }
        r = sheet.createRow(rownum);
        if(colnum > 0) 
        {
          colnum--;
        }
        for (int index = 0; index < row.length; index++) 
        {
            Cell c = r.createCell(colnum+index);
            String value = row[index];
            // A null value gets a blank cell, through createNonNumericCell's handling of "".
            if(null == value)
            {
                createNonNumericCell(info, c, "", createHelper);
            }
            else
            {
                try 
                {
                    boolean attemptDouble = true;
                    String tmpValue = value.trim();
                    Integer type = null;
                    if(null != datatypes){
                        type = datatypes[index];
                    }
                    if(null == type){
                        if(tmpValue.length() > 0)
                        {
                            // Java's parseDouble accepts type suffixes, so "10d" or "2f" would
                            // become numbers, as would "NaN" or "Infinity"; requiring a final
                            // digit keeps them as text. "12" and "1e5" still parse. For "",
                            // attemptDouble stays true and the failed parse leads to a blank cell.
                            if(!Character.isDigit(tmpValue.charAt(tmpValue.length()-1))){
                                //last character is not a digit, this is not a number
                                attemptDouble = false;
                            }                      
                        }
                        if(attemptDouble){
                            double i = Double.parseDouble(value);
                            createNumericCell(c, i);
                        }else{
                            createNonNumericCell(info, c, value, createHelper);
                        }
                    }else{
                        // A NUMERIC datatype on a value that is not a number throws
                        // NumberFormatException here, and the catch below types the value by
                        // content instead.
                        createDatatypeAwareCell(type, c, value, createHelper, info);
                    }
                }
                 catch (NumberFormatException e) 
                 {
                     createNonNumericCell(info, c, value, createHelper);
                 }
            }
        }
    }

    /**
     * Non-empty text becomes a date cell when DateUtils recognises it as a date. Values ending in
     * "a" or "p" in either case, such as "Alpha" or "3p", stay text without a date check. An empty
     * value gives a blank cell.
     */
    private static void createNonNumericCell(ExcelInfo info, Cell c, String value, CreationHelper createHelper) 
    {
        if(!(value.equalsIgnoreCase("")))
        {
            String lValue = value.toLowerCase();
            if (!lValue.endsWith("p") && !lValue.endsWith("a") 
                    && DateUtils.isDate(value.trim()))
            {
                createDateCell(info, c, value, createHelper);   
            }
            else
            {
                createStringCell(c, value, createHelper);
            }                     
        }
        else
        {
            createBlankCell(c,createHelper);
        }    
    }
    
    private static void createNumericCell(Cell c, double value) 
    {
        c.setCellType(CellType.NUMERIC);                    
        c.setCellValue(value);
    }

    /**
     * Parses the value, writes it as a date serial, and gives the cell a style whose number format
     * is inferred from how the text was written. Styles are cached in the ExcelInfo per format
     * index, so every date with the same format shares one style instead of adding one per cell.
     */
    private static void createDateCell(ExcelInfo info, Cell c, String value, CreationHelper createHelper) 
    {
        Workbook book = info.getWorkbook();
        c.setCellType(CellType.NUMERIC);                            
        Date date = DateUtils.parseDateTime(value);
        // A parsed date on 1899-12-30 is moved two days later, to 1900-01-01, the date
        // isDefaultDate matches.
        if (DateUtils.getYear(date) == 1899 && DateUtils.getMonth(date)== 12 && DateUtils.getDayOfMonth(date) == 30) {
            date = DateUtils.addDate("d",2,date);
        }
        // Date.getYear counts from 1900, so any date before 1900 goes in as text instead of a
        // serial.
        if(date.getYear()<0){
            createStringCell(c, value, createHelper);
            return;
        }
        c.setCellValue(date);
        CellStyle cs = null;
        short poiformat = getDateFormat(value, date, createHelper);
        cs = info.getCellStyleForDateCell(poiformat);
        if (cs == null)
        {
            cs = book.createCellStyle();
            cs.setDataFormat(poiformat);
            info.setCellStyleForDateCell(poiformat, cs);
        }
        c.setCellStyle(cs);
    }

    /**
     * Infers a format by matching each digit group of the text against the parsed date's fields.
     * The tests run in order: day, month, year, then hour in 24- or 12-hour form, minute and
     * second. A two-digit group matches the end of the year and still gives yyyy. For groups month
     * 3, day 15 and a four-digit year in that order, the result is mm, dd, yyyy, and the format is
     * "mm/dd/yyyy" followed by a space. When day and month are equal, the first group becomes dd.
     * With fewer than three date parts and fewer than two time parts, the default "mm/dd/yyyy" is
     * used.
     */
    private static short getDateFormat(String dateValue, Date dateObj, CreationHelper createHelper) 
    {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);
        
        short day = (short) (cal.get(Calendar.DATE));         
        short month = (short) (cal.get(Calendar.MONTH)+1); //starts from 0-11
        short year = (short) (cal.get(Calendar.YEAR));           
        short hour = (short) (cal.get(Calendar.HOUR_OF_DAY));
        short hour12 = (short) (cal.get(Calendar.HOUR));
        short minute = (short) (cal.get(Calendar.MINUTE));
        short second = (short) (cal.get(Calendar.SECOND));
        
        StringBuilder buf = new StringBuilder();
        
        ArrayList<String> formatArray = new ArrayList<String>();
        ArrayList<String> formatTimeArray = new ArrayList<String>();
        
        String formatTimeStr = "";
        String formatStr = "";
         
        boolean dayAdded = false;
        boolean monthAdded = false;
        boolean yearAdded = false;
        boolean hourAdded = false;
        boolean minuteAdded = false;
        boolean secondAdded = false;
               
        dateValue = dateValue.trim();
        // For 1900-01-01, which isDefaultDate matches, the day and month tests inside the loop are
        // skipped, so time digits are not taken for date parts.
        boolean defaultDate = isDefaultDate(dateObj);
        //not checking for invalid string
        //if invalid date, would have been caught in isDate check
        for(int i=0; i<dateValue.length(); i++)
        {
            char ch = dateValue.charAt(i);            
            // A non-digit ends the current group. Empty groups, from separators next to each
            // other, are skipped by the parse failure below.
            if(!Character.isDigit(ch))
            {
                try
                {
                    short value;
                    try{
                        value = Short.parseShort(buf.toString());
                    }catch(NumberFormatException e){
                        // empty or non-numeric token
                        continue;
                    }
                    if(value == day && !dayAdded && !defaultDate)
                    {
                            formatArray.add("dd");
                            dayAdded = true;
                    }
                    else if(value == month && !monthAdded && !defaultDate)
                    {                   
                        formatArray.add("mm");
                        monthAdded = true;
                    }
                    else if(value == year || ( (""+year).endsWith(buf.toString()) && !yearAdded ) && !defaultDate)
                    {
                        formatArray.add("yyyy");
                        yearAdded = true;
                    }
                    else if((value == hour || value == hour12) && !hourAdded)
                    {
                        formatTimeArray.add("h");
                        hourAdded = true;
                    }
                    else if(value == minute && !minuteAdded)
                    {
                        formatTimeArray.add("mm");
                        minuteAdded = true;
                    }
                    else if(value == second && !secondAdded)
                    {
                        formatTimeArray.add("ss");
                        secondAdded = true;
                    }                  
                }catch(Exception e)
                {
                    return getDefaultFormat(createHelper);
                }
                buf = new StringBuilder();
            }
            else
            {
                buf.append(ch);
            }
        }
        // The final group has no separator after it and is matched here, with the same order of
        // tests.
        if(buf.length() > 0)
        {
            try{
                short value = Short.parseShort(buf.toString());
                if(value == day && !dayAdded)
                {                    
                        formatArray.add("dd");                    
                }
                else if(value == month && !monthAdded)
                {                    
                    formatArray.add("mm");                   
                }
                else if(value == year && !yearAdded)
                {                    
                    formatArray.add("yyyy");                    
                }
                else if(value == hour && !hourAdded)
                {                   
                    formatTimeArray.add("h");                    
                }
                else if(value == minute && !minuteAdded)
                {                 
                    formatTimeArray.add("mm");                    
                }
                else if(value == second && !secondAdded)
                {                  
                     formatTimeArray.add("ss");                    
                }
            }catch(Exception e)
            {
                return getDefaultFormat(createHelper);
            }
        }
        if(formatArray.size() < 3 && formatTimeArray.size() < 2)
        {
            return getDefaultFormat(createHelper);
        }
        // Date parts are joined in the order they were found, so text written day first yields
        // "dd/mm/yyyy".
        if(formatArray.size() >= 3)
        {
                formatStr = formatArray.get(0) + "/" + formatArray.get(1) + "/" + formatArray.get(2);
        }
        if(formatTimeArray.size() >= 2)
        {
                // The time part is added only when the hour, minute or second is non-zero. Two
                // time parts with hour 10 and minute 0 give "h:mm", while a midnight time adds
                // nothing.
                if(formatTimeArray.size() == 2 && (hour != 0 || minute != 0) )
                {
                    formatTimeStr = formatTimeArray.get(0) + ":" + formatTimeArray.get(1);
                }
                else if(formatTimeArray.size() == 3 && (hour != 0 || minute != 0 || second != 0))
                {
                    formatTimeStr = formatTimeArray.get(0) + ":" + formatTimeArray.get(1) + ":" + formatTimeArray.get(2);
                }
        }
       
        // The date and time parts are joined by a space, kept even when one side is empty.
        // getFormat registers the string if the workbook does not have it yet.
        return createHelper.createDataFormat().getFormat(formatStr + " " + formatTimeStr);
    }    

    /**
     * Date.getYear counts from 1900 and getMonth from 0, so this matches 1 January 1900, the date
     * createDateCell moves 1899-12-30 to.
     */
    private static boolean isDefaultDate(Date dateObj) 
    {
        int year = dateObj.getYear();
        int month = dateObj.getMonth();
        int day = dateObj.getDate();
        return (year == 0 && month == 0 && day == 1);       
    }

    private static short getDefaultFormat(CreationHelper createHelper) 
    {
        return createHelper.createDataFormat().getFormat("mm/dd/yyyy");
    }

    /**
     * A rich text value keeps the cell a string even when the text looks like a number.
     */
    private static void createStringCell(Cell c, String value, CreationHelper createHelper) 
    {
        c.setCellType(CellType.STRING);                    
        RichTextString str = createHelper.createRichTextString(value);
        c.setCellValue(str);
    }
    
    private static void createBlankCell(Cell c, CreationHelper createHelper)
    {
        c.setCellType(CellType.BLANK);
        c.setCellValue(createHelper.createRichTextString(""));
    }

    /**
     * Refused while the under-process flag is set, as it is during a row processor's call. Every
     * failure, that refusal included, is wrapped as an addRow error. The row count is refreshed
     * after a successful write.
     */
    public static void addRow(ExcelInfo info, String[] row, int rownum, int colnum, boolean insert, Integer[] datatypes) 
    {
        try
        {
            if (info.isUnderProcess())
            {
                throw new SpreadSheetTag.ExcelInvalidOperationWhileProcessingException("addRow");
            }
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            CreationHelper createHelper = book.getCreationHelper();
            
            addRow(sheet, row, rownum, colnum, createHelper, insert, info, datatypes);
            
            info.setExcelRowCount(getRowCount(sheet));
        }catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("addRow", e);
        }
    }
    
     /**
      * A row and column of -1 start at the first row and put the values in the column after that
      * row's last cell.
      */
     public static void addColumn(ExcelInfo info, String column, String datatype) 
     {
        addColumn(info, column, -1, -1, true, datatype);
     }
    
     /**
      * Values come from the same comma and quote parsing as rows, and their types are parsed
      * against the value count.
      */
     public static void addColumn(ExcelInfo info, String column, int rownum, int colnum, boolean insert, String datatype)
     {        
        String[] strArray = getParsedValue(column);
        Integer[] dtArray = getParsedDatatypes(datatype, strArray.length);
        addColumn(info, strArray, rownum, colnum, insert, dtArray);
     }
     
     /**
      * Decides whether a comma-split field opens a quoted value. A field that both starts and ends
      * with a quote, such as 'x', stands alone. Otherwise the field must start with a quote and
      * must not already be inside a quoted run. It must also not be the last field, must have at
      * least two quotes left to read, and must be followed by a field that does not start with a
      * quote.
      */
     private static boolean canParse(String currentString, String next, int currentIndex, int totalLength, int count, boolean parsed)
     {
         if(currentString.startsWith("'") && currentString.endsWith("'"))
         {
             return (!parsed); 
         }
         return (!parsed && count > 1 && (currentIndex + 1) != totalLength && currentString.startsWith("'") && !next.startsWith("'"));
     }
     
     /**
      * Splits a comma list, letting single quotes group text that contains commas. "1,'a,b',3"
      * gives 1, a,b and 3, and "'x',2" gives x and 2. With one quote or none, the text is split on
      * commas alone, so "it's,3" keeps its apostrophe. Java's split drops trailing empty fields,
      * so "1,2," gives two values, while "" gives one empty value.
      */
     private static String [] getParsedValue(String value) 
     {
        ArrayList<String> s1 = new ArrayList<String>();
        String [] s = value.split(",");
        
        int count = value.replaceAll("[^']","").length();
        if(count <= 1)
        {
            for(String temp : s)
            {
                s1.add(temp);
            }
        }
        else
        {
            boolean parsed = false;
            StringBuilder temp = null;
            for(int i=0; i<s.length; i++) 
            {
                String tempStr = s[i]; 
                String next = "";
                if(i+1 < s.length)
                {
                    next = s[i+1];
                }

                if(canParse(tempStr, next, i, s.length, count, parsed))
                {
                    // An opening field without a closing quote starts a buffer holding the field
                    // minus its first quote; a field that closes itself loses both quotes.
                    if(!tempStr.endsWith("'"))
                    {
                        parsed = true;
                        temp = new StringBuilder();
                        temp.append(tempStr.replaceFirst("'",""));
                    }
                    else
                    {
                        tempStr = tempStr.replaceFirst("'","");
                        if(!tempStr.equals(""))
                        {
                            tempStr = tempStr.substring(0, tempStr.length()-1);
                        }
                    }
                }
                else if(parsed)
                {
                    // A field ending in a quote closes the run; its text, minus that quote, is
                    // added after a comma.
                    if(tempStr.endsWith("'"))
                    {
                        if(temp != null)
                        {
                            temp.append("," + tempStr.substring(0, tempStr.length()-1));
                        }
                        parsed = false;
                    }
                    else
                    {
                        if(temp != null)
                        {
                            temp.append("," + tempStr);
                        }
                    }
                }

                // The buffer is flushed when the run closes or at the last field, so an unclosed
                // run still yields its joined text.
                if(!parsed || i+1 == s.length)
                {
                    if(temp != null)
                    {
                        s1.add(temp.toString());
                        temp = null;
                    }
                    else
                    {
                        s1.add(tempStr);
                    }
                }
                // Tracks how many quotes remain in the fields still to read, counting this field's
                // quotes as read, stripped or not.
                count -= s[i].replaceAll("[^']","").length();
            }
        }
        
        String[] strArray = new String[s1.size()];
        s1.toArray(strArray);
        return strArray;
     }
        
    // Shifts rows from "from" to "to" by unit; a negative "to" means up to the last row.
    public static void shiftRows(ExcelInfo info, int from, int to, int unit)
    {
        try
        {
            // A unit of 0 does nothing; a positive unit moves rows down and a negative one moves
            // them up. From 3 to 5 with unit 2 moves rows 3 to 5 to rows 5 to 7. Any failure is
            // reported as an invalid row argument.
            if (unit != 0) {
                Workbook book = info.getWorkbook();
                String sheetname = info.getExcelSheetName();
                Sheet sheet = book.getSheet(sheetname);

                if (to < 0) {
                    to = getLastRowNum(sheet);
                } else {
                    to--;
                }

                // note that "to" in shiftRows is inclusive!
                sheet.shiftRows(from - 1, to, unit);
                info.setExcelRowCount(getRowCount(sheet));
            }
        }catch(Exception e)
        {
            throw new SpreadSheetTag.ExcelInvalidArgumentRowException(e);
        }
    }
    //overloaded method with no "to" argument, default to last row
    public static void shiftRows(ExcelInfo info, int from, int unit)
    {
        try
        {
            if (unit != 0) {
                // -1 asks the full overload to run to the last row.
                shiftRows(info, from, -1, unit);
            }
        }catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("shiftRows", e);
        }
    }
    
    /**
     * -1 lets each row use its own last cell as the end of the shift.
     */
    public static void shiftColumns(ExcelInfo info, int from, int unit)
    {
        try
        {
            if (unit != 0) {
                shiftColumns(info, from, -1, unit);
            }
        }catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("shiftColumns", e);
        }
    }
        
    /**
     * Copies the value by type, reading date-formatted numbers as dates so the target gets the
     * same serial; blank cells copy no value. The source's hyperlink, style and comment are then
     * set on the target as they are.
     */
    private static void copyCell(Cell fromcell, Cell tocell)
    {            
        CellType celltype = fromcell.getCellType();
        if(celltype == CellType.NUMERIC)
        {
            Date d;
            if(DateUtil.isCellDateFormatted(fromcell) && (d = fromcell.getDateCellValue()) != null)
            {
                tocell.setCellValue(d);
            }
            else
            {
                    tocell.setCellValue(fromcell.getNumericCellValue());
            }
        }
        else if(celltype == CellType.BOOLEAN)
        {
             tocell.setCellValue(fromcell.getBooleanCellValue());
        }
        else if(celltype == CellType.ERROR)
        {
            tocell.setCellErrorValue(fromcell.getErrorCellValue());
        }
        else if(celltype == CellType.FORMULA)
        {
            tocell.setCellFormula(fromcell.getCellFormula());
        }
        else if(celltype == CellType.STRING)
        {
            tocell.setCellValue(fromcell.getRichStringCellValue());
        }
        Hyperlink hyper;
        if((hyper = fromcell.getHyperlink()) != null)
        {
            tocell.setHyperlink(hyper);
        }
        CellStyle style;
        if((style = fromcell.getCellStyle()) != null)
        {
            tocell.setCellStyle(style);
        }
        Comment comment;
        if((comment = fromcell.getCellComment()) != null)
        {
            tocell.setCellComment(comment);
        }
    }    

    /**
     * The target must be a free, non-negative column. Shifting column A left gives the invalid
     * cell error, and an occupied target gives the invalid argument error. Cells moved before the
     * error stay moved.
     */
    private static void moveCell(Row row, Cell cell, int column) 
    {
        if(column < 0)
        {
            throw new SpreadSheetTag.ExcelInvalidCellValue();
        }        
        Cell c1 = row.getCell(column);
        if(c1 == null)
        {
            c1 = row.createCell(column, cell.getCellType());
            copyCell(cell, c1);
            row.removeCell(cell);
        }
        else
        {
            throw new SpreadSheetTag.ExcelInvalidArgumentException(column);
        }
    }
    
    /**
     * Regions lying wholly within fromcol..tocol are shifted by unit. They are removed from the
     * highest index down, so each removal leaves the lower indexes still naming the same regions.
     * This relies on address holding the regions in POI's index order from before any change.
     */
    private static void updateNewMergedRegion(Sheet s, CellRangeAddress[] address, int fromcol, int tocol, int unit)
    {
        CellRangeAddress r = null;
        ArrayList<Integer> mergedIndices = new ArrayList<Integer>();
        for(int i =0; i < address.length; i++)
        {
            
            r = address[i];
            if( r.getFirstColumn() >= fromcol && r.getLastColumn() <= tocol)
            {
                mergedIndices.add(i);
            }
        }
        if(mergedIndices.size() == 0){
            return;
        }
        Collections.reverse(mergedIndices);
        for(int mergedIndex : mergedIndices)
        {
            s.removeMergedRegion(mergedIndex);
            r = address[mergedIndex];
            int orig = r.getFirstColumn();
            r.setFirstColumn(orig + unit);
            orig = r.getLastColumn();
            r.setLastColumn(orig + unit);
            s.addMergedRegion(r);
        }
    }
    
    /**
     * Reads widths for an inclusive column range. A negative end runs to getColumnCount, one past
     * the last used index, so one extra column is read.
     */
    private static ArrayList<Integer> getOriginalWidth(Sheet s, int fromcol, int tocol)
    {
        if(tocol < 0)
        {
            tocol = getColumnCount(s);
        }
        ArrayList<Integer> width = new ArrayList<Integer>();
        for(int i = fromcol; i <= tocol; i++)
        {
            width.add(s.getColumnWidth(i));
        }
        return width;
    }    
    
    /**
     * Writes each saved width unit columns away, using the same range rule as getOriginalWidth.
     * All widths were read beforehand, so overlapping source and target columns get the original
     * values.
     */
    private static void applyWidth(Sheet s, int fromcol, int tocol, int unit, ArrayList<Integer> width)
    {
        if(tocol < 0)
        {
            tocol = getColumnCount(s);
        }
        int index = 0;
        for(int i = fromcol; i <= tocol; i++)
        {
            s.setColumnWidth(i + unit, width.get(index++));
        }
    }    

    /**
     * Moves the cells of columns from..to by unit in every row, after moving column widths, and
     * then shifts the merged regions inside the range. from is 1-based and to is 1-based
     * inclusive; a negative to means each row's own last cell.
     */
    public static void shiftColumns(ExcelInfo info, int from, int to, int unit)
    {
        if(unit != 0)
        {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            int startrow = getFirstRowNum(sheet);
            int lastrow = getLastRowNum(sheet);
            from--;
            if(to > 0){
                to--;
            }
            int to_save = to;
            int maxcol = to;
            CellRangeAddress[] mergedRegions = getMergedRegions(sheet);
            ArrayList<Integer> widths = getOriginalWidth(sheet, from, to);
            applyWidth(sheet, from, to, unit, widths);
            
            for(int j = startrow; j <= lastrow; j++)
            {                
                Row row = sheet.getRow(j);
                to = to_save;
                if(row != null)
                {
                    // A right shift walks from the right end leftwards, and a left shift from the
                    // left end rightwards, so no cell is moved onto one not yet moved. Shifting
                    // columns 2 to 3 by 1 moves C to D before B to C.
                    if(unit > 0)
                    {
                        if(to < 0)
                        {
                            to = row.getLastCellNum();
                        }
                        // maxcol keeps the widest end seen across rows, so the merged-region
                        // update covers every row's range.
                        if(to > maxcol)
                        {
                            maxcol = to;
                        }
                        for(int k = to; k >= from ; k--)
                        {
                            Cell c = row.getCell(k);
                            if (c != null)
                            {
                                moveCell(row, c, k + unit);
                            }
                        }
                    }
                    else
                    {
                        if(to < 0)
                        {
                            to = row.getLastCellNum();
                        }
                        if(to > maxcol)
                        {
                            maxcol = to;
                        }
                        for(int k = from; k <= to; k++)
                        {
                            Cell c = row.getCell(k);
                            if(c != null)
                            {
                                moveCell(row, c, k + unit);
                            }
                        }
                    }
                }
            }
            if(mergedRegions.length > 0)
            {                
                updateNewMergedRegion(sheet, mergedRegions, from, maxcol, unit);             
            }
            info.setExcelRowCount(getRowCount(sheet));
        }
    }




 

  /**
   * With insert and a positive column, cells from that column on are first shifted right by one,
   * so nothing is overwritten. Otherwise the values are written over the cells already there.
   * Failures are wrapped as an addColumn error.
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
   * Writes values down one column, one per row from the start row. A negative rownum starts at the
   * first row; otherwise rownum is 1-based. A negative colnum puts the values after the start
   * row's last cell, 0 uses column A, and a positive value is 1-based. A start row that does not
   * exist is created with an empty cell at A, and a negative colnum then means column A.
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
    if (row == null) {
      row = sheet.createRow(startrow);
      row.createCell(0);
      if (colnum < 0)
        colnum = 0;
    }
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
      // Without a type, the whole value is tried as a number. Unlike addRow there is no
      // final-digit check, so "10d" becomes 10.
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
            // Width grows by 160 units per character, so 10 characters give 1600, up to the widest
            // column a sheet takes. The column is widened to 1601 only when it is currently
            // narrower.
            int len = (int) Math.min(value.length() * 8 / 0.05, MAX_WIDTH - 1);
            if (colwidth < len)
              sheet.setColumnWidth(colnum, (len + 1));
            c1.setCellType(CellType.STRING);
          } else {
            c1.setCellValue(createHelper.createRichTextString(""));
            c1.setCellType(CellType.BLANK);
          }

        }
      } else {
        // A NUMERIC type on text fails the parse, and the value is typed by content instead, which
        // may make it a date.
        try {
          createDatatypeAwareCell(type, c1, value, createHelper, info);
        } catch (NumberFormatException e) {
          createNonNumericCell(info, c1, value, createHelper);
        }

      }
      index++;

    }
    info.setExcelRowCount(getRowCount(sheet));
  }

  /**
   * type is a SQL code. Unmapped codes give text. A NULL type or a blank value gives a blank cell.
   * NUMERIC parses the value and throws NumberFormatException on text, for the caller to catch.
   * DATE makes a date cell, and the rest, such as BOOLEAN, give text.
   */
  private static void createDatatypeAwareCell(Integer type, Cell c1,
      String value, CreationHelper createHelper, ExcelInfo info) {
    Integer mappedtype = DATATYPEMAPPER.get(type);
    if (null == mappedtype)
      createStringCell(c1, value, createHelper);
    else if ((NULL == mappedtype)
        || (null != value && value.trim().length() == 0))
      createBlankCell(c1, createHelper);
    else if (NUMERIC == mappedtype)
      createNumericCell(c1, Double.parseDouble(value));
    else if (DATETYPE == mappedtype)
      createDateCell(info, c1, value, createHelper);
    else
      createStringCell(c1, value, createHelper);

  }

  /**
   * range is either a list such as "1,3,5-7" or a single range such as "2-4" or "5", of 1-based
   * rows. Each row's cells are removed, but rows below are not moved up, so gaps remain. Missing
   * rows are skipped, and the call is refused while the under-process flag is set.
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
   * Removes the cells of one 1-based row without moving the rows below; a missing row changes
   * nothing.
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
   * Removes the cells in one 1-based column from every row. Other columns are not moved, so the
   * column is left empty.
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
   * The list or range is parsed again for each row. Cells are removed as in deleteColumn, and the
   * columns to the right are not shifted.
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
   * Looks up a predefined colour name such as "RED" or "LIGHT_BLUE"; any name POI does not define
   * gives -1.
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
   * Matches case-insensitively and falls back to NONE for unknown names.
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

  /**
   * Copies every font attribute from source to destination unless the two are equal. It is used to
   * start a new font as a copy of a cell's current font.
   */
  private static void mergeFonts(Font srcFont, Font destFont) {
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

  /**
   * Works out the font a format asks for, starting from the cell's current font, and returns an
   * existing workbook font with exactly those attributes if one exists. A found font already holds
   * every font value the format names, so the name, size, colour, italic and strikeout setters in
   * getCellStyle write back what it has. Otherwise a new font copying the original is returned for
   * getCellStyle to change.
   */
  private static Font findFont(Workbook book, Font f, Struct format) {
    boolean bold = f.getBold();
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
      // fontsize is in points and fonts store twentieths of a point, so 12 becomes 240.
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

    // Bold and underline are looked up as the format sets them, on or off, so that a font found
    // here already has them and getCellStyle changes no font that other cells share.
    if (((value = format.get("bold")) != null))
      bold = Cast._boolean(value);
    if (((value = format.get("underline")) != null))
      underline = Cast._boolean(value) ? (byte) 0x1 : 0x0;
    font = book.findFont(bold, color, fontHeight, name, italic,
        strikeout, typeOffset, underline);
    if (font == null) {
      font= createFont(book);
      mergeFonts(f, font);
    }
   
    
    return font;

  }
  
  private static Font createFont(Workbook book){
    
    // The index is one below the font count, or the count itself once that passes 3. Only when it
    // reaches Short.MAX_VALUE is the font at that index reused instead of a new one being created.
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
   * Returns a style for a cell whose current style is origcellstyle, changed by the format
   * struct's keys. In cell-wise mode, set by the coldfusion.format.cellwise system property or a
   * true styleCellwise key, a new style is made on every call. Otherwise the ExcelInfo caches one
   * style per format struct. A cached style keeps the base style of the first cell it was built
   * from, and every later cell with the same format gets that same style.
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
    boolean setFormatCellbyCell = Boolean.getBoolean("coldfusion.format.cellwise");
    // cleanStyles runs before each new style is made, so HSSF workbooks near the style limit are
    // optimised first.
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

    // The new style starts as a copy of the cell's current style, so keys absent from the format
    // keep the cell's existing look.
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
      index = getHSSFColor(((String) value).toUpperCase());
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

    // A background or foreground colour also sets a solid fill. A fillpattern key, read after
    // them, replaces that pattern.
    if ((value = format.get("bgcolor")) != null) {
      index = getHSSFColor(((String) value).toUpperCase());
      cellstyle.setFillBackgroundColor(index);
      cellstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }

    if ((value = format.get("fgcolor")) != null) {
      index = getHSSFColor(((String) value).toUpperCase());
      cellstyle.setFillForegroundColor(index);
      cellstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
    
    // Names match without regard to case. "BIG_DOTS" maps to BIG_SPOTS and "NOFILL" to NO_FILL.
    // Unknown names leave the pattern as it was.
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
      // getBorderStyle ignores case, so these calls work without upper-casing.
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

    if ((value = (String) format.get("leftbordercolor")) != null) {
      index = getHSSFColor(((String) value).toUpperCase());
      cellstyle.setLeftBorderColor(index);
    }

    if ((value = (String) format.get("rightbordercolor")) != null) {
      index = getHSSFColor(((String) value).toUpperCase());
      cellstyle.setRightBorderColor(index);
    }

    if ((value = (String) format.get("topbordercolor")) != null) {
      index = getHSSFColor(((String) value).toUpperCase());
      cellstyle.setTopBorderColor(index);
    }

    if ((value = (String) format.get("bottombordercolor")) != null) {
      index = getHSSFColor(((String) value).toUpperCase());
      cellstyle.setBottomBorderColor(index);
    }

    // Rotation and indent must convert to a short; otherwise the invalid value error names the
    // key.
    if ((value = format.get("rotation")) != null) {
      try {
        cellstyle.setRotation(Cast._short(value, false));
      } catch (Exception e) {
        throw new SpreadSheetTag.InvalidValueException(Cast._String(value), "rotation");
      }
    }

    // getFormat registers the string if it is new, so any number format such as "0.00" can be
    // used.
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

    // Unknown alignment names leave the alignment unchanged. Vertical names carry a VERTICAL_
    // prefix, as in "VERTICAL_TOP".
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



	
    /**
     * Cell-wise styling applies only when the struct has a styleCellwise key that converts to
     * true.
     */
    private static boolean isCellWiseStyling(Struct format){
    	if (!format.containsKey("styleCellwise")) return false;
    	return Cast._boolean(format.get("styleCellwise"));
    }

    /**
     * Width is in characters and POI counts 1/256 of a character, so 10 becomes 2560. The column
     * is 1-based.
     */
    public static void setColumnWidth(ExcelInfo info, int column, int width) {
        if (width < 0) throw new SpreadSheetTag.SpreadsheetInvalidWidth(width);
        checkForValidColumnNumber(column);
        Workbook book = info.getWorkbook();
        String sheetname = info.getExcelSheetName();
        Sheet sheet = book.getSheet(sheetname);
        sheet.setColumnWidth(column - 1, width * 256);
    }

    /**
     * Row is 1-based and capped at 65535. A row that does not exist is created so that its height
     * can be set.
     */
    public static void setRowHeight(ExcelInfo info, int row, float heightInPoints) {
        if (row > 65535) {
            throw new SpreadSheetTag.SpreadsheetInvalidRowException(row);
        }
        if (heightInPoints < 0.0f) throw new SpreadSheetTag.SpreadsheetInvalidHeight(heightInPoints);
        Workbook book = info.getWorkbook();
        String sheetname = info.getExcelSheetName();
        Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        if (hssfrow != null) hssfrow.setHeightInPoints(heightInPoints);
        else {
            hssfrow = sheet.createRow(row - 1);
            hssfrow.setHeightInPoints(heightInPoints);
        }
    }

    /**
     * Formats an inclusive block given by 1-based corners, creating missing rows and cells.
     */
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
                // Each row gets its own copy of the format with an extra entry naming its 0-based
                // index, so the struct passed to getCellStyle differs from row to row.
                // getCellStyle reads only the named format keys and ignores that entry, and the
                // caller's struct is left untouched.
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

    /**
     * Runs only for HSSF workbooks that hold 32767 styles or more, or report a negative count. The
     * optimiser merges duplicate fonts and styles. Any failure is ignored, so the caller carries
     * on.
     */
    private static void cleanStyles(Workbook book) {
        if (book instanceof HSSFWorkbook) {
            if (book.getNumCellStyles() >= 32767 || book.getNumCellStyles() < 0) {
                try {
                    HSSFOptimiser.optimiseFonts((HSSFWorkbook) book);
                    HSSFOptimiser.optimiseCellStyles((HSSFWorkbook) book);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Row and column are 1-based. A missing row or cell is created, so even an empty cell can
     * carry formatting.
     */
    public static void formatCell(ExcelInfo info, Struct format, int row, int column) {
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            Row hssfrow = sheet.getRow(row - 1);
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

    /**
     * A size key, trimmed, becomes each row's height. After formatting, every column that has a
     * cell in those rows is autosized once, even when several rows share it.
     */
    public static void formatRows(ExcelInfo info, Struct format, String range) {
        String value;

        if ((value = (String) format.get("size")) != null) value = value.trim();
        if (range.contains(",")) {
            Integer[] rows = doProcessList(range);
            for (int i = 0; i < rows.length; i++) {
                int rownum = rows[i].intValue();
                formatRow(info, format, value, rownum);
            }
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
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

    /**
     * The size key, if present, is passed on to formatColumn for every column.
     */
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

    /**
     * hidden applies to the whole column. A size sets every existing row's height to size plus one
     * points, so it changes the sheet's row heights, not a column width. Only cells that already
     * exist in the column are restyled.
     */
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
            for (int i = start; i <= last; i++) {
                Row row = sheet.getRow(i);

                if (row != null) {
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

    /**
     * Rows below 1 are refused. Streaming sheets track all columns for autosizing here, so that
     * formatRows can autosize them afterwards. hidden accepts yes and no as well as booleans, and
     * the row is created if needed. A size of "12" gives a height of 13 points. Only cells already
     * in the row are restyled.
     */
    public static void formatRow(ExcelInfo info, Struct format, String size, int row) {
        CellStyle cellstyle = null;
        if (row < 1) throw new SpreadSheetTag.ExcelInvalidRowSpecifiedException();
        try {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            if (sheet instanceof SXSSFSheet) (((SXSSFSheet) sheet)).trackAllColumnsForAutoSizing();
            Row hssfrow = sheet.getRow(row - 1);
            String value;
            if ((value = (String) format.get("hidden")) != null) {
                if (value.equalsIgnoreCase("yes")) value = "true";
                if (value.equalsIgnoreCase("no")) value = "false";
                // A row that doesn't exist yet is created, so that it can be hidden.
                if (hssfrow == null) hssfrow = sheet.createRow(row - 1);
                hssfrow.setZeroHeight(Cast._boolean(value));
            }

            if (hssfrow != null) {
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

    public static void formatRow(ExcelInfo info, Struct format, int row) {
        String value = "";
        if ((value = (String) format.get("size")) != null) value = value.trim();
        formatRow(info, format, value, row);

    }

    /**
     * Removes any existing cell and creates it again, carrying over only its style. Without a
     * datatype, a cell whose format is "@" keeps the value as text. Otherwise a number is stored
     * when the whole value parses, and text with column widening when it does not. With a
     * datatype, the string is parsed for one column, so "DATE" or "NUMERIC:1" work.
     */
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
            if (c != null) {
                style = (c.getCellStyle() != null) ? c.getCellStyle() : null;
                hssfrow.removeCell(c);

            }
            c = hssfrow.createCell(column - 1);
            if (style != null) c.setCellStyle(style);

            try {
                if (null == datatype) {
                    if (style != null && style.getDataFormatString().equalsIgnoreCase("@")) {
                        Excel.setCellStringValue(sheet, c, column, value, createHelper);
                    } else {
                        double i = Double.parseDouble(value);
                        c.setCellType(CellType.NUMERIC);
                        c.setCellValue(i);
                    }
                } else {
                    createDatatypeAwareCell(getParsedDatatypes(datatype, 1)[0], c, value, createHelper, info);
                }
            } catch (NumberFormatException e) {
                // Unlike addRow, this path never checks text for a date.
                Excel.setCellStringValue(sheet, c, column, value, createHelper);
            }

            info.setExcelRowCount(getRowCount(sheet));
        } catch (Exception e) {
            throw new SpreadSheetTag.SpreadSheetFunctionException("setCellValue", e);
        }

    }

    /**
     * column is 1-based here; an empty value gives a blank cell.
     */
    private static void setCellStringValue(Sheet sheet, Cell c, int column, String value, CreationHelper createHelper) {

        if (!value.equalsIgnoreCase("")) {
            c.setCellType(CellType.STRING);
            RichTextString str = createHelper.createRichTextString(value);
            c.setCellValue(str);

            int colwidth = sheet.getColumnWidth(column - 1);
            // Width is eight times the length divided by .05, i.e. length * 160; a 10-character
            // value asks for 1600 units, up to the widest column a sheet takes. The column is only
            // ever widened, never narrowed.
            int len = (int) Math.min((value.length() * 8) / .05, MAX_WIDTH - 1);
            if (colwidth < len) sheet.setColumnWidth(column - 1, len + 1);
        } else {
            c.setCellType(CellType.BLANK);
            c.setCellValue(createHelper.createRichTextString(""));
        }

    }

    /**
     * Row and column are 1-based, and a missing row gives "". Because of the binding below,
     * formula cells come back computed rather than as formula text.
     */
    public static String getCellValue(ExcelInfo info, int row, int column) {

        String retval = "";

        Workbook wb = info.getWorkbook();
        CreationHelper createHelper = wb.getCreationHelper();
        // This thread's evaluator is replaced with one bound to this workbook on every call.
        evaluator.set(Map.entry(wb, createHelper.createFormulaEvaluator()));
        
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
        // Rows, including toprow, must lie in 0..65535, and leftcol and toprow must be at least
        // col and row. The sheet is chosen by number, not by name.
        if (row < 0 || row > 65535) throw new SpreadSheetTag.SpreadsheetInvalidRowException(row);
        if (toprow < 0 || toprow > 65535) throw new SpreadSheetTag.SpreadsheetInvalidRowException(toprow);
        if (leftcol < col) throw new SpreadSheetTag.FreezePaneInvalidColSplitParameter(leftcol, col);
        if (toprow < row) throw new SpreadSheetTag.FreezePaneInvalidRowSplitParameter(toprow, row);

        Workbook wb = info.getWorkbook();
        Sheet sheet = wb.getSheetAt(info.getExcelSheetNumber());
        sheet.createFreezePane(col, row, leftcol, toprow);
    }

    /**
     * Position names match without regard to case, and anything unrecognised uses the upper-left
     * pane.
     */
    public static void addSplitPane(ExcelInfo info, int col, int row, int leftcol, int toprow, String position) {
        int activepane;
        Workbook wb = info.getWorkbook();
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
        // The split pane is created through the concrete sheet type; the sheets of every non-HSSF
        // workbook, streaming ones too, take the pane as a PaneType (same order as Sheet.PANE_*).
        if (wb instanceof HSSFWorkbook) {
            HSSFSheet sheet = (HSSFSheet) wb.getSheetAt(info.getExcelSheetNumber());
            sheet.createSplitPane(col, row, leftcol, toprow, activepane);
        } else {
            Sheet sheet = wb.getSheetAt(info.getExcelSheetNumber());
            sheet.createSplitPane(col, row, leftcol, toprow, PaneType.values()[activepane]);
        }
    }



	/**
	 * Builds a comment from a struct with comment text and optional anchor, author, font and
	 * visibility keys, plus HSSF-only fill, alignment, line and margin keys. Returns null when
	 * there is no comment text. An anchor must have exactly four numbers; otherwise the default
	 * box, from column index 4 and row 8 to column 6 and row 11, is kept.
	 */
	public static Comment createComment(Workbook wb, Drawing drawing,
			Struct comment) {
		String value;
		if ((value = (String) comment.get("comment")) == null)
			return null;
		String commentString = value;
		CreationHelper factory = wb.getCreationHelper();

		ClientAnchor anchor = factory.createClientAnchor();
		anchor.setDx1(0);
		anchor.setDx2(0);
		anchor.setDy1(0);
		anchor.setDy2(0);
		anchor.setCol1(4);
		anchor.setRow1(8);
		anchor.setCol2(6);
		anchor.setRow2(11);

		if ((value = (String) comment.get("anchor")) != null
				&& value.length() != 0) {
			StringTokenizer stringTokenizer = new StringTokenizer(value,
					"\t\n,");
			String[] c = null;
			int index = 0;
			int count = stringTokenizer.countTokens();
			if (count == 4) {
				c = new String[count];
				while (stringTokenizer.hasMoreElements()) {
					c[index] = stringTokenizer.nextToken().trim();
					index++;
				}
				int col1 = new Integer(c[0]).intValue();
				int row1 = new Integer(c[1]).intValue();
				int col2 = new Integer(c[2]).intValue();
				int row2 = new Integer(c[3]).intValue();
				// Token order is col1, row1, col2, row2. For example, "2,4,4,7" anchors columns 2
				// to 4 and rows 4 to 7.
				anchor.setCol1(col1);
				anchor.setRow1(row1);
				anchor.setCol2(col2);
				anchor.setRow2(row2);
			}
		}
		// The author, when given, is set on the comment and also put before the text as "author:"
		// followed by a new line.
		Comment cellComment = drawing.createCellComment(anchor);

		if ((value = (String) comment.get("author")) != null) {
			cellComment.setAuthor(value);
			commentString = value + ":\n " + commentString;
		}
		Font font;
		// Same index rule as createFont: each comment gets a new font unless the count is at its
		// limit.
		short numfonts = (short) (wb.getNumberOfFonts() - 1);
		if (numfonts > 3)
			numfonts++;
		if (numfonts == Short.MAX_VALUE)
			font = wb.getFontAt(numfonts);
		else
			font = wb.createFont();
		if ((value = (String) comment.get("font")) != null)
			font.setFontName(value);

		// size is in points and must parse as a short; anything else throws and is wrapped by the
		// caller.
		if ((value = (String) comment.get("size")) != null) {
			value = value.trim();
			font.setFontHeightInPoints(new Short(value).shortValue());
		}

		if ((value = (String) comment.get("color")) != null) {
			value = value.toUpperCase();
			short index = getHSSFColor(value);
			font.setColor(index);
		}

		if (comment.get("italic") != null)
			font.setItalic(Cast._boolean(comment.get("italic")));

		if (comment.get("strikeout") != null)
			font.setStrikeout(Cast._boolean(comment.get("strikeout")));

		if (comment.get("bold") != null)
			font.setBold(Cast._boolean(comment.get("bold")));

		if (comment.get("underline") != null&&Cast._boolean(comment.get("underline")))
				font.setUnderline(Font.U_SINGLE);

		RichTextString richText = factory.createRichTextString(commentString);
		richText.applyFont(font);
		cellComment.setString(richText);

		// yes and no are accepted along with true and false; without the key the comment is not
		// shown.
		if ((value = (String) comment.get("visible")) != null) {
			if (value.equalsIgnoreCase("yes"))
				value = "true";
			if (value.equalsIgnoreCase("no"))
				value = "false";
			cellComment.setVisible(Boolean.parseBoolean(value));
		} else
			cellComment.setVisible(false);

		if (wb instanceof HSSFWorkbook) {
			HSSFComment hssfcomment = (HSSFComment) cellComment;
			if ((value = (String) comment.get("fillcolor")) != null) {
				value = value.toUpperCase();
				try {

					// The name, upper-cased, is looked up as a static field of java.awt.Color, so
					// "red" finds Color.RED and gives 255, 0, 0. Unknown names are ignored.
					Field f = Color.class.getDeclaredField(value);
					if (null != f) {
						Color color = (Color) f.get(null);
						hssfcomment.setFillColor(color.getRed(),
								color.getGreen(), color.getBlue());
					}

				} catch (Exception e) {
				}

			}

			// Alignments are passed as numeric codes; unknown names change nothing.
			if ((value = (String) comment.get("horizontalalignment")) != null) {
				value = value.trim();
				value = value.toUpperCase();
				if (value.equalsIgnoreCase("LEFT"))
					hssfcomment.setHorizontalAlignment((short) 1);
				else if (value.equalsIgnoreCase("CENTER"))
					hssfcomment.setHorizontalAlignment((short) 2);
				else if (value.equalsIgnoreCase("RIGHT"))
					hssfcomment.setHorizontalAlignment((short) 3);
				else if (value.equalsIgnoreCase("JUSTIFY"))
					hssfcomment.setHorizontalAlignment((short) 4);
				else if (value.equalsIgnoreCase("DISTRIBUTED"))
					hssfcomment.setHorizontalAlignment((short) 7);
			}

			if ((value = (String) comment.get("verticalalignment")) != null) {
				value = value.trim();
				value = value.toUpperCase();
				if (value.equalsIgnoreCase("TOP"))
					hssfcomment.setVerticalAlignment((short) 1);
				else if (value.equalsIgnoreCase("CENTER"))
					hssfcomment.setVerticalAlignment((short) 2);
				else if (value.equalsIgnoreCase("BOTTOM"))
					hssfcomment.setVerticalAlignment((short) 3);
				else if (value.equalsIgnoreCase("JUSTIFY"))
					hssfcomment.setVerticalAlignment((short) 4);
				else if (value.equalsIgnoreCase("DISTRIBUTED"))
					hssfcomment.setVerticalAlignment((short) 7);
			}

			// Unknown line style names fall back to no line.
			if ((value = (String) comment.get("linestyle")) != null) {
				value = value.trim();
				value = value.toUpperCase();
				if (value.equalsIgnoreCase("SOLID"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_SOLID);
				else if (value.equalsIgnoreCase("DASHSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHSYS);
				else if (value.equalsIgnoreCase("DOTSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DOTSYS);
				else if (value.equalsIgnoreCase("DASHDOTSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHDOTSYS);
				else if (value.equalsIgnoreCase("DASHDOTDOTSYS"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHDOTDOTSYS);
				else if (value.equalsIgnoreCase("DOTGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DOTGEL);
				else if (value.equalsIgnoreCase("DASHGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHGEL);
				else if (value.equalsIgnoreCase("LONGDASHGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_LONGDASHGEL);
				else if (value.equalsIgnoreCase("DASHDOTGEL"))
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_DASHDOTGEL);
				else if (value.equalsIgnoreCase("LONGDASHDOTGEL"))
					hssfcomment
							.setLineStyle(HSSFComment.LINESTYLE_LONGDASHDOTGEL);
				else if (value.equalsIgnoreCase("LONGDASHDOTDOTGEL"))
					hssfcomment
							.setLineStyle(HSSFComment.LINESTYLE_LONGDASHDOTDOTGEL);
				else
					hssfcomment.setLineStyle(HSSFComment.LINESTYLE_NONE);
			}

			// Width and margins must be whole numbers; other text throws, and the caller wraps the
			// error.
			if ((value = (String) comment.get("linewidth")) != null) {
				value = value.trim();
				hssfcomment.setLineWidth(new Integer(value));
			}

			if ((value = (String) comment.get("marginbottom")) != null) {
				value = value.trim();
				hssfcomment.setMarginBottom(new Integer(value));
			}

			if ((value = (String) comment.get("margintop")) != null) {
				value = value.trim();
				hssfcomment.setMarginTop(new Integer(value));
			}

			if ((value = (String) comment.get("marginleft")) != null) {
				value = value.trim();
				hssfcomment.setMarginLeft(new Integer(value));
			}

			if ((value = (String) comment.get("marginright")) != null) {
				value = value.trim();
				hssfcomment.setMarginRight(new Integer(value));
			}

			if ((value = (String) comment.get("nofill")) != null) {
				if (value.equalsIgnoreCase("yes"))
					value = "true";
				if (value.equalsIgnoreCase("no"))
					value = "false";
				hssfcomment.setNoFill(Boolean.parseBoolean(value));
			}

			if ((value = (String) comment.get("linestylecolor")) != null) {
				value = value.toUpperCase();
				try{

					Field f = Color.class.getDeclaredField(value);
					if (null != f) {
						Color color = (Color) f.get(null);
						hssfcomment.setLineStyleColor(color.getRed(),
								color.getGreen(), color.getBlue());
					}
	
				}catch(Exception e){//ignore if the color is not correct color
					
				}
			}
			return hssfcomment;
		}
		return cellComment;
	}

	/**
	 * Row and column are 1-based, and the row and cell are created if missing. The comment is held
	 * by the ExcelInfo's drawing, or by a new patriarch that is stored back into it.
	 */
	public void setCellComment(ExcelInfo info, Struct comment, int row, int column) {
		try {
			Comment cellComment;
			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);

			Row hssfrow = sheet.getRow(row - 1);
			if (hssfrow == null)
				hssfrow = sheet.createRow(row - 1);

			Cell c = hssfrow.getCell(column - 1);
			if (c == null) 
				c = hssfrow.createCell(column - 1);
				Drawing drawing = info.getDrawing();
				if(drawing==null){
					drawing = sheet.createDrawingPatriarch();
					info.setDrawing(drawing);
				}
			
				// Without an anchor, the box runs from the cell to two columns right and three
				// rows down, in 0-based terms. Row 3, column 2 gives "1,2,3,5".
				if(comment.get("anchor")==null){
					String anchor = (column-1) + "," + (row-1) + "," + (column+1) + "," + (row+2); //(col1,row1,col2,row2)
					comment.put("anchor",anchor);
				}
				cellComment = createComment(book,drawing,comment);
				if (cellComment != null) 
					c.setCellComment(cellComment);
				// The anchor key is removed afterwards, whether it was given or filled in, so the
				// caller's struct loses it.
				comment.remove("anchor");	
		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"setCellComment", e);
		}
	}

	/**
	 * Collects every comment on the current sheet, row by row and left to right within each row.
	 */
	public static ArrayList<Struct> getCellComment(ExcelInfo info) {
		ArrayList<Struct> comments = new ArrayList<Struct>();
		try {
			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);

			int startrow = getFirstRowNum(sheet);
			int endrow = getLastRowNum(sheet);

			Row hssfrow;
			Struct c;

			for (int i = startrow; i <= endrow; i++) {
				hssfrow = sheet.getRow(i);
				if (hssfrow != null) {
					short firstcell = hssfrow.getFirstCellNum();
					short lastcell = hssfrow.getLastCellNum();
					for (int j = firstcell; j < lastcell; j++) {
						c = getCommentAt(hssfrow, j);
						if (c != null) {
							comments.add(c);
						}
					}
				}
			}
			return comments;
		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellComment", e);
		}
	}

	/**
	 * Row and column are 1-based; an empty struct comes back when there is no comment.
	 */
	public static Struct getCellComment(ExcelInfo info, int row, int column) {
		try {

			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);
			Row hssfrow = sheet.getRow(row - 1);
			Struct c = getCommentAt(hssfrow, column - 1);
			if (c == null) {
				c = new Struct();
			}
			return c;

		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellComment", e);
		}
	}

	/**
	 * An undefined cell within the row reports BLANK. A formula cell is evaluated with a new
	 * evaluator and reported as ERROR if it evaluates to an error, otherwise as FORMULA. Other
	 * cells give POI's type name, such as NUMERIC or STRING. getCell raises errors for a missing
	 * row or a column past the row's end.
	 */
	public static String getCellType(ExcelInfo info, int rowNum, int columnNum) {
		try {
			Cell cell = getCell(info, rowNum, columnNum);
			if (cell == null)
				return CellType.BLANK.toString();
			if (CellType.FORMULA == cell.getCellType()) {
				if (CellType.ERROR == info
						.getWorkbook()
						.getCreationHelper()
						.createFormulaEvaluator().evaluate(cell)
						.getCellType()) {
					return CellType.ERROR.toString();
				} else {
					return CellType.FORMULA.toString();
				}
			} else {
				return cell.getCellType().toString();
			}

		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellType", e);
		}
	}

	/**
	 * Row and column are checked against the sheet limits first; an undefined cell within the row
	 * gives an empty struct.
	 */
	public static Struct getCellFormat(ExcelInfo info, int rowNum, int columnNum) {
		try {
			checkForValidColumnNumber(columnNum);
			checkForValidRowNumber(rowNum);
			Cell cell = getCell(info, rowNum, columnNum);
			if (cell != null) {
				Workbook workbook = info.getWorkbook();
				CellStyle cellStyle = cell.getCellStyle();
				Font font = workbook.getFontAt(cellStyle.getFontIndexAsInt());
				return fillCellFormatStruct(cellStyle, font, workbook);
			}
			return new Struct();
		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"getCellFormat", e);
		}
	}

	/**
	 * Alignment, borders and fill come back as POI enum names and fontsize in points. underline is
	 * true for any underline style, and colours are RGB triplets.
	 */
	private static Struct fillCellFormatStruct(CellStyle cellStyle, Font font,
			Workbook workbook) {
		Struct struct = new Struct();
		struct.put("alignment", cellStyle.getAlignment().toString());
		struct.put("verticalalignment", cellStyle.getVerticalAlignment()
				.toString());
		struct.put("textwrap", cellStyle.getWrapText());
		struct.put("indent", cellStyle.getIndention());
		struct.put("rotation", cellStyle.getRotation());
		struct.put("bottomborder", cellStyle.getBorderBottom().toString());
		struct.put("leftborder", cellStyle.getBorderLeft().toString());
		struct.put("rightborder", cellStyle.getBorderRight().toString());
		struct.put("topborder", cellStyle.getBorderTop().toString());
		struct.put("bold", font.getBold());
		struct.put("fontsize", font.getFontHeightInPoints());
		struct.put("italic", font.getItalic());
		struct.put("strikeout", font.getStrikeout());
		struct.put("underline", font.getUnderline() != Font.U_NONE);
		struct.put("fillpattern", cellStyle.getFillPattern().toString());
		struct.put("dataformat", cellStyle.getDataFormatString());
		struct.put("hidden", cellStyle.getHidden());
		putColors(cellStyle, workbook, cellStyle instanceof HSSFCellStyle,
				struct, font);

		return struct;
	}

	/**
	 * Binary styles read colours through the workbook palette as short triplets, while XML styles
	 * read them from XSSFColor as ints from 0 to 255. Missing colours use the defaults in
	 * Constants.
	 */
	private static void putColors(CellStyle cellStyle, Workbook workbook,
			boolean isBinary, Struct struct, Font font) {
		struct.put("bottombordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "bottombordercolor")
				: getXSSFColorRGBTriplet((XSSFCellStyle) cellStyle,
						"bottombordercolor"));
		struct.put("topbordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "topbordercolor") : getXSSFColorRGBTriplet(
				(XSSFCellStyle) cellStyle, "topbordercolor"));
		struct.put("leftbordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "leftbordercolor")
				: getXSSFColorRGBTriplet((XSSFCellStyle) cellStyle,
						"leftbordercolor"));
		struct.put("rightbordercolor", isBinary ? getHSSFColorRGBTriplet(
				cellStyle, workbook, "rightbordercolor")
				: getXSSFColorRGBTriplet((XSSFCellStyle) cellStyle,
						"rightbordercolor"));
		struct.put("fgcolor", isBinary ? getHSSFColorRGBTriplet(cellStyle,
				workbook, "fgcolor") : getXSSFColorRGBTriplet(
				(XSSFCellStyle) cellStyle, "fgcolor"));
		struct.put("bgcolor", isBinary ? getHSSFColorRGBTriplet(cellStyle,
				workbook, "bgcolor") : getXSSFColorRGBTriplet(
				(XSSFCellStyle) cellStyle, "bgcolor"));
		if (font instanceof HSSFFont) {
			short[] triplet = Constants.DEFAULT_SHORT_TRIPLET;
			HSSFColor hssfColor = ((HSSFFont) font)
					.getHSSFColor((HSSFWorkbook) workbook);
			if ((hssfColor != null) && (hssfColor.getTriplet() != null)) {
				triplet = hssfColor.getTriplet();
			}
			struct.put("color", triplet);
		} else {
			// Every non-HSSF font is cast to XSSFFont here.
			XSSFColor xssfColor = ((XSSFFont) font).getXSSFColor();
			int[] triplet = Constants.DEFAULT_INT_TRIPLET;
			if (xssfColor != null) {
				triplet = convertSignedRGBToPositiveTriplet(xssfColor.getRGB());
			}
			struct.put("color", triplet);
		}
	}

	private static short[] getHSSFColorRGBTriplet(CellStyle cellStyle,
			Workbook workbook, String colorString) {
		short[] triplet = Constants.DEFAULT_SHORT_TRIPLET;
		HSSFColor color = null;
		if (workbook instanceof HSSFWorkbook) {
			HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();
			switch (colorString) {
			case "bottombordercolor":
				color = palette.getColor(cellStyle.getBottomBorderColor());
				break;
			case "topbordercolor":
				color = palette.getColor(cellStyle.getTopBorderColor());
				break;
			case "leftbordercolor":
				color = palette.getColor(cellStyle.getLeftBorderColor());
				break;
			case "rightbordercolor":
				color = palette.getColor(cellStyle.getRightBorderColor());
				break;
			case "fgcolor":
				color = palette.getColor(cellStyle.getFillForegroundColor());
				break;
			case "bgcolor":
				color = palette.getColor(cellStyle.getFillBackgroundColor());
				break;
			}

		}
		if ((color != null) && (color.getTriplet() != null)) {
			triplet = color.getTriplet();
		}
		return triplet;
	}

	private static int[] getXSSFColorRGBTriplet(XSSFCellStyle cellStyle,
			String colorString) {
		XSSFColor color = null;
		int[] triplet = Constants.DEFAULT_INT_TRIPLET;
		switch (colorString) {
		case "bottombordercolor":
			color = cellStyle.getBottomBorderXSSFColor();
			break;
		case "topbordercolor":
			color = cellStyle.getTopBorderXSSFColor();
			break;
		case "leftbordercolor":
			color = cellStyle.getLeftBorderXSSFColor();
			break;
		case "rightbordercolor":
			color = cellStyle.getRightBorderXSSFColor();
			break;
		case "fgcolor":
			color = cellStyle.getFillForegroundXSSFColor();
			break;
		case "bgcolor":
			color = cellStyle.getFillBackgroundXSSFColor();
			break;
		}
		if (color != null)
			triplet = convertSignedRGBToPositiveTriplet(color.getRGB());
		return triplet;
	}

	/**
	 * Java bytes are signed, so 255 reads as -1; masking turns {-1, 0, -128} into {255, 0, 128}. A
	 * null array gives the default triplet.
	 */
	private static int[] convertSignedRGBToPositiveTriplet(byte[] triplet) {
		if (triplet != null) {
			int[] result = new int[3];
			for (int i = 0; i < 3; i++) {
				result[i] = triplet[i] & 0x000000ff;
			}
			return result;
		}
		return Constants.DEFAULT_INT_TRIPLET;
	}

	/**
	 * The sheet is chosen by name, or by number when there is no name. A missing row raises the
	 * invalid row error, and a column past the row's last cell number raises the invalid column
	 * error; a row ending in column D accepts 1 to 4 and rejects 5. A column within range that has
	 * no cell returns null.
	 */
	private static Cell getCell(ExcelInfo info, int rowNum, int columnNum) {
		Workbook book = info.getWorkbook();
		String sheetname = info.getExcelSheetName();
		Sheet sheet = null;
		if (sheetname == null)
			sheet = book.getSheetAt(info.getExcelSheetNumber());
		else
			sheet = book.getSheet(sheetname);

		Row row = sheet.getRow(rowNum - 1);
		if (null == row)
			throw new SpreadSheetTag.InvalidRowSpecifiedException(rowNum);
		if (row.getLastCellNum() < columnNum)
			throw new SpreadSheetTag.InvalidColumnSpecifiedException(columnNum);
		return row.getCell(columnNum - 1);
	}

	/**
	 * Row and column are 1-based, and the row and cell are created if missing. POI parses the
	 * formula text when it is set, and a failure is wrapped as a setCellFormula error.
	 */
	public static void setCellFormula(ExcelInfo info, String formula, int row,
			int column) {
		try {
			Workbook book = info.getWorkbook();
			String sheetname = info.getExcelSheetName();
			Sheet sheet = book.getSheet(sheetname);
			Row hssfrow = sheet.getRow(row - 1);
			if (hssfrow == null)
				hssfrow = sheet.createRow(row - 1);
			Cell c = hssfrow.getCell(column - 1);
			if (c == null)
				c = hssfrow.createCell(column - 1);
			c.setCellFormula(formula);

		} catch (Exception e) {
			throw new SpreadSheetTag.SpreadSheetFunctionException(
					"setCellFormula", e);
		}
	}




    /**
     * Lists every formula on the current sheet, with ROW and COLUMN as 0-based indexes, unlike the
     * 1-based positions getCommentAt reports.
     */
    public static ArrayList<Struct> getCellFormula(ExcelInfo info)
    {
         ArrayList<Struct> formulas = new ArrayList();
         Row hssfrow;
         Sheet sheet;
         Workbook book;
         int startrow;
         int endrow;
         short firstcell;
         short lastcell;
         String s;
         Struct c;

         try
         {
             book = info.getWorkbook();
             String sheetname =  info.getExcelSheetName();
             sheet = book.getSheet(sheetname);
             startrow = getFirstRowNum(sheet);
             endrow = getLastRowNum(sheet);

             for (int i=startrow; i <= endrow; i++)
             {
               hssfrow = sheet.getRow(i);
               if (hssfrow != null)
               {
                 firstcell = hssfrow.getFirstCellNum();
                 lastcell = hssfrow.getLastCellNum();
                 for (int j = firstcell; j < lastcell; j++)
                 {
                   s = getFormulaAt(hssfrow, j);
                   if (!s.equalsIgnoreCase(""))
                   {
                    c = new Struct();
                    c.put ("FORMULA", s);
                    c.put ("ROW", Integer.valueOf(i));
                    c.put ("COLUMN", Integer.valueOf(j));
                    formulas.add(c);
                   }
                 }
               }
             }
             return formulas;
          }
          catch (Exception e)
          {
             throw new SpreadSheetTag.SpreadSheetFunctionException("getCellFormula",e);
          }
    }

    /**
     * Row and column are 1-based; "" means the cell has no formula or the row does not exist.
     */
    public static String getCellFormula(ExcelInfo info, int row, int column)
    {
         Row hssfrow;
         String formula = "";
         try
         {
             Workbook book = info.getWorkbook();
             String sheetname =  info.getExcelSheetName();
             Sheet sheet = book.getSheet(sheetname);

             hssfrow = sheet.getRow(row-1);
             if (hssfrow != null)
               formula = getFormulaAt(hssfrow, column-1);

             return formula;
          }
          catch (Exception e)
          {
             throw new SpreadSheetTag.SpreadSheetFunctionException("getCellFormula",e);
          }
    }

    /**
     * rows holds 1-based row numbers, while excludeRow is a 0-based index. Missing rows and rows
     * without cells are left out. The sheet number is 0-based, and one at or past the sheet count
     * raises the invalid sheet error with its 1-based number.
     */
    public ArrayList<String[]> readXLS(int sheetno, Integer[] rows, int excludeRow)
    {
        String[] values;
        ArrayList<String[]> excel = new ArrayList();
        int rownum;

        try
        {
            if (workbook.getNumberOfSheets() <= sheetno)
                throw new SpreadSheetTag.ExcelInvalidSheetException((sheetno+1));

            Sheet sheet = workbook.getSheetAt(sheetno);

            if (sheet != null)
            {
                excel = new ArrayList();
                for (int i=0; i < rows.length; i++)
                {
                    rownum = rows[i].intValue();
                    if ((rownum-1) != excludeRow)
                    {
                        values = getValuesAt(sheet, rownum-1);
                        if (values != null)
                            excel.add(values);
                    }
                }
            }
            return excel;
        }
        catch (Exception e)
        {
            throw new SpreadSheetTag.ExcelProcessException("read", e);
        }
    }

    /**
     * Splits the text into lines on the JVM's line separator, then each line on commas, joining
     * double-quoted fields back together. For the line a,"b,c",d the comma split gives four parts.
     * The second part, which opens with a quote, is joined with the third, which closes it. The
     * quotes become spaces and are trimmed, so the row is a, b,c and d. A field that both starts
     * and ends with a quote just loses the quotes.
     */
    public static void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize)
    {
        String linesep = System.getProperty("line.separator");
        String[] tokens = csv.split(linesep);
        ArrayList<String[]> values = new ArrayList();
        String[] row;

        for (int ii=0; ii < tokens.length; ii++)
        {
            String s = tokens[ii];
            String[] line = s.split(",");
            String temp;
            ArrayList<String> s1 = new ArrayList();

            for (int i=0; i < line.length; i++)
            {
                StringBuffer tempbuf = new StringBuffer(line[i]);
                temp = tempbuf.toString();
                if ((tempbuf.length() > 0) && (tempbuf.charAt(0) == '\"'))
                {
                    if ((tempbuf.toString()).endsWith("\""))
                    {
                        // replace the first and last chars with a space...
                        tempbuf.setCharAt(0, ' ');
                        tempbuf.setCharAt((tempbuf.length()-1), ' ');
                        temp = removeLRSpace(tempbuf);
                        s1.add(temp);
                        continue;
                    }
                    else
                    {
                        // Following parts are added with their commas until one ends in a quote; a
                        // run that is never closed takes the rest of the line.
                        boolean found = false;
                        while (((i+1) < line.length) && !found)
                        {
                            int nextState;
                            String next = line[i+1];
                            nextState = 0;
                            if (next.startsWith("\""))
                            {
                                next = next.replaceFirst("\"","");
                                nextState++;
                            }
                            tempbuf.setCharAt(0, ' ');
                            tempbuf.append(",").append(next);
                            i = i+1;
                            if (next.endsWith("\""))
                            {
                                nextState++;
                                found = true;
                                int l = tempbuf.length();
                                // if nextState is equal to 2 then it's single word in btw ""
                                // double word case already taken care above
                                if (nextState != 2)
                                    tempbuf.setCharAt((l-1), ' ');
                                temp = removeLRSpace(tempbuf);
                                break;
                            }
                        }
                        temp = removeLRSpace(tempbuf);
                    }
                }
                // a single quoted field: replace the enclosing quotes with spaces
                if ((line.length == 1) && (temp.startsWith("\"")) && (temp.endsWith("\"")))
                {
                    tempbuf.setCharAt(0, ' ');
                    int l = tempbuf.length();
                    tempbuf.setCharAt((l-1), ' ');
                    temp = removeLRSpace(tempbuf);
                }
                s1.add(temp);
            }
            row = new String[s1.size()];
            for (int i=0; i < s1.size(); i++)
            {
                row[i] = s1.get(i);
            }
            values.add(row);
        }
        // The values go to writeExcel, which types each one as a number, blank or text.
        writeExcel(filename,values, sheetname, password, update, autosize);
    }

    /**
     * Strips whitespace from both ends.
     */
    private static String removeLRSpace(StringBuffer tempbuf)
    {
        String temp = tempbuf.toString();
        temp = temp.replaceAll("\\s+$", "");
        temp = temp.replaceAll("^\\s+", "");
        return temp;
    }

    /**
     * The picture type is the text after the last dot, so "logo.png" gives "png".
     */
    public static void setImage(ExcelInfo info, String imagePath, boolean isHeaderImage, String alignment, String imageTitle)
    {
        int lastIndexOfDot = imagePath.toUpperCase().lastIndexOf(".") + 1;
        setImage(info, readImage(imagePath), isHeaderImage, alignment, imageTitle,  imagePath.substring(lastIndexOfDot));
    }

    /**
     * Adds a picture to the current sheet's header or footer. Only XML workbooks are allowed;
     * streaming sheets are not XSSFSheets, so they are refused too. A sheet whose header or footer
     * already holds a picture is also refused.
     */
    public static void setImage(ExcelInfo info, byte[] image, boolean isHeaderImage, String alignment, String imageTitle, String imageType)
    {
        Sheet sheet = getPOISheetObject(info);

        if (!isXMLFormat(info))
            throw new SpreadSheetTag.MethodInvalidForFormatException("xlsx");

        validateIfImageExistsInHeaderFooter(sheet);

        Workbook workbook = info.getWorkbook();
        int type = Excel.getImageType(imageType);

        // getImageType accepts DIB for drawing pictures, but header and footer images refuse it.
        // The type is checked before handleAlignment writes "&G", so a refused type leaves the
        // header and footer unchanged.
        if (type == Workbook.PICTURE_TYPE_DIB)
        {
            throw new SpreadSheetTag.UnSupportedPictureTypeException(imageType);
        }

        // handleAlignment writes the picture code into the chosen section, and it rejects an
        // unknown alignment before the picture is added to the workbook.
        String alignmentCode = handleAlignment(isHeaderImage, alignment, sheet);

        // The returned index is where getVmlDrawing finds the picture in the workbook's picture
        // list.
        int pictureIndex = workbook.addPicture(image, type);
        String headerFooterIndicator = isHeaderImage ? HEADER_INDICATOR : FOOTER_INDICATOR;
        try
        {
            createPicture((XSSFSheet) sheet, pictureIndex, imageTitle, alignmentCode.concat(headerFooterIndicator));
        }
        catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("addImage",e);
        }
    }

    private static void  validateIfImageExistsInHeaderFooter(Sheet sheet)
    {
        CTHeaderFooter headerFooter = ((XSSFSheet)sheet).getCTWorksheet().getHeaderFooter();

        if (headerFooter != null)
        {
            if (headerFooter.isSetOddHeader() && headerFooter.getOddHeader().contains(GRAPHIC))
            {
                throw new SpreadSheetTag.ExcelSetHeaderFooterImageException();
            }
            if (headerFooter.isSetOddFooter() && headerFooter.getOddFooter().contains(GRAPHIC))
            {
                throw new SpreadSheetTag.ExcelSetHeaderFooterImageException();

            }
        }
    }

    /**
     * Creates a VML drawing part for a header or footer picture, relates it to the sheet, and
     * records its relationship id in the worksheet's legacyDrawingHF element.
     */
    static void createPicture(XSSFSheet worksheetSheet, int pictureIndex, String pictureTitle, String alignment) throws Exception
    {
        OPCPackage workbookPackage = worksheetSheet.getWorkbook().getPackage();
        // The part takes the first VML drawing name from the picture index on that no part holds,
        // since a sheet's comments keep their VML part under the same names.
        int drawingNumber = pictureIndex;
        while (workbookPackage.containPart(PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing" + drawingNumber + ".vml")))
            drawingNumber++;
        PackagePartName drawingPartName = PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing" + drawingNumber + ".vml");
        PackagePart drawingPackagePart = workbookPackage.createPart(drawingPartName, "application/vnd.openxmlformats-officedocument.vmlDrawing");
        VmlDrawing vmlDrawing = getVmlDrawing(worksheetSheet, pictureIndex, pictureTitle, alignment, drawingPackagePart);
        String relationshipId =  worksheetSheet.addRelation(null,  XSSFRelation.VML_DRAWINGS, vmlDrawing).getRelationship().getId();
        worksheetSheet.getCTWorksheet().addNewLegacyDrawingHF().setId(relationshipId);
    }

    /**
     * Relates the picture to the VML part, then sets the picture's relationship id, its title, its
     * size as read from the image bytes, and its position code.
     */
    private static VmlDrawing getVmlDrawing(XSSFSheet sheet, int pictureIdx, String pictureTitle, String alignment, PackagePart part) throws IOException
    {
        VmlDrawing vmldrawing = new VmlDrawing(part);
        XSSFPictureData picData = sheet.getWorkbook().getAllPictures().get(pictureIdx);
        String rIdPic = vmldrawing.addRelation(null, XSSFRelation.IMAGES, picData).getRelationship().getId();
        ByteArrayInputStream is = new ByteArrayInputStream(picData.getData());
        Dimension imageDimension = ImageUtils.getImageDimension(is, picData.getPictureType());
        is.close();
        imageDimension.setSize(imageDimension.getWidth(), imageDimension.getHeight());
        vmldrawing.setRIdPic(rIdPic);
        vmldrawing.setPictureTitle(pictureTitle);
        vmldrawing.setImageDimension(imageDimension);
        vmldrawing.setHeaderPos(alignment);
        return vmldrawing;
    }

    /**
     * Writes the picture code into the left, right or centre section of the header or footer,
     * replacing any text there, and returns the matching position letter. An unknown alignment
     * throws before anything is written.
     */
    private static String handleAlignment(boolean isHeaderImage, String alignment, Sheet sheet)
    {
        Header header = sheet.getHeader();
        Footer footer = sheet.getFooter();

        String alignmentCode = null;
        switch (alignment.toLowerCase())
        {
            case "left":
                if (isHeaderImage)
                    header.setLeft(GRAPHIC);
                else
                    footer.setLeft(GRAPHIC);

                alignmentCode = LEFT_ALIGNMENT;
                break;

            case "right":
                if (isHeaderImage)
                    header.setRight(GRAPHIC);
                else
                    footer.setRight(GRAPHIC);

                alignmentCode = RIGHT_ALIGNMENT;
                break;

            case "center":
                if (isHeaderImage)
                    header.setCenter(GRAPHIC);
                else
                    footer.setCenter(GRAPHIC);

                alignmentCode = CENTER_ALIGNMENT;
                break;

            default:
            {
                throw new SpreadSheetTag.InvalidParameterValueException("alignment", alignment, "left, right, center");
            }
        }
        return alignmentCode;
    }

    /**
     * Puts a picture on the current sheet at a 1-based anchor. In the four-value form, "2,3,5,6"
     * means row 2, column 3 to row 5, column 6, which becomes 0-based row 1, column 2 to row 4,
     * column 5. The offsets are 0 except dy2, which is 255. Any other count of values raises the
     * illegal value error. Unlike createComment's anchor, rows come before columns here.
     */
    public static void addImage(ExcelInfo info, byte[] image, String type, String anchorVal)
    {
        try
        {
            String sheetname = info.getExcelSheetName();
            Workbook book;
            Sheet sheet;

            book = info.getWorkbook();

            sheet = book.getSheet(sheetname);
            if (sheet != null)
            {
                int imgindex = book.addPicture(image, getImageType(type));
                StringTokenizer stringTokenizer = new StringTokenizer(anchorVal,"\t\n,");
                int index = 0,count = stringTokenizer.countTokens();
                String[] values = new String[count];
                while (stringTokenizer.hasMoreElements())
                {
                    values[index] = stringTokenizer.nextToken().trim();
                    index++;
                }
                CreationHelper helper = book.getCreationHelper();

                Object drawing = info.getDrawing();

                // Without a drawing in the ExcelInfo, an HSSF sheet uses its existing patriarch.
                // For XSSF, a null result and a failed cast both end in createDrawingPatriarch.
                // The drawing found is not stored back in the ExcelInfo.
                if (drawing==null)
                {
                    try{
                   	if(book instanceof HSSFWorkbook)
                   	{
                       		HSSFSheet s = (HSSFSheet)sheet;
                       		drawing = s.getDrawingPatriarch();
                	}
                	else
                	{
                    	XSSFSheet s = (XSSFSheet)sheet;
                    	drawing = (Drawing) s.getCTWorksheet().getDrawing();
                	}
                    }catch(Exception e){
                        drawing = sheet.createDrawingPatriarch();
                    }

                    if (drawing == null)
                    {
                        drawing = sheet.createDrawingPatriarch();
                    }
                }
                ClientAnchor anchor = helper.createClientAnchor();

                // the anchor is either "dx1,dy1,dx2,dy2,row1,col1,row2,col2" or "row1,col1,row2,col2"
                if ((values.length == 8) || (values.length == 4))
                {
                    int dx1;
                    int dy1;
                    int dx2;
                    int dy2;
                    short startrow;
                    short startcol;
                    short endrow;
                    short endcol;
                    if (values.length == 8)
                    {
                        dx1 = (Integer.valueOf(values[0])).intValue();
                        dy1 = (Integer.valueOf(values[1])).intValue();
                        dx2 = (Integer.valueOf(values[2])).intValue();
                        dy2 = (Integer.valueOf(values[3])).intValue();
                        startrow = (Short.valueOf(values[4])).shortValue();
                        startcol = (Short.valueOf(values[5])).shortValue();
                        endrow = (Short.valueOf(values[6])).shortValue();
                        endcol = (Short.valueOf(values[7])).shortValue();
                    }
                    else
                    {
                        dx1 = 0;
                        dy1 = 0;
                        dx2 = 0;
                        dy2 = 255;
                        startrow = (Short.valueOf(values[0])).shortValue();
                        startcol = (Short.valueOf(values[1])).shortValue();
                        endrow = (Short.valueOf(values[2])).shortValue();
                        endcol = (Short.valueOf(values[3])).shortValue();
                    }

                    startrow = (short) (startrow - 1);
                    startcol = (short) (startcol - 1);
                    endrow = (short) (endrow - 1);
                    endcol = (short) (endcol - 1);

                    anchor.setCol1(startcol);
                    anchor.setCol2(endcol);
                    anchor.setDx1(dx1);
                    anchor.setDx2(dx2);
                    anchor.setDy1(dy1);
                    anchor.setDy2(dy2);
                    anchor.setRow1(startrow);
                    anchor.setRow2(endrow);
                    ((Drawing) drawing).createPicture(anchor, imgindex);
                }
                else
                    throw new SpreadSheetTag.ExcelIllegalValueException(anchorVal, "anchor");
            }
        }
        catch (Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("addImage",e);
        }
    }

    /**
     * Matching is case-insensitive, and JPG and JPEG are the same type. Any other name raises the
     * unsupported picture error.
     */
    private static int getImageType(String type)
    {
        int pictype;
        String upperCaseType = type.toUpperCase();

        switch (upperCaseType)
        {
            case "PNG":
                pictype = Workbook.PICTURE_TYPE_PNG;
                break;

            case "JPG":
            case "JPEG":
                pictype = Workbook.PICTURE_TYPE_JPEG;
                break;

            case "DIB":
                pictype = Workbook.PICTURE_TYPE_DIB;
                break;

            default:
                throw new SpreadSheetTag.UnSupportedPictureTypeException(upperCaseType);
        }
        return pictype;
    }

    /**
     * The type is taken from the path after its last dot.
     */
    public static void addImage(ExcelInfo info, String image, String anchorVal)
    {
        byte[] picData = readImage(image);
        String temp = image.toUpperCase();
        int i = temp.lastIndexOf(".");

        addImage(info, picData, temp.substring(i+1, temp.length()), anchorVal);
    }

    /**
     * Reads the whole file into an array sized from its length, in a single read. A missing file
     * or a read failure is wrapped as an addImage error, even when setImage is the caller.
     */
    private static byte[] readImage(String image)
    {
        FileInputStream picIn = null;
        byte[] picData = null;
        File picFile;
        long length;

        try
        {
            picFile = VFSFileFactory.getFileObject(image);
            if (! picFile.exists())
                throw new FileNotFoundException(image);

            length = picFile.length();
            picData = new byte[(int)length];
            picIn = new FileInputStream(picFile);
            picIn.read(picData);
        }
        catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("addImage",e);
        }
        finally
        {
            if (picIn != null)
            {
               try{picIn.close();} catch(Exception e){}
            }
        }
        return picData;
    }

    /**
     * A comma makes rowrange a list, which the row-list overload handles. Otherwise it is a
     * 1-based inclusive range, so "3-5" reads indexes 2, 3 and 4. excludeRow is a 0-based index.
     * Rows that are missing, or that give an empty array, are left out.
     */
    public ArrayList<String[]> readXLS(int sheetno, String rowrange, int excludeRow)
    {
        Sheet sheet;
        String[] values;
        ArrayList<String[]> excel = null;
        int[] rows;
        int index;
        int startrow;
        int endrow;

        if (workbook.getNumberOfSheets() <= sheetno)
            throw new SpreadSheetTag.ExcelInvalidSheetException((sheetno+1));

        CreationHelper helper = workbook.getCreationHelper();
        // A fresh evaluator for this workbook is stored for this thread before any value is read.
        evaluator.set(Map.entry(workbook, helper.createFormulaEvaluator()));
        // if there's a comma in it then it's a row list else it's a range (10-200)
        if (rowrange.contains(","))
        {
            Integer[]  rowlist = doProcessList(rowrange);
            return readXLS(sheetno, rowlist, excludeRow);
        }

        rows = doProcessRange(rowrange);
        startrow = rows[0];
        endrow = rows[1];

        // this thing is to make it array based (ie 0 to x)
        startrow = startrow - 1;
        try
        {
            sheet = workbook.getSheetAt(sheetno);

            if (sheet != null)
            {
                excel = new ArrayList();
                for (index=startrow; index < endrow; index++)
                {
                    if (index != excludeRow)
                    {
                        values = getValuesAt(sheet, index);
                        if ((values != null) && (values.length > 0))
                            excel.add(values);
                    }
                }
            }
            return excel;
        }
        catch (Exception e)
        {
            throw new SpreadSheetTag.ExcelProcessException("read", e);
        }
    }

    /**
     * Gives -1 when no sheet has that name.
     */
    public int getSheetIndex(String name)
    {
        return workbook.getSheetIndex(name);
    }

    /**
     * Reads selected rows and columns. An empty rowrange reads every row from first to last;
     * otherwise rowrange is a list or an inclusive 1-based range. A column list gives one value
     * per listed 1-based column, and a column range "2-4" reads 0-based columns 1 to 3.
     * Application exceptions, such as range errors, are rethrown as they are, and others become
     * the read error.
     */
    public ArrayList<String[]> readXLS(int sheetno, String rowrange, String colrange, int excludeRow)
    {
         Sheet sheet;
         int startrow = 0;
         int endrow = 0;
         int[] v;
         boolean processrowlist = false;
         Integer[] rows = new Integer[0];
         String[] values;
         Integer[] cols;
         ArrayList<String[]> excel = null;
         int rownum;

         if (workbook.getNumberOfSheets() <= sheetno)
            throw new SpreadSheetTag.ExcelInvalidSheetException((sheetno+1));

         excel = new ArrayList();
         CreationHelper helper = workbook.getCreationHelper();

         try
         {
            sheet = workbook.getSheetAt(sheetno);
            evaluator.set(Map.entry(workbook, helper.createFormulaEvaluator()));

            if (sheet != null)
            {
                if (!rowrange.equalsIgnoreCase(""))
                {
                    if (rowrange.contains(","))
                    {
                        rows =  doProcessList(rowrange);
                        processrowlist = true;
                    }
                    else
                    {
                        int[] rowstruct = doProcessRange(rowrange);
                        startrow = rowstruct[0]-1;
                        endrow = rowstruct[1];
                    }
                }
                else
                {
                        startrow = getFirstRowNum(sheet);
                        endrow = getLastRowNum(sheet)+1; //Have to add 1 as should take the last row in specified Row Range
                }

                if (colrange.contains(","))
                {
                    cols =  doProcessList(colrange);
                    excel  = new ArrayList();
                    if (!processrowlist)
                    {
                        for (int index=startrow; index < endrow; index++)
                        {
                            if (index != excludeRow)
                            {
                                values = getValuesAt(sheet, index, cols);
                                if (values != null)
                                    excel.add(values);
                            }
                        }
                    }
                    else
                    {
                        for (int index=0; index < rows.length; index++)
                        {
                            rownum = rows[index].intValue();

                            if ((rownum-1) != excludeRow)
                            {
                                values = getValuesAt(sheet, (rownum-1), cols);
                                if (values != null)
                                    excel.add(values);
                            }
                        }
                    }

                }
                else
                {
                    v = doProcessRange(colrange);
                    int startcol = v[0]-1;
                    int endcol = v[1];
                    excel = new ArrayList();
                    if (!processrowlist)
                    {
                        for (int index=startrow; index < endrow; index++)
                        {
                            if (index != excludeRow)
                            {
                                values = getValuesAt(sheet, index, startcol, endcol);
                                if (values != null)
                                    excel.add(values);
                            }
                        }
                    }
                    else
                    {
                        for (int index=0;index < rows.length ; index++)
                        {
                            rownum = rows[index].intValue();
                            if ((rownum-1) != excludeRow)
                            {
                                values = getValuesAt(sheet, (rownum-1), startcol, endcol);
                                if (values != null)
                                    excel.add(values);
                            }
                        }
                    }
                }

            }
            return excel;
        }
        catch (Exception e)
        {
            if (e instanceof ApplicationException)
            {
                throw ((ApplicationException)e);
            }
            else
            {
                throw new SpreadSheetTag.ExcelProcessException("read", e);
            }
        }
    }

    /**
     * An empty sheet reports -1, which is raised to 0, so loops from first to last visit row 0
     * once and find it null.
     */
    private static int getFirstRowNum(Sheet sheet)
    {
         int n =  sheet.getFirstRowNum();

         if (n == -1) // spreadsheet is empty
              n = 0;

         return n;
     }

    private static int getLastRowNum(Sheet sheet)
    {
         int n =  sheet.getLastRowNum();

         if (n == -1) // spreadsheet is empty
             n = 0;

         return n;
    }

    /**
     * Reads every row from first to last, skipping excludeRow (a 0-based index) and rows that do
     * not exist. Each row's values start at column A.
     */
    public ArrayList<String[]> readXLS(int sheetno, int excludeRow)
    {
        Sheet sheet;
        String[] values;
        ArrayList<String[]> excel = new ArrayList();
        int startrow;
        int endrow;

        if (workbook.getNumberOfSheets() <= sheetno)
        throw new SpreadSheetTag.ExcelInvalidSheetException((sheetno+1));

        try
        {
            sheet = workbook.getSheetAt(sheetno);
            CreationHelper helper = workbook.getCreationHelper();
            evaluator.set(Map.entry(workbook, helper.createFormulaEvaluator()));

            if (sheet != null)
            {
                excel = new ArrayList();
                startrow = getFirstRowNum(sheet);
                endrow = getLastRowNum(sheet);

                for (int i=startrow; i <= endrow; i++)
                {
                    if (i != excludeRow)
                    {
                        values = getValuesAt(sheet, i);
                        if (values != null)
                            excel.add(values);
                    }
                }
            }
            return excel;
        }
        catch (Exception e)
        {
            throw new SpreadSheetTag.ExcelProcessException("read", e);
        }
    }

    /**
     * The ExcelInfo's current sheet name is set to sheetname before writing and stays set
     * afterwards.
     */
    public static void writeExcel(String xlsfile, ExcelInfo i, String sheetname, String password, boolean update, Object autosize)
    {
        i.setExcelSheetName(sheetname);
        writeExcel(xlsfile, i, password, update, autosize);
    }


    /**
     * Copies the comment, hyperlink, value and style from one cell to another, possibly in another
     * workbook. A date-formatted number goes in as a date only when isValidExcelDate accepts it;
     * otherwise it goes in as a plain number. Formulas keep their text. Boolean, error and blank
     * cells fall to the default branch and get an empty string.
     */
    public static void cloneCell(Cell src, Cell dest, CreationHelper helper, Map<CellStyle, CellStyle> styleCache) {

        Comment comment;
        try {
            comment = src.getCellComment();
        } catch (Exception e){
            comment = null;
        }
        if (comment != null) {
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
                formula = src.getCellFormula();

                if (formula != null) {
                    dest.setCellFormula(formula);
                }
                break;
            default:
                dest.setCellValue(helper.createRichTextString(""));
                break;
        }


        // Each distinct source style is cloned into the target workbook once and then reused from
        // the cache, so a large sheet with few styles adds only a few.
        CellStyle srcstyle = src.getCellStyle();
        CellStyle deststyle = styleCache.get(srcstyle);
        if (deststyle == null) {
            deststyle = dest.getSheet().getWorkbook().createCellStyle();
            deststyle.cloneStyleFrom(srcstyle);
            styleCache.put(srcstyle, deststyle);
        }
        dest.setCellStyle(deststyle);
    }

    /**
     * Collects the merged regions in index order, which updateNewMergedRegion relies on when it
     * removes them by index.
     */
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

    /**
     * Copies rows at the same indexes with their heights, cell values and styles. It also copies
     * merged regions, freeze or split panes, column widths capped at MAX_WIDTH, and header and
     * footer text. Widths are copied for as many columns as the widest row has.
     */
    private static void cloneSheet(Sheet src, Sheet dest, CreationHelper helper) {
        int first = getFirstRowNum(src);
        int last = getLastRowNum(src);
        Row row, newrow;
        Cell cell, newcell;
        int i, j, cellcount;


        Map<CellStyle, CellStyle> styleCache = new HashMap<>();
        for (j = first; j <= last; j++) {

            row = src.getRow(j);
            if (row != null) {
                newrow = dest.createRow(j);
                newrow.setHeight(row.getHeight());

                cellcount = row.getLastCellNum();
                for (i = 0; i < cellcount; i++) {


                    cell = row.getCell(i);
                    // Each column's hidden flag follows the hidden property of its cells' styles,
                    // so the last row with a cell in that column decides.
                    if (cell != null && cell.getCellStyle() != null) {
                        dest.setColumnHidden(i, cell.getCellStyle().getHidden());
                    }


                    if (cell != null) {
                        newcell = newrow.createCell(cell.getColumnIndex(), cell.getCellType());
                        cloneCell(cell, newcell, helper, styleCache);
                    }
                }
            }
        }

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
            // MAX_WIDTH is 255 characters in POI's 1/256-character width units (255 × 256), the
            // widest column a sheet accepts.
            if (width > MAX_WIDTH) {
                dest.setColumnWidth(i, MAX_WIDTH);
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

    /**
     * Writes the ExcelInfo's workbook to a file. When the file exists and update is set, the file
     * is opened and a new sheet named sheetname is added to it. That sheet is filled by cloning
     * sheet 0 when the sheet-number-provided flag is set, otherwise the ExcelInfo's sheet number,
     * and the in-memory book gets a sheet of that name too if it has none. When there is no
     * update, the sheet is renamed if needed, autosized and protected. HSSF files are written in
     * those branches; the summary step at the end writes XSSF and SXSSF files together with their
     * properties.
     */
    public static void writeExcel(String xlsfile, ExcelInfo i, String password, boolean update, Object autosizeColumn) {

        Workbook book = i.getWorkbook();
        Workbook wb =  null;
        // Styles are optimised and the style cache cleared before writing, as in readBinary.
        cleanStyles(book);
        i.clearStyleMap();
        String action = "write";

        if (book != null) {
            try {

                String sheetname = i.getExcelSheetName();
                int sheetnumber = i.getExcelSheetNumber();
                // Streaming sheets must track columns before autoSizeColumn works, so tracking is
                // turned on for the target sheet when autosize is true.
                if(i.getWorkbook() instanceof SXSSFWorkbook) {
                    handleAutosizingForSXSSFSheets(Cast._boolean(autosizeColumn), i.getWorkbook(),sheetname,sheetnumber);
                }

                if (VFSFileFactory.getFileObject(xlsfile).exists() && update) {
                    action = "update";

                    InputStream inp = null;
                    try {
                        inp = VFSFileFactory.getInputStream(xlsfile);
                        // The password opens the existing file and, further down, protects the new
                        // sheet.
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

                    Sheet newsheet = wb.createSheet(sheetname);

                    CreationHelper helper = wb.getCreationHelper();

                    // When the in-memory book has no sheet of that name, one is created and filled
                    // with the same copy; that sheet then becomes the ExcelInfo's current sheet
                    // and the workbook's active sheet.
                    Sheet book_newSheet = book.getSheet(sheetname);
                    boolean isSheetAlreadyPresent = true;

                    if (book_newSheet == null) {
                        isSheetAlreadyPresent = false;
                        book_newSheet = book.createSheet(sheetname);

                    }
                    CreationHelper book_helper = book.getCreationHelper();

                    protectSheet(newsheet, password);

                    Sheet sheet = null;
            if (i.isSheetNoProvided())
                sheet = book.getSheetAt(0);
            else
                sheet = book.getSheetAt(i.getExcelSheetNumber());

            if (sheet != null) {
                cloneSheet(sheet, newsheet, helper);
                if (!isSheetAlreadyPresent) {
                    cloneSheet(sheet, book_newSheet, book_helper);
                }
                int sheetIndex = book.getSheetIndex(sheetname);
                i.setExcelSheetNumber(sheetIndex);
                book.setActiveSheet(sheetIndex);
            }

                    OutputStream out = null;
                    try {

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
                        // When the sheet-number-provided flag is set, sheet 0 is used. It is
                        // renamed to sheetname only when no sheet already has that name.
                        if(i.isSheetNoProvided())
                            sheetnumber = 0;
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

        // HSSF files already written get their OLE2 summary streams rewritten. XSSF books are
        // written now by writeXMLSummary: the file's workbook when an update opened one, otherwise
        // the in-memory book.
        if (book instanceof HSSFWorkbook) {
            writeOLE2Summary(poifile, i);
        } else if (book instanceof XSSFWorkbook) {
            // wb is the file's workbook, read only when an update found the file.
            if(wb != null) {
                Excel.writeXMLSummary(poifile, i, (XSSFWorkbook) wb, true);
            } else{
            Excel.writeXMLSummary(poifile, i,(XSSFWorkbook)book, true);
            }
        } else if(book instanceof SXSSFWorkbook){
            // For streaming books, the properties go into the workbook about to be written, which
            // is either the file's workbook or the streaming book's underlying XSSF book. The
            // whole workbook is then written here.
            try(OutputStream out = VFSFileFactory.getOutputStream(xlsfile)) {
                if(wb != null){
                    Excel.writeXMLSummary(poifile, i, (XSSFWorkbook) wb, false);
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

    /**
     * A blank password leaves protection as it is; otherwise any existing protection is removed
     * before the new password is applied.
     */
    private static void protectSheet(Sheet sheet, String password) {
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
        // The sheet is found by name, or by 0-based number when no sheet has that name; false
        // leaves tracking off.
        if(autosizeColumn) {
            Sheet sheet = workbook.getSheet(sheetName);
            if(null == sheet){
                sheet = workbook.getSheetAt(sheetNumber);
            }
            ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
        }
    }

    /**
     * Writes rows of strings to a new sheet. With update and an existing file, the file is opened
     * without a password and the sheet is added to it. Otherwise a name ending exactly in
     * lower-case ".xls" gives HSSF, and any other name gives XSSF. The password only protects the
     * new sheet. Values that Cast reads as numbers become numbers, "" becomes a blank, and the
     * rest become text, widening their columns.
     */
    public static void writeExcel(String xlsfile, ArrayList<String[]> excelvar, String sheetname, String password, boolean update, Object autosizeColumn) {
        InputStream inp = null;
        OutputStream out = null;
        String action = "write";
        Workbook wb = null;
        if (update) {
            action = "update";
        }
        try {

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
                s = wb.createSheet(sheetname);
            }

            protectSheet(s, password);

            Row r = null;
            Cell c = null;
            @SuppressWarnings("rawtypes")
            ListIterator iter = excelvar.listIterator();
            int start = 0;
            while (iter.hasNext()) {
                r = s.createRow(start);
                String[] row = (String[]) iter.next();

                float columnwidth = 0;
                for (int index = 0; index < row.length; index++) {
                    c = r.createCell(index);
                    String value = row[index];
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
                            // Width estimate is length × 160 in 1/256-character units, e.g. "abc"
                            // gives 480 and the column is set to 481, up to the widest column a
                            // sheet takes. Columns only grow.
                            int len = (int) Math.min(value.length() * 8 / 0.05, MAX_WIDTH - 1);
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
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        // The summary step carries no ExcelInfo: HSSF files get only a new edit time, and XSSF
        // books are written again with their properties unchanged.
        File poifile = VFSFileFactory.getFileObject(xlsfile);

        if (wb instanceof HSSFWorkbook) {
            writeOLE2Summary(poifile, null);
        } else if (wb instanceof XSSFWorkbook) {
            Excel.writeXMLSummary(poifile, null, (XSSFWorkbook) wb, true);
        }
    }

    /**
     * Reads rows into string arrays in the order the iterator returns them. Row and column
     * selections are 0-based positions among the rows returned, not sheet row numbers, so in a
     * sheet holding only rows 1 and 6, position 1 is row 6. The return value is the widest row's
     * cell count over every row iterated, whether it was read or not.
     */
    public static int doReadStreamingSheet(ArrayList<String[]> rows, Sheet sheet,
                                           StreamingReadConfig readConfig) {
        Iterator<Row> ri = sheet.iterator();

        Set<Integer> rowsToProcessSet = processRowsOrColumns(readConfig.getRows());
        Set<Integer> columnsToProcessSet = processRowsOrColumns(readConfig.getColumns());

        int index = 0;
        // The header row is 1-based in the config. It is always read, even when it is not among
        // the selected rows, and the config then gives its 1-based place among the rows read.
        int headerRow = readConfig.getHeaderRow() - 1;
        int maxColCount = 0;

        while (ri.hasNext()) {
            Row row = ri.next();
            maxColCount = Math.max(row.getLastCellNum(), maxColCount);
            if(null != rowsToProcessSet) {
                if (rowsToProcessSet.contains(index) || headerRow == index) {
                    if (headerRow == index)
                        readConfig.setHeaderRow(rows.size() + 1);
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
        // A list "1,3-4" gives {0, 2, 3} and a range "2-4" gives {1, 2, 3}, in order and without
        // repeats. Null or empty text gives null, which callers read as everything. The text "0"
        // parses to start -1 and end 0 and returns the shared empty set, which selects nothing.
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
            for(int i=start; i<end; i++) {
                valuesToProcessSet.add(i);
            }
        }

        if(start == -1 && end == 0) {
            return EMPTY_INTEGER_HASHSET;
        }

        return valuesToProcessSet;
    }

    /**
     * With a selection, values come from those 0-based columns in the set's order; without one,
     * every cell from column A to the last. getValueAt uses whatever evaluator this thread already
     * holds, since this path binds none itself.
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

    public static int[] doProcessRange(String range) {
        int[] values = new int[2];
        try {
            if (range.contains("-")) {
                int dot = range.indexOf("-");
                values[0] = new Integer(range.substring(0, dot));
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
            int rowNum = r.getRowNum() + 1;
            short lastCellNum = r.getLastCellNum();
            // a row without cells reports -1 and gets an empty array
            String[] rowCells = new String[lastCellNum < 0 ? 0 : lastCellNum];

            for (short cellindex = 0; cellindex < lastCellNum; cellindex++) {
                rowCells[cellindex] = getValueAt(r, cellindex);
            }
            addRow(excelInfo, rowCells, rowNum, 0, true, null);

            Object[] args = new Object[]{excelInfo, rowNum};
            try {
                excelInfo.setUnderProcess(true);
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
        FusionContext fusionContext = FusionContext.getCurrent();

        SpreadsheetProcessingCallable callable = new SpreadsheetProcessingCallable(sheet, excelInfo, rowProcessor, fusionContext, fusionContext.pageContext, RequestMonitorData.getCurrent());

        java.util.concurrent.Future sheetProcessingResultFuture = Executor.getInstance().submit(callable);

        return new Future(sheetProcessingResultFuture);
    }

    public static void setCellRangeValue(ExcelInfo spreadsheet, String value, int startRow, int startColumn, int endRow, int endColumn, String datatype) {
        for (int row = startRow; row <= endRow; row++) {
            for (int column = startColumn; column <= endColumn; column++) {
                setCellValue(spreadsheet, value, row, column, datatype);
            }
        }
    }


    public static void setActiveCell(ExcelInfo spreadsheet, int row, int column) {
        checkForValidRowNumber(row);
        checkForValidColumnNumber(column);

        getPOISheetObject(spreadsheet).setActiveCell(new CellAddress(row-1, column-1));
    }



    /*
     * Helper Methods
     */
    private static Sheet getPOISheetObject(ExcelInfo spreadsheet) {
        String sheetName = spreadsheet.getExcelSheetName();
        if (null != sheetName) {
            return spreadsheet.getWorkbook().getSheet(sheetName);
        } else {
            return spreadsheet.getWorkbook().getSheetAt(spreadsheet.getExcelSheetNumber());
        }
    }

    private static void checkForValidRowNumber(int row) {
        if (row < 1 || row > Constants.MAX_ROWS_ALLOWED) {
            throw new SpreadSheetTag.InvalidRowSpecifiedException(row);
        }
    }

    private static void checkForValidColumnNumber(int columnNum) {
        if (columnNum < 1 || columnNum > Constants.MAX_COLUMNS_ALLOWED) {
            throw new SpreadSheetTag.InvalidColumnSpecifiedException(columnNum);
        }
    }

    private static void checkValidRange(int start, int end, boolean isRowRange) {
        if (isRowRange) {
            checkForValidRowNumber(start);
            checkForValidRowNumber(end);
        } else {
            checkForValidColumnNumber(start);
            checkForValidColumnNumber(end);
        }

        if (start > end) {
            throw new SpreadSheetTag.InvalidRangeException(start + "-" + end);
        }
    }

    private static Sheet getPOISheetObject(ExcelInfo spreadsheet, String sheetName) {
        if (sheetName == null) {
            return getPOISheetObject(spreadsheet);
        }

        Sheet sheet = spreadsheet.getWorkbook().getSheet(sheetName);
        if (null == sheet) {
            throw new SpreadSheetTag.ExcelInvalidSheetNameException(sheetName);
        }
        return sheet;
    }

    public static Struct getActiveCell(ExcelInfo spreadsheet) {
        // POI's 0-based address is converted to the 1-based row and column used everywhere else in
        // this class.
        CellAddress address = getPOISheetObject(spreadsheet).getActiveCell();
        Struct result = new Struct();
        result.put("row", Integer.valueOf(address.getRow() + 1));
        result.put("column", Integer.valueOf(address.getColumn() + 1));
        return result;
    }

    public static void clearCell(ExcelInfo spreadsheet, int rowNum, int columnNum) {
        Sheet sheet = getPOISheetObject(spreadsheet);
        Cell cell = getCell(spreadsheet, rowNum, columnNum);
        if (cell != null) {
            Row row = sheet.getRow(rowNum - 1);
            row.removeCell(cell);
        } else {
            throw new SpreadSheetTag.ExcelClearCellException();
        }
    }

    public static void clearCellRange(ExcelInfo spreadsheet, int startRow, int startColumn, int endRow, int endColumn) {
        for (int row = startRow; row <= endRow; row++) {
            for (int column = startColumn; column <= endColumn; column++) {
                clearCell(spreadsheet, row, column);
            }
        }

    }

    public static void setCellHyperlink(ExcelInfo spreadsheet, coldfusion.excel.datavalidation.Hyperlink hyperlink) {
        String type = hyperlink.getType();
        String address = hyperlink.getAddress();
        Hyperlink cellHyperlink = spreadsheet.getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.valueOf(type));
        validateAddress(type, address);
        // POI makes an e-mail link only of a mailto: address.
        cellHyperlink.setAddress("EMAIL".equals(type) ? "mailto:" + address : address);
        Cell cell = getOrCreateCell(spreadsheet, address, hyperlink.getRow(), hyperlink.getColumn());
        if (cell.getHyperlink() != null) {
            cell.removeHyperlink();
        }
        cell.setHyperlink(cellHyperlink);
        cell.setCellStyle(spreadsheet.getHyperlinkStyle());
    }

    private static Cell getOrCreateCell(ExcelInfo spreadsheet, String address, int row, int column) {

        Cell cell = null;
        try {
            cell = getCell(spreadsheet, row, column);
            if (cell == null) {
                setCellValue(spreadsheet, address, row, column, null);
            }
        } catch (SpreadSheetTag.InvalidRowSpecifiedException | SpreadSheetTag.InvalidColumnSpecifiedException e) {
            setCellValue(spreadsheet, address, row, column, null);
        }
        return getCell(spreadsheet, row, column);
    }

    private static void validateAddress(String type, String address) {
        try {
            switch (type) {
                case "EMAIL":
                    CFTypeValidatorFactory.EMAIL_VALIDATOR.validate(address);
                    break;
                case "URL":
                    CFTypeValidatorFactory.URL_VALIDATOR.validate(address);
                    break;
                default:
            }
        } catch (CFTypeValidationException ex) {
            throw new SpreadSheetTag.ExcelInvalidAddressException(address, type);
        }

    }

    public static Struct getCellHyperlink(ExcelInfo spreadsheet, int row, int column) {
        Cell cell = getCell(spreadsheet, row, column);
        if (cell != null) {
            Hyperlink hyperlink = cell.getHyperlink();
            return fillHyperlinkStruct(hyperlink);

        }
        return new Struct();
    }

    public static List getHyperlinks(ExcelInfo spreadsheet) {
        Array array = new Array();
        Sheet sheet = getPOISheetObject(spreadsheet);
        sheet.getHyperlinkList().forEach(hyperlink -> {
            array.add(fillHyperlinkStruct(hyperlink));
        });
        return array;

    }

    private static Struct fillHyperlinkStruct(Hyperlink hyperlink) {
        Struct result = new Struct();
        if (null != hyperlink) {
            result.put("address", hyperlink.getAddress());
            result.put("row", Integer.valueOf(hyperlink.getFirstRow() + 1));
            result.put("column", Integer.valueOf(hyperlink.getFirstColumn() + 1));
            result.put("address", hyperlink.getAddress());
            result.put("type", hyperlink.getType().toString());
        }
        return result;
    }

    public static void setRepeatingRows(ExcelInfo spreadsheet, String rows) {
        Sheet sheet = Excel.getPOISheetObject(spreadsheet);
        Optional<String> optionalRows = Optional.ofNullable(rows);
        CellRangeAddress cellRangeAddress = optionalRows.map(r -> getCellRangeAddress(r, sheet, false)).orElse(null);
        sheet.setRepeatingRows(cellRangeAddress);

    }

    public static void setRepeatingColumns(ExcelInfo spreadsheet, String columns) {
        Sheet sheet = Excel.getPOISheetObject(spreadsheet);
        Optional<String> optionalColumns = Optional.ofNullable(columns);
        CellRangeAddress cellRangeAddress = optionalColumns.map(c -> getCellRangeAddress(c, sheet, true)).orElse(null);
        sheet.setRepeatingColumns(cellRangeAddress);
    }

    private static CellRangeAddress getCellRangeAddress(String range, Sheet sheet, boolean isColumnRange) {

        int[] splitRange = doProcessRange(range);
        String start = isColumnRange ? CellReference.convertNumToColString(splitRange[0] - 1) : String.valueOf(splitRange[0]);
        String end = isColumnRange ? CellReference.convertNumToColString(splitRange[1] - 1) : String.valueOf(splitRange[1]);
        String convertedRange = start + ":" + end;
        return CellRangeAddress.valueOf(convertedRange);
    }

    public static void addPrintGridlines(ExcelInfo spreadsheet, String sheetName) {

        getPOISheetObject(spreadsheet, sheetName).setPrintGridlines(true);

    }

    public static void removePrintGridlines(ExcelInfo spreadsheet, String sheetName) {
        getPOISheetObject(spreadsheet, sheetName).setPrintGridlines(false);
    }

    public static boolean isRowHidden(ExcelInfo spreadsheet, int rowNum) {
        checkForValidRowNumber(rowNum);
        Row row = Excel.getPOISheetObject(spreadsheet).getRow(rowNum - 1);
        if (null == row) {
            throw new SpreadSheetTag.InvalidRowSpecifiedException(rowNum);
        }
        return row.getZeroHeight();

    }

    public static boolean isColumnHidden(ExcelInfo spreadsheet, int columnNum) {
        checkForValidColumnNumber(columnNum);
        return Excel.getPOISheetObject(spreadsheet).isColumnHidden(columnNum - 1);

    }

    public static void setRowHidden(ExcelInfo spreadsheet, int rowNum, boolean hide) {
        checkForValidRowNumber(rowNum);
        Row row = Excel.getPOISheetObject(spreadsheet).getRow(rowNum - 1);
        if (null == row) {
            throw new SpreadSheetTag.InvalidRowSpecifiedException(rowNum);
        }
        row.setZeroHeight(hide);

    }

    public static void setColumnHidden(ExcelInfo spreadsheet, int columnNum, boolean hide) {
        checkForValidColumnNumber(columnNum);
        Excel.getPOISheetObject(spreadsheet).setColumnHidden(columnNum - 1, hide);
    }

    public static int getColumnWidth(ExcelInfo spreadsheet, int columnNum, boolean returnWidthInPixels) {
        checkForValidColumnNumber(columnNum);
        if (returnWidthInPixels) {
            return Cast._int(Excel.getPOISheetObject(spreadsheet).getColumnWidthInPixels(columnNum - 1));
        } else {
            return (Excel.getPOISheetObject(spreadsheet).getColumnWidth(columnNum - 1) / 256);
        }
    }

    public static int getLastRowNumber(ExcelInfo spreadsheet) {
        return Excel.getPOISheetObject(spreadsheet).getLastRowNum() + 1;
    }

    public static void setFitToPage(ExcelInfo spreadsheet, boolean fitToPage, int pagesWidth, int pagesHeight) {
        if (pagesWidth < 0) {
            throw new SpreadSheetTag.SpreadsheetInvalidWidth(pagesWidth);
        }
        if (pagesHeight < 0) {
            throw new SpreadSheetTag.SpreadsheetInvalidHeight(pagesHeight);
        }

        Sheet sheet = getPOISheetObject(spreadsheet);
        sheet.setFitToPage(fitToPage);
        sheet.getPrintSetup().setFitWidth(Cast._short(pagesWidth));
        sheet.getPrintSetup().setFitHeight(Cast._short(pagesHeight));
    }

    public static boolean isXMLFormat(ExcelInfo spreadsheet) {
        return getPOISheetObject(spreadsheet) instanceof XSSFSheet;
    }

    public static boolean isStreamingXMLFormat(ExcelInfo spreadsheet) {
        return getPOISheetObject(spreadsheet) instanceof SXSSFSheet;
    }

    public static boolean isBinaryFormat(ExcelInfo spreadsheet) {
        return getPOISheetObject(spreadsheet) instanceof HSSFSheet;
    }

    public static void addDataValidationRule(ExcelInfo spreadsheet, SheetDataValidationRule validationRule) {
        Sheet sheet = getPOISheetObject(spreadsheet);
        DataValidationHelper dataValidationHelper = createDataValidationHelper(spreadsheet, sheet);

        DataValidationConstraint constraint = null;
        int validationType = validationRule.getValidationType();

        switch (validationType) {
            case DataValidationConstraint.ValidationType.INTEGER:
            case DataValidationConstraint.ValidationType.DECIMAL:
            case DataValidationConstraint.ValidationType.TEXT_LENGTH:
                checkNumericValue("value", validationRule.getValue(), validationType, getExampleValueForValidationType(validationType));
                checkNumericValue("minValue", validationRule.getMinValue(), validationType, getExampleValueForValidationType(validationType));
                checkNumericValue("maxValue", validationRule.getMaxValue(), validationType, getExampleValueForValidationType(validationType));
            case DataValidationConstraint.ValidationType.DATE:
                switch (validationRule.getOperatorType()) {
                    case DataValidationConstraint.OperatorType.BETWEEN:
                    case DataValidationConstraint.OperatorType.NOT_BETWEEN: {
                        String minValue = validationRule.getMinValue();
                        String maxValue = validationRule.getMaxValue();
                        if (validationType == DataValidationConstraint.ValidationType.DATE) {
                            String minDate = getExcelDate(minValue, "minValue");
                            String maxDate = getExcelDate(maxValue, "maxValue");
                            // The serial numbers are compared as numbers, after the leading "=".
                            if (Double.parseDouble(minDate.substring(1)) > Double.parseDouble(maxDate.substring(1))) {
                                throw new SpreadSheetTag.InvalidParameterCombinationException("maxValue", validationRule.getMaxValue(), "minValue", validationRule.getMinValue());
                            }
                            constraint = dataValidationHelper.createDateConstraint(validationRule.getOperatorType(),
                                    minDate, maxDate, "yyyy-mm-dd");
                        } else {
                            if (validationType != DataValidationConstraint.ValidationType.TEXT_LENGTH && Cast._double(minValue) > Cast._double(maxValue)) {
                                throw new SpreadSheetTag.InvalidParameterCombinationException("maxValue", validationRule.getMaxValue(), "minValue", validationRule.getMinValue());
                            }
                            constraint = dataValidationHelper.createNumericConstraint(validationType, validationRule.getOperatorType(), minValue, maxValue);
                        }
                        break;
                    }
                    case DataValidationConstraint.OperatorType.EQUAL: // Value specified
                    case DataValidationConstraint.OperatorType.GREATER_OR_EQUAL:
                    case DataValidationConstraint.OperatorType.GREATER_THAN:
                    case DataValidationConstraint.OperatorType.LESS_OR_EQUAL:
                    case DataValidationConstraint.OperatorType.LESS_THAN:
                    case DataValidationConstraint.OperatorType.NOT_EQUAL:
                        if (validationType == DataValidationConstraint.ValidationType.DATE) {
                            constraint = dataValidationHelper.createDateConstraint(validationRule.getOperatorType(), getExcelDate(validationRule.getValue(), "value"), null, "yyyy-mm-dd");
                        } else {
                            constraint = dataValidationHelper.createNumericConstraint(validationType, validationRule.getOperatorType(), validationRule.getValue(), null);
                        }
                        break;
                }
                break;
            case DataValidationConstraint.ValidationType.LIST:
                constraint = dataValidationHelper.createExplicitListConstraint(validationRule.getAllowedValues());
                break;
        }

        CellRangeAddressList regions = new CellRangeAddressList();
        validationRule.getRegions().forEach(region -> regions.addCellRangeAddress(region));

        DataValidation dataValidation = dataValidationHelper.createValidation(constraint, regions);
        dataValidation.setShowErrorBox(true);
        dataValidation.createErrorBox(validationRule.getErrorBoxTitle(), validationRule.getErrorBoxText());
        if (null != validationRule.getPromptBoxText()) {
            dataValidation.setShowPromptBox(true);
            dataValidation.createPromptBox(validationRule.getPromptBoxTitle(), validationRule.getPromptBoxText());
        }

        sheet.addValidationData(dataValidation);

    }

    private static Number getExampleValueForValidationType(int validationType) {
        return (DataValidationConstraint.ValidationType.INTEGER != validationType
                && DataValidationConstraint.ValidationType.TEXT_LENGTH != validationType) ? EXAMPLE_DOUBLE_VALUE : EXAMPLE_INTEGER_VALUE;
    }

    private static void checkNumericValue(String key, String value, int validationType, Number example) {
        if (null != value && !CFPage.IsNumeric(value)) {
            String type = "DOUBLE";
            switch (validationType) {
                case DataValidationConstraint.ValidationType.INTEGER:
                    type = "INTEGER";
                    break;
                case DataValidationConstraint.ValidationType.DECIMAL:
                    type = "DOUBLE";
                    break;
                case DataValidationConstraint.ValidationType.TEXT_LENGTH:
                    type = "TEXT_LENGTH";
                    break;
            }
            throw new SpreadSheetTag.InvalidValueForValidationTypeException(key, value, type, example.toString());
        }
    }

    /**
     * Converts a value to an Excel date serial number, returned as formula text such as "=45292"
     * (both POI formats take a formula; the binary one parses plain text as a date), with the time set to
     * midnight so only the calendar day counts. POI's DateUtil.getExcelDate returns -1 for dates
     * it cannot represent, such as those before 1900, and those are rejected as invalid dates.
     */
    private static String getExcelDate(String value, String key) {
        Date date = Cast._Date(value);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        if (DateUtil.getExcelDate(date) == -1) {
            throw new SpreadSheetTag.InvalidValueForValidationTypeException(key, value, "DATE", "2024-01-01");
        }
        return "=" + DateUtil.getExcelDate(date);
    }

    private static DataValidationHelper createDataValidationHelper(ExcelInfo spreadsheet, Sheet sheet) {
        DataValidationHelper dataValidationHelper = null;

        if (Excel.isBinaryFormat(spreadsheet)) {
            dataValidationHelper = sheet.getDataValidationHelper();
        } else if (Excel.isXMLFormat(spreadsheet)) {
            dataValidationHelper = sheet.getDataValidationHelper();
        } else {
            throw new SpreadSheetTag.MethodNotImplementedForStreamingSheetException("addDataValidationRule");
        }

        return dataValidationHelper;
    }

    public static void setForceFormulaRecalculation(ExcelInfo spreadsheet, boolean forceRecalculation) {
        getPOISheetObject(spreadsheet).setForceFormulaRecalculation(forceRecalculation);
    }

    public static boolean getForceFormulaRecalculation(ExcelInfo spreadsheet) {
        return getPOISheetObject(spreadsheet).getForceFormulaRecalculation();
    }

    public static void setPrintOrientation(ExcelInfo spreadsheet, String orientation, String sheetName) {
        PrintSetup printSetup = getPOISheetObject(spreadsheet, sheetName).getPrintSetup();
        switch (orientation.toLowerCase()) {
            case "portrait":
                printSetup.setLandscape(false);
                break;
            case "landscape":
                printSetup.setLandscape(true);
                break;
            default:
                throw new SpreadSheetTag.InvalidParameterValueException("printOrientation", orientation, "portrait, landscape");
        }
    }

    public static String getPrintOrientation(ExcelInfo spreadsheet, String sheetName) {
        return (getPOISheetObject(spreadsheet, sheetName).getPrintSetup().getLandscape()) ? "landscape" : "portrait";
    }

    public static void renameSheet(ExcelInfo excelInfo, String oldName, String newName) {
        Workbook book = excelInfo.getWorkbook();
        int sheetIndex = book.getSheetIndex(oldName);
        if (sheetIndex == -1) {
            throw new SpreadSheetTag.SpreadSheetInvalidSheetNameException(oldName);
        }
        book.setSheetName(sheetIndex, newName);
        excelInfo.setExcelSheetName(newName);
        excelInfo.setSummaryInfo(info(excelInfo));
    }

    public static void setRowBreak(ExcelInfo spreadsheet, int row) {
        checkForValidRowNumber(row);
        getPOISheetObject(spreadsheet).setRowBreak(row - 1);
    }

    public static void removeRowBreak(ExcelInfo spreadsheet, int row) {
        checkForValidRowNumber(row);
        getPOISheetObject(spreadsheet).removeRowBreak(row - 1);
    }

    public static void setColumnBreak(ExcelInfo spreadsheet, int column) {
        checkForValidColumnNumber(column);
        getPOISheetObject(spreadsheet).setColumnBreak(column - 1);
    }

    public static void removeColumnBreak(ExcelInfo spreadsheet, int column) {
        checkForValidColumnNumber(column);
        getPOISheetObject(spreadsheet).removeColumnBreak(column - 1);
    }

    public static void groupRows(ExcelInfo spreadsheet, int startRow, int endRow) {
        checkValidRange(startRow, endRow, true);
        getPOISheetObject(spreadsheet).groupRow(startRow - 1, endRow - 1);
    }

    public static void ungroupRows(ExcelInfo spreadsheet, int startRow, int endRow) {
        checkValidRange(startRow, endRow, true);
        getPOISheetObject(spreadsheet).ungroupRow(startRow - 1, endRow - 1);
    }

    public static void groupColumns(ExcelInfo spreadsheet, int startColumn, int endColumn) {
        checkValidRange(startColumn, endColumn, false);
        getPOISheetObject(spreadsheet).groupColumn(startColumn - 1, endColumn - 1);
    }

    public static void ungroupColumns(ExcelInfo spreadsheet, int startColumn, int endColumn) {
        checkValidRange(startColumn, endColumn, false);
        getPOISheetObject(spreadsheet).ungroupColumn(startColumn - 1, endColumn - 1);
    }
}
//**End Excel**
