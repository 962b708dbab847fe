package coldfusion.excel;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.vfs.VFSFileFactory;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.ImageUtils;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTHeaderFooter;

public class Excel implements Serializable
{
    private Workbook workbook;

    private Drawing drawing = null;

    private static FormulaEvaluator evaluator = null;

    /**
     * Lists every cell on the sheet that has a formula, with ROW and COLUMN as 0-based indexes.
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
                 // getLastCellNum is one past the last cell index, hence j < lastcell. A row with
                 // no cells returns -1 for both, so the loop does not run.
                 lastcell = hssfrow.getLastCellNum();
                 for (int j = firstcell; j < lastcell; j++)
                 {
                   s = getFormulaAt(hssfrow, j);
                   // An empty string from getFormulaAt means the cell has no formula.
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
     * row and column are 1-based here. A missing row yields an empty string, not an error.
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

    public ArrayList<String[]> readXLS(int sheetno, Integer[] rows, int excludeRow)
    {
        String[] values;
        ArrayList<String[]> excel = new ArrayList();
        int rownum;

        try
        {
            // sheetno is 0-based; any index at or beyond the sheet count is rejected, and the
            // error reports the 1-based sheet number.
            if (workbook.getNumberOfSheets() <= sheetno)
                throw new SpreadSheetTag.ExcelInvalidSheetException((sheetno+1));

            Sheet sheet = workbook.getSheetAt(sheetno);

            if (sheet != null)
            {
                excel = new ArrayList();
                // Listed row numbers are 1-based and read in the order given, so duplicates are
                // read twice. excludeRow is 0-based, hence the comparison with rownum-1.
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

    public static void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize)
    {
        String linesep = System.getProperty("line.separator");
        // Lines are split on the platform line separator, and fields on every comma. split drops
        // trailing empty strings, so "a,b,," gives two fields and blank lines at the end are lost.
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
                // A field that opens with a quote but does not close it has a quoted comma in it.
                // Following pieces are rejoined with the comma restored until a piece ends with a
                // quote. Example: "\"a,b\",c" splits into "\"a", "b\"" and "c", which becomes
                // "a,b" and "c".
                if ((tempbuf.length() > 0) && (tempbuf.charAt(0) == '\"'))
                {
                    // A lone quote character both starts and ends with a quote, so it becomes an
                    // empty field.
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
                            // The opening quote becomes a space and is trimmed off afterwards; the
                            // closing quote is handled the same way below.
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
                        // If no closing quote is found, every remaining piece on the line is
                        // merged into this field.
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
        writeExcel(filename,values, sheetname, password, update, autosize);
    }

    private static String removeLRSpace(StringBuffer tempbuf)
    {
        String temp = tempbuf.toString();
        // \s matches whitespace only, so quote characters left inside the text are kept.
        temp = temp.replaceAll("\\s+$", "");
        temp = temp.replaceAll("^\\s+", "");
        return temp;
    }

    public static void setImage(ExcelInfo info, String imagePath, boolean isHeaderImage, String alignment, String imageTitle)
    {
        // With no dot, the index becomes 0 and the whole path is taken as the type, which
        // getImageType then rejects.
        int lastIndexOfDot = imagePath.toUpperCase().lastIndexOf(".") + 1;
        setImage(info, readImage(imagePath), isHeaderImage, alignment, imageTitle,  imagePath.substring(lastIndexOfDot));
    }

    /**
     * Adds one picture to the header or footer of an xlsx sheet, at the left, center or right
     * position.
     */
    public static void setImage(ExcelInfo info, byte[] image, boolean isHeaderImage, String alignment, String imageTitle, String imageType)
    {
        Sheet sheet = getPOISheetObject(info);

        if (!isXMLFormat(info))
            throw new SpreadSheetTag.MethodInvalidForFormatException("xlsx");

        // Must run before handleAlignment. That call writes "&G" into the header or footer, which
        // this check would then reject.
        validateIfImageExistsInHeaderFooter(sheet);

        // Also validates the alignment before the picture is added, so a bad value leaves the
        // workbook unchanged.
        String alignmentCode = handleAlignment(isHeaderImage, alignment, sheet);

        Workbook workbook = info.getWorkbook();
        int type = Excel.getImageType(imageType);

        // getImageType accepts DIB for drawing pictures, but header and footer images refuse it.
        if (type == Workbook.PICTURE_TYPE_DIB)
        {
            throw new SpreadSheetTag.UnSupportedPictureTypeException(imageType);
        }
        int pictureIndex = workbook.addPicture(image, type);
        // The position code pairs alignment with section. For example, "C" plus "H" gives "CH",
        // the centered header.
        String headerFooterIndicator = isHeaderImage ? "H" : "F";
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
        // Only one header or footer image is allowed per sheet. Any "&G" already in the odd header
        // or footer counts, whatever its alignment.
        CTHeaderFooter headerFooter = ((XSSFSheet)sheet).getCTWorksheet().getHeaderFooter();

        if (headerFooter != null)
        {
            if (headerFooter.isSetOddHeader() && headerFooter.getOddHeader().contains("&G"))
            {
                throw new SpreadSheetTag.ExcelSetHeaderFooterImageException();
            }
            if (headerFooter.isSetOddFooter() && headerFooter.getOddFooter().contains("&G"))
            {
                throw new SpreadSheetTag.ExcelSetHeaderFooterImageException();

            }
        }
    }

    static void createPicture(XSSFSheet worksheetSheet, int pictureIndex, String pictureTitle, String alignment) throws Exception
    {
        OPCPackage workbookPackage = worksheetSheet.getWorkbook().getPackage();
        // The part name comes from the picture index, so each picture gets its own VML part.
        PackagePartName drawingPartName = PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing" + pictureIndex + ".vml");
        PackagePart drawingPackagePart = workbookPackage.createPart(drawingPartName, "application/vnd.openxmlformats-officedocument.vmlDrawing");
        VmlDrawing vmlDrawing = getVmlDrawing(worksheetSheet, pictureIndex, pictureTitle, alignment, drawingPackagePart);
        // Header and footer pictures are referenced through legacyDrawingHF, which points at the
        // VML part by relationship id.
        String relationshipId =  worksheetSheet.addRelation(null,  XSSFRelation.VML_DRAWINGS, vmlDrawing).getRelationship().getId();
        worksheetSheet.getCTWorksheet().addNewLegacyDrawingHF().setId(relationshipId);
    }

    private static VmlDrawing getVmlDrawing(XSSFSheet sheet, int pictureIdx, String pictureTitle, String alignment, PackagePart part) throws IOException
    {
        VmlDrawing vmldrawing = new VmlDrawing(part);
        // pictureIdx must be the index returned by addPicture for this workbook.
        XSSFPictureData picData = (XSSFPictureData) sheet.getWorkbook().getAllPictures().get(pictureIdx);
        String rIdPic = vmldrawing.addRelation(null, XSSFRelation.IMAGES, picData).getRelationship().getId();
        ByteArrayInputStream is = new ByteArrayInputStream(picData.getData());
        // The image size is read from the stored picture bytes, not from the caller.
        Dimension imageDimension = ImageUtils.getImageDimension(is, picData.getPictureType());
        is.close();
        imageDimension.setSize(imageDimension.getWidth(), imageDimension.getHeight());
        vmldrawing.setRIdPic(rIdPic);
        vmldrawing.setPictureTitle(pictureTitle);
        vmldrawing.setImageDimension(imageDimension);
        vmldrawing.setHeaderPos(alignment);
        return vmldrawing;
    }

    private static String handleAlignment(boolean isHeaderImage, String alignment, Sheet sheet)
    {
        Header header = sheet.getHeader();
        Footer footer = sheet.getFooter();

        String alignmentCode = null;
        // Matched case-insensitively. Any other value throws before the sheet or workbook is
        // changed.
        switch (alignment.toLowerCase())
        {
            case "left":
                if (isHeaderImage)
                    header.setLeft("&G");
                else
                    footer.setLeft("&G");

                alignmentCode = "L";
                break;

            case "right":
                if (isHeaderImage)
                    header.setRight("&G");
                else
                    footer.setRight("&G");

                alignmentCode = "R";
                break;

            case "center":
                if (isHeaderImage)
                    header.setCenter("&G");
                else
                    footer.setCenter("&G");

                alignmentCode = "C";
                break;

            default:
            {
                throw new SpreadSheetTag.InvalidParameterValueException("alignment", alignment, "left, right, center");
            }
        }
        return alignmentCode;
    }

    public static void addImage(ExcelInfo info, byte[] image, String type, String anchorVal)
    {
        try
        {
            String sheetname = info.getExcelSheetName();
            Workbook book;
            Sheet sheet;

            book = info.getWorkbook();

            sheet = book.getSheet(sheetname);
            // If the named sheet does not exist, nothing is added and no error is raised.
            if (sheet != null)
            {
                int imgindex = book.addPicture(image, getImageType(type));
                // Anchor values may be separated by commas, tabs or newlines. Each is trimmed, and
                // a non-numeric value ends up as the wrapped addImage error.
                StringTokenizer stringTokenizer = new StringTokenizer(anchorVal,"\t\n,");
                int index = 0,count = stringTokenizer.countTokens();
                String[] values = new String[count];
                while (stringTokenizer.hasMoreElements())
                {
                    values[index] = ((String)stringTokenizer.nextToken()).trim();
                    index++;
                }
                CreationHelper helper = book.getCreationHelper();

                Object drawing = info.getDrawing();

                // The drawing is reused from info when present. Otherwise the sheet's existing one
                // is looked up, and a new one is created if that fails or returns null.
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
                        // The four-value form uses fixed offsets inside the anchor cells.
                        dy2 = 255;
                        startrow = (Short.valueOf(values[0])).shortValue();
                        startcol = (Short.valueOf(values[1])).shortValue();
                        endrow = (Short.valueOf(values[2])).shortValue();
                        endcol = (Short.valueOf(values[3])).shortValue();
                    }

                    // Rows and columns arrive 1-based. Example: "1,1,3,4" anchors from row 0, col
                    // 0 to row 2, col 3.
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
            }
        }
        catch (Exception e)
        {
            throw new SpreadSheetTag.SpreadSheetFunctionException("addImage",e);
        }
    }

    private static int getImageType(String type)
    {
        int pictype;
        // Case-insensitive; JPG and JPEG map to the same type.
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

    public static void addImage(ExcelInfo info, String image, String anchorVal)
    {
        byte[] picData = readImage(image);
        String temp = image.toUpperCase();
        // The type is the upper-cased text after the last dot, or the whole path when there is no
        // dot.
        int i = temp.lastIndexOf(".");

        addImage(info, picData, ((String)temp.substring(i+1, temp.length())), anchorVal);
    }

    private static byte[] readImage(String image)
    {
        FileInputStream picIn = null;
        byte[] picData = null;
        File picFile;
        long length;

        try
        {
            picFile = VFSFileFactory.getFileObject(image);
            // A missing file surfaces as an addImage error wrapping FileNotFoundException.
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
               // Close failures are ignored so they cannot hide the result or the original error.
               try{picIn.close();} catch(Exception e){}
            }
        }
        return picData;
    }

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
        // A fresh evaluator for this workbook is stored in the shared static field before any
        // value is read.
        evaluator = helper.createFormulaEvaluator();
        // if there's a comma in it then it's a row list else it's a range (10-200)
        if (rowrange.contains(","))
        {
            Integer[]  rowlist = doProcessList(rowrange);
            return readXLS(sheetno, rowlist, excludeRow);
        }

        // Example: "10-20" gives startrow 9 and endrow 20, so the loop reads 0-based indexes 9 to
        // 19, which are sheet rows 10 to 20. endrow stays 1-based on purpose and works as the
        // exclusive bound.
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
                    // excludeRow is a 0-based index, compared directly with the loop index.
                    if (index != excludeRow)
                    {
                        values = getValuesAt(sheet, index);
                        // Rows that return null or no values are left out, so the result can be
                        // shorter than the range.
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

    public int getSheetIndex(String name)
    {
        return workbook.getSheetIndex(name);
    }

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
            evaluator = helper.createFormulaEvaluator();

            if (sheet != null)
            {
                // An empty row range means the whole sheet, from the first to the last physical
                // row.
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
                        // Same 1-based inclusive to 0-based exclusive conversion as above: "2-5"
                        // gives indexes 1 to 4.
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
                    // Column lists are 1-based, like row lists.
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
                    // Example: "1-3" gives startcol 0 and endcol 3, so columns 0 to 2 are read.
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
            // ApplicationExceptions, such as the invalid sheet or parameter errors, are rethrown
            // unchanged so callers see their own type and message. Anything else is wrapped as a
            // read error.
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

    private static int getFirstRowNum(Sheet sheet)
    {
         int n =  sheet.getFirstRowNum();

         // On an empty sheet this maps -1 to 0, so callers still visit row 0 once; getRow returns
         // null there, and callers that check for null skip it.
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
            evaluator = helper.createFormulaEvaluator();

            if (sheet != null)
            {
                excel = new ArrayList();
                startrow = getFirstRowNum(sheet);
                endrow = getLastRowNum(sheet);

                // The bounds here are both inclusive 0-based indexes, unlike the range-based
                // reads.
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

    public static void writeExcel(String xlsfile, ExcelInfo i, String sheetname, String password, boolean update, Object autosize)
    {
        // Sets the sheet name on info before delegating, so the write targets that sheet.
        i.setExcelSheetName(sheetname);
        writeExcel(xlsfile, i, password, update, autosize);
    }
}
