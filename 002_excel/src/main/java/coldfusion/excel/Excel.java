package coldfusion.excel;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.internal.PackagePropertiesPart;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;

public class Excel implements Serializable {
   
    private static final double EXAMPLE_DOUBLE_VALUE = 50.05;
    private static final int EXAMPLE_INTEGER_VALUE = 50;
    private static final int BLACK_COLOR_FONT_VALUE = 32767;
    private static final String GRAPHIC = "&G";
    private static final String LEFT_ALIGNMENT = "L";
    private static final String RIGHT_ALIGNMENT = "R";
    private static final String CENTER_ALIGNMENT = "C";
    private static final String HEADER_INDICATOR = "H";
    private static final String FOOTER_INDICATOR = "F";
    private static final HashSet<Integer> EMPTY_INTEGER_HASHSET = new HashSet<Integer>();
    private static final int MAX_WIDTH = 65280;
    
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

    
    private static FormulaEvaluator evaluator = null;
    
    private static final short defaultformat = (short)0; 
    
    private static final int DATETYPE = 1;
    private static final int NULL = 2;
    private static final int NUMERIC = 3;
    private static final int STRING = 4;
    
    private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
    private static final SimpleDateFormat dateformatter = new SimpleDateFormat(DATE_FORMAT);
    private static final SimpleDateFormat dateformatter2 = new SimpleDateFormat("dd/MM/yyyy");
    
    // SQL type code -> internal cell data type
    private static Map<Integer, Integer> DATATYPEMAPPER;
    // data type name -> SQL type code
    private static Map<String, Integer> DATATYPESTRINGMAPPER;
    private static final String STRINGDATATYPE = "STRING";
    private static final String DATEDATATYPE = "DATE";
    private static final String NUMERICDATATYPE = "NUMERIC";
    
    private String autofilter;
    private static String value;
    
    static {
        dateformatter.setTimeZone(TimeZone.getDefault());
        dateformatter2.setTimeZone(TimeZone.getDefault());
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
        // BOOLEAN columns are written as strings. DATE, TIME and TIMESTAMP all map to the date
        // type.
        DATATYPEMAPPER.put(Types.BOOLEAN, STRING);
        DATATYPEMAPPER.put(Types.DATE, DATETYPE);
        DATATYPEMAPPER.put(Types.TIME, DATETYPE);
        DATATYPEMAPPER.put(Types.TIMESTAMP, DATETYPE);
        // Type names are looked up case-insensitively; "string" maps to LONGVARCHAR.
        DATATYPESTRINGMAPPER = new CaseInsensitiveMap();
        DATATYPESTRINGMAPPER.put(NUMERICDATATYPE, Types.NUMERIC);
        DATATYPESTRINGMAPPER.put(STRINGDATATYPE, Types.LONGVARCHAR);
        DATATYPESTRINGMAPPER.put(DATEDATATYPE, Types.DATE);
    }
    
    
    ///////////////////////////////////////
    // Constructor methods
    ///////////////////////////////////////
    public Excel() {
        this(HSSF_FORMAT);
    }
    
    public Excel(String xmlformat)  {
        this("Sheet1", xmlformat);
    }
    
    public Excel(String sheetname, String xmlFormat) {
       this(sheetname, xmlFormat, 0);        
    }
    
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
     * The format name is matched case-insensitively, and any unrecognised value yields HSSF. The
     * new workbook has exactly one sheet, so index 0 is the one being named.
     */
    private void createNewWorkbook(String sheetname, String xmlFormat, int sxssfRowAccessWindowSize) {
        if (xmlFormat.equalsIgnoreCase(XSSF_FORMAT)) {
            workbook = new XSSFWorkbook();
        } else if(xmlFormat.equalsIgnoreCase(SXSSF_FORMAT)) {
            // -1 means an unlimited row access window
            if(sxssfRowAccessWindowSize <= 0 && sxssfRowAccessWindowSize != -1) {
                workbook = new SXSSFWorkbook();
            } else {
                workbook = new SXSSFWorkbook(sxssfRowAccessWindowSize);
            }
        }else {
            workbook = new HSSFWorkbook();
        }
        Sheet sheet = workbook.createSheet();
        drawing = sheet.createDrawingPatriarch();
        workbook.setSheetName(0, sheetname);       
    }

    /**
     * Breaks are 1-based and comma-separated; "3, 7" on a 10-row sheet sets POI breaks at rows 2
     * and 6. The first bad token, including an empty one as in "1,,2", throws. Breaks set before
     * it stay applied. A null or blank string does nothing.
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
     * Same rules as applyRowbreaks, checked against the sheet's column count.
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
     * The text is parsed as a range reference such as "A1:D10". A null or blank value leaves the
     * sheet unchanged.
     */
    public static void applyAutofilter(String autofilter, Sheet sheet) {
       if(isNotNull(autofilter)) {
           CellRangeAddress range = CellRangeAddress.valueOf(autofilter.trim());
           sheet.setAutoFilter(range);
       }
    }
    
    
    /**
     * True only for a non-null string with at least one non-whitespace character.
     */
    private static boolean isNotNull(String input) {
       return !(null == input || input.trim().length() == 0);
    }

    ///////////////////////////////////////
    // General methods
    ///////////////////////////////////////
    private void createNewWorkbook(InputStream inp) {
      
       // WorkbookFactory picks the format from the stream content. Every failure, checked or not,
       // is rethrown as ExcelReadException.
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
       Workbook book = excelinfo.getWorkbook();
       book.createSheet(sheetname);
       excelinfo.setSummaryInfo(Excel.info(excelinfo));
       
    }
    public static void createSheet(ExcelInfo excelinfo) {
       Workbook book = excelinfo.getWorkbook();
       book.createSheet();
       excelinfo.setSummaryInfo(Excel.info(excelinfo));
       
    }
    
    
    
    /**
     * Removing the only sheet is refused before the name is looked up. An unknown name gives index
     * -1 and the invalid-name exception.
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
     * The sheet number is 1-based on entry and reported 1-based in the exception.
     */
    public static void removeSheet(ExcelInfo excelinfo, int sheetNumber) {
        Workbook book = excelinfo.getWorkbook();
        checkLastSheetInWorkbook(book);
        //As poi uses 0 indexing subtract 1
        sheetNumber--;
        String sheetName = book.getSheetName(sheetNumber);
        
        if(sheetNumber > -1) {
           book.removeSheetAt(sheetNumber);
           updateExcelInfoAfterSheetRemoval(excelinfo, sheetName, book);           
        } else {
           throw new SpreadSheetTag.SpreadSheetInvalidSheetNumberException(sheetNumber+1);
        }
    }

    private static void checkLastSheetInWorkbook(Workbook book) {
        if(book.getNumberOfSheets()<=1) {
           throw new SpreadSheetTag.SpreadSheetLastSheetException();
        }
    }

    /**
     * If the removed sheet was the tracked one, tracking moves to the workbook's active sheet.
     * Otherwise only the index is looked up again, because sheets after the removed one shift down
     * by one. For example, with A, B, C and C tracked at index 2, removing A leaves C at index 1.
     */
    private static void updateExcelInfoAfterSheetRemoval(ExcelInfo excelinfo, String sheetName, Workbook book) {
       if(excelinfo.getExcelSheetName().equalsIgnoreCase(sheetName)) {
          int sheetnumber = book.getActiveSheetIndex();
          
          // For XSSF, removing the last sheet can leave the active index one past the end, so it
          // steps back and that sheet is marked active before its name is read.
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
     * POI's IllegalArgumentException for a bad sheet is reported as an invalid sheet name. On
     * success the sheet becomes current and gets its own drawing patriarch for later drawing.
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
     * Takes a 1-based number. The exception gets the decremented, 0-based value.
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
     * Only the eight known keys are copied, matched case-insensitively and stored upper-cased. For
     * example "Title" becomes "TITLE". Other keys are ignored, and an empty struct changes
     * nothing.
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
     * Author, comments, category, keywords, subject and title go to the core properties. Company
     * and manager go to the extended properties. The file is written only when isOriginalSheetXSSF
     * is true; otherwise changes stay on the in-memory book. Every failure, including a non-String
     * value, is only logged.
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
     * Wraps the stream as DocumentSummaryInformation or SummaryInformation, chosen only by the
     * stream name. The caller casts the result to match. A missing entry, or one rejected with
     * IllegalArgumentException, falls back to the supplied factory.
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
     * The file is rewritten in place. The whole file is loaded into POIFSFileSystem and the input
     * closed before an output stream is opened on the same file. Any failure is logged as a
     * warning and never thrown to the caller.
     */
    public static void writeOLE2Summary(File file, ExcelInfo info) { 
        InputStream is = null;
        OutputStream os = null;
        try {
            is = VFSFileFactory.getInputStream(file);
            POIFSFileSystem poifs = new POIFSFileSystem(is);
            is.close();
            
            DirectoryEntry dir = poifs.getRoot();
            
            // Each property set is read from the file if present, else created empty. Either way
            // it is written back below, so both streams exist afterwards.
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
                
                summary.forEach((key, value) -> {
                    // Summary keys are lowercased to find their setter. Keys without a setter are
                    // skipped. Values must be Strings; any other type fails the cast and ends in
                    // the warning below.
                    Consumer<String> setter = summarySetters.get(((String) key).toLowerCase());
                    if (setter != null) {
                        setter.accept((String) value);
                    }
                });
            }
            // The edit time is taken from the current clock in milliseconds on every write, even
            // when no summary info is given.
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
}
//**End Excel**
