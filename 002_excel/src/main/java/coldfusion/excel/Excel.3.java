package coldfusion.excel;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.FastArray;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.DateUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class Excel  implements Serializable
{
    private static Map<String, Integer > DATATYPESTRINGMAPPER;       
    private static String value;
       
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
            // autosize is either a boolean or an array of 1-based column numbers, matched as
            // strings such as "3". false leaves widths unchanged, and true sizes every column.
            if (cols == null || cols.contains("" + (i + 1)))
            {
                if(ignore_columns != null ) {
                    // ignore_columns is checked against a boxed 1-based Integer, so entries held
                    // as strings never match.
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
        Integer[] datatypeArray = getParsedDatatypes(datatype, strArray.length);
        addRow(info, strArray, rownum, colnum, insert, datatypeArray);
    }
    
    /**
     * Parses a spec like "X:2,4-5;Y" into one type per value, with 1-based column numbers. With
     * size 5, columns 2, 4 and 5 get X and 1 and 3 get Y. Returns null for a null or blank spec,
     * and each value's type is then inferred.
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
                        // A type with no column list may only be the last entry. It fills only the
                        // columns still unset.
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
                                    // Ranges are inclusive and must run upward inside 1..size, so
                                    // "3-3" and "0-2" are rejected.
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
        // Appends after the last row, starting at the first column, with each value's type
        // inferred.
        addRow(info, row, -1/*rownum*/, 0/*colnum*/, insert/*insert*/, null/*datatypes*/);        
    }
    
    public static void addRow(Sheet sheet, String[] row, int rownum, int colnum, CreationHelper createHelper, boolean insert, ExcelInfo info, Integer[] datatypes)
    {
        // A negative rownum appends. An empty sheet (last row 0 with no row) starts at row 0,
        // otherwise the next row after the last. A positive rownum is 1-based.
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
        r = sheet.getRow(rownum);
        // An existing row is pushed down when inserting and replaced otherwise.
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
        // colnum is 1-based; 0 also starts at the first column.
        if(colnum > 0) 
        {
          colnum--;
        }
        for (int index = 0; index < row.length; index++) 
        {
            Cell c = r.createCell(colnum+index);
            String value = row[index];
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
                    // With no declared type, a value whose trimmed text ends in a non-digit is
                    // never parsed as a number. "12a" stays text, while "1e5" becomes 100000.
                    if(null == type){
                        if(tmpValue.length() > 0)
                        {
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

    private static void createNonNumericCell(ExcelInfo info, Cell c, String value, CreationHelper createHelper) 
    {
        // Empty text becomes a blank cell. Whitespace-only text does not match here and is written
        // as a string.
        if(!(value.equalsIgnoreCase("")))
        {
            String lValue = value.toLowerCase();
            // Text ending in "a" or "p", in either case, never becomes a date, even if DateUtils
            // accepts it.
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

    private static void createDateCell(ExcelInfo info, Cell c, String value, CreationHelper createHelper) 
    {
        Workbook book = info.getWorkbook();
        c.setCellType(CellType.NUMERIC);                            
        Date date = DateUtils.parseDateTime(value);
        // A parsed date of 30 December 1899 is moved forward two days before it is stored.
        if (DateUtils.getYear(date) == 1899 && DateUtils.getMonth(date)== 12 && DateUtils.getDayOfMonth(date) == 30) {
            date = DateUtils.addDate("d",2,date);
        }
        // Date.getYear() is negative for years before 1900. Such dates are kept as their original
        // text.
        if(date.getYear()<0){
            createStringCell(c, value, createHelper);
            return;
        }
        c.setCellValue(date);
        CellStyle cs = null;
        short poiformat = getDateFormat(value, date, createHelper);
        // Styles are cached in info per format index, so every date with the same format shares
        // one style.
        cs = info.getCellStyleForDateCell(poiformat);
        if (cs == null)
        {
            cs = book.createCellStyle();
            cs.setDataFormat(poiformat);
            info.setCellStyleForDateCell(poiformat, cs);
        }
        c.setCellStyle(cs);
    }

    private static short getDateFormat(String dateValue, Date dateObj, CreationHelper createHelper) 
    {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateObj);
        
        short day = (short) (cal.get(Calendar.DATE));         
        short month = (short) (cal.get(Calendar.MONTH)+1); //starts from 0-11
        short year = (short) (cal.get(Calendar.YEAR));           
        short hour = (short) (cal.get(Calendar.HOUR_OF_DAY));
        short hour2 = (short) (cal.get(Calendar.HOUR));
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
        // For 1 January 1900, digit runs are not matched to day or month in the loop.
        boolean defaultDate = isDefaultDate(dateObj);
        //not checking for invalid string
        //if invalid date, would have been caught in isDate check
        for(int i=0; i<dateValue.length(); i++)
        {
            char ch = dateValue.charAt(i);            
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
                    else if((value == hour || value == hour2) && !hourAdded)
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
        // The last digit run has no separator after it, so it is matched here once the loop ends.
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
        // Falls back to "mm/dd/yyyy" unless at least day, month and year, or at least hour and
        // minute, were matched. A time part is dropped when hour, minute and second are all zero.
        if(formatArray.size() < 3 && formatTimeArray.size() < 2)
        {
            return getDefaultFormat(createHelper);
        }
        if(formatArray.size() >= 3)
        {
                formatStr = formatArray.get(0) + "/" + formatArray.get(1) + "/" + formatArray.get(2);
        }
        if(formatTimeArray.size() >= 2)
        {
                if(formatTimeArray.size() == 2 && (hour != 0 || minute != 0) )
                {
                    formatTimeStr = formatTimeArray.get(0) + ":" + formatTimeArray.get(1);
                }
                else if(formatTimeArray.size() == 3 && (hour != 0 || minute != 0 || second != 0))
                {
                    formatTimeStr = formatTimeArray.get(0) + ":" + formatTimeArray.get(1) + ":" + formatTimeArray.get(2);
                }
        }
       
        return createHelper.createDataFormat().getFormat(formatStr + " " + formatTimeStr);
    }    

    private static boolean isDefaultDate(Date dateObj) 
    {
        int year = dateObj.getYear();
        int month = dateObj.getMonth();
        int day = dateObj.getDate();
        // Date.getYear() counts from 1900 and getMonth() from zero, so this tests for 1 January
        // 1900.
        return (year == 0 && month == 0 && day == 1);       
    }

    private static short getDefaultFormat(CreationHelper createHelper) 
    {
        return createHelper.createDataFormat().getFormat("mm/dd/yyyy");
    }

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

    public static void addRow(ExcelInfo info, String[] row, int rownum, int colnum, boolean insert, Integer[] datatypes) 
    {
        try
        {
            // Rows cannot be added while info is marked as under process. That rejection and any
            // other failure come out wrapped as a SpreadSheetFunctionException.
            if (info.isUnderProcess())
            {
                throw new SpreadSheetTag.ExcelInvalidOperationWhileProcessingException("addRow");
            }
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            CreationHelper createHelper = book.getCreationHelper();
            
            addRow(sheet, row, rownum, colnum, createHelper, insert, info, datatypes);
            
            // The cached row count is refreshed after every change, because rows may have been
            // inserted.
            info.setExcelRowCount(getRowCount(sheet));
        }catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("addRow", e);
        }
    }
    
     public static void addColumn(ExcelInfo info, String column, String datatype) 
     {
        addColumn(info, column, -1, -1, true, datatype);
     }
    
     public static void addColumn(ExcelInfo info, String column, int rownum, int colnum, boolean insert, String datatype)
     {        
        String[] strArray = getParsedValue(column);
        Integer[] dtArray = getParsedDatatypes(datatype, strArray.length);
        addColumn(info, strArray, rownum, colnum, insert, dtArray);
     }
     
     private static boolean canParse(String currentString, String next, int currentIndex, int totalLength, int count, boolean parsed)
     {
         // A field that both opens and closes with a quote is a complete value. Otherwise a group
         // opens only if a quote remains later, the field is not the last, and the next field does
         // not open a quote itself.
         if(currentString.startsWith("'") && currentString.endsWith("'"))
         {
             return (!parsed); 
         }
         return (!parsed && count > 1 && (currentIndex + 1) != totalLength && currentString.startsWith("'") && !next.startsWith("'"));
     }
     
     /**
      * Splits on commas, but a field wrapped in single quotes may hold commas. "a,'b,c',d" gives
      * "a", "b,c" and "d", and "'x'" gives "x". With at most one quote the text is split plainly.
      * String.split drops trailing empty fields, so "a,b," yields two values.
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

                // An unclosed group is flushed at the last field, so text after a lone opening
                // quote is kept.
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
                // Tracks how many quotes remain in the fields still to read.
                count -= tempStr.replaceAll("[^']","").length();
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
            if (unit != 0) {
                Workbook book = info.getWorkbook();
                String sheetname = info.getExcelSheetName();
                Sheet sheet = book.getSheet(sheetname);

                // "from" and a non-negative "to" are 1-based. A negative "to" uses the last row
                // index, which is already 0-based. A unit of 0 does nothing.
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
                // Errors from the four-argument overload come out wrapped twice: first as a
                // row-argument exception, then as a function exception.
                shiftRows(info, from, -1, unit);
            }
        }catch(Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("shiftRows", e);
        }
    }
    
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
        
    private static void copyCell(Cell fromcell, Cell tocell)
    {            
        CellType celltype = fromcell.getCellType();
        if(celltype == CellType.NUMERIC)
        {
            Date d;
            if((d = fromcell.getDateCellValue()) != null)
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

    private static void moveCell(Row row, Cell cell, int column) 
    {
        // A shift that would carry a cell left of the first column is rejected.
        if(column < 0)
        {
            throw new SpreadSheetTag.ExcelInvalidCellValue();
        }        
        Cell c1 = row.getCell(column);
        if(c1 == null)
        {
            c1 = row.createCell(column, cell.getCellType());
            copyCell(cell, c1);
            // The source is removed only after its content, style, link and comment are copied.
            row.removeCell(cell);
        }
        else
        {
            // The target cell must not exist. Shifting onto occupied columns outside the range
            // fails here.
            throw new SpreadSheetTag.ExcelInvalidArgumentException(column);
        }
    }
    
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
        // Removing the highest index first keeps the lower indices valid. Each re-added region is
        // appended after them.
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

    public static void shiftColumns(ExcelInfo info, int from, int to, int unit)
    {
        if(unit != 0)
        {
            Workbook book = info.getWorkbook();
            String sheetname = info.getExcelSheetName();
            Sheet sheet = book.getSheet(sheetname);
            int startrow = getFirstRowNum(sheet);
            int lastrow = getLastRowNum(sheet);
            // "from" becomes 0-based. A positive "to" also becomes 0-based, and a negative one
            // means each row's last cell.
            from--;
            if(to > 0){
                to--;
            }
            int to_save = to;
            int maxcol = to;
            // Merged regions are captured before cells move. Only those lying wholly within the
            // shifted columns are moved.
            CellRangeAddress[] mergedRegions = getMergedRegions(sheet);
            // Widths are read before any are set, because the target columns can overlap the
            // source ones.
            ArrayList<Integer> widths = getOriginalWidth(sheet, from, to);
            applyWidth(sheet, from, to, unit, widths);
            
            for(int j = startrow; j <= lastrow; j++)
            {                
                Row row = sheet.getRow(j);
                to = to_save;
                if(row != null)
                {
                    if(unit > 0)
                    {
                        // getLastCellNum is one past the last cell index, so the first step may
                        // find no cell.
                        if(to < 0)
                        {
                            to = row.getLastCellNum();
                        }
                        // maxcol ends as the widest column reached in any row, so merged regions
                        // in long rows are included.
                        if(to > maxcol)
                        {
                            maxcol = to;
                        }
                        // Moving right goes from the highest column down, and moving left goes
                        // from the lowest up. moveCell refuses an occupied target, so this order
                        // stops a cell landing on one not yet moved.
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

}
