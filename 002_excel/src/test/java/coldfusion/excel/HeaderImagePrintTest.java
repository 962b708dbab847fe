/*
 * Checks through the shared ExcelService that headers, footers, header and footer pictures, sheet
 * pictures and print settings survive a save, in xls and in xlsx. Each test builds a workbook with
 * service calls and writes it with save or saved from ServiceTest. It then reopens the file with
 * POI, or for xlsx reads raw zip entries. Pictures come from the image helper, so no fixture files
 * are needed. The last test matches each bad format, alignment, picture type or orientation to the
 * exception it raises.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.tagext.lang.SpreadSheetTag;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Headers, footers, images and print settings. */
class HeaderImagePrintTest extends ServiceTest {

    /**
     * Encodes a blank 40 by 20 pixel RGB image in the given ImageIO format, such as "png" or
     * "jpeg", and returns its bytes; the VML check below expects this size converted to points.
     */
    private static byte[] image(String type) throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, type, out);
        return out.toByteArray();
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void savesHeaderAndFooterTexts(String extension) throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        service.setHeader(spreadsheet, "left head", "centre head", "right head");
        service.setFooter(spreadsheet, "left foot", "centre foot", "right foot");
        try (Workbook workbook = saved(extension, spreadsheet)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("centre head", sheet.getHeader().getCenter());
            assertEquals("left head", sheet.getHeader().getLeft());
            assertEquals("right foot", sheet.getFooter().getRight());
        }
    }

    @Test
    void savesHeaderAndFooterPicturesInAVmlDrawing() throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(true);
        Path png = folder.resolve("logo.png");
        Files.write(png, image("png"));
        service.setHeaderImage(spreadsheet, png.toString(), "center");
        String path = save("xlsx", spreadsheet);
        try (ZipFile zip = new ZipFile(path)) {
            // xlsx keeps header and footer pictures in a legacy VML drawing, and the raw entry
            // must show the id CH for the requested centre slot and the 40 by 20 pixel image as 30
            // by 15 points, three quarters of a point per pixel.
            String vml = new String(zip.getInputStream(zip.getEntry("xl/drawings/vmlDrawing0.vml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(vml.contains("id=\"CH\"") && vml.contains("width:30.0pt;height:15.0pt") && vml.contains("header_image"), vml);
            String sheetXml = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // The sheet part must also link that drawing through a legacyDrawingHF element.
            assertTrue(sheetXml.contains("legacyDrawingHF"), sheetXml);
        }
        try (Workbook workbook = WorkbookFactory.create(new File(path))) {
            // &G is the header and footer code for a picture, so the centre header text holds only
            // that code.
            assertEquals("&G", workbook.getSheetAt(0).getHeader().getCenter());
        }

        Object footer = service.createNewSpreadsheet(true);
        // This footer picture is passed as bytes with an explicit type rather than as a path,
        // covering the other overload; right alignment puts &G in the right footer.
        service.setFooterImage(footer, image("jpeg"), "right", "jpeg");
        try (Workbook workbook = saved("xlsx", footer)) {
            assertEquals("&G", workbook.getSheetAt(0).getFooter().getRight());
            assertEquals(1, workbook.getAllPictures().size());
        }
    }

    @Test
    void addsAHeaderPictureBesideACellComment() throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(true);
        // Comments also live in the sheet's VML in xlsx, so this checks that both survive
        // together: the comment at 1-based row 1, column 1 reads back at POI address 0,0, beside
        // exactly one picture.
        service.setCellComment(spreadsheet, struct("comment", "note"), 1, 1);
        service.setHeaderImage(spreadsheet, image("png"), "left", "png");
        try (Workbook workbook = saved("xlsx", spreadsheet)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("&G", sheet.getHeader().getLeft());
            assertEquals("note", sheet.getCellComment(new CellAddress(0, 0)).getString().getString());
            assertEquals(1, workbook.getAllPictures().size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void addsPicturesToTheSheet(String extension) throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        Path png = folder.resolve("chart.png");
        Files.write(png, image("png"));
        // One picture comes from a file path and one from bytes typed jpg, each with a four-number
        // anchor string, and both must be counted after saving in either format.
        service.addImage(spreadsheet, png.toString(), "1,1,3,4");
        service.addImage(spreadsheet, image("jpeg"), "jpg", "5,1,7,4");
        try (Workbook workbook = saved(extension, spreadsheet)) {
            assertEquals(2, workbook.getAllPictures().size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void savesPrintSettings(String extension) throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        service.addRow(spreadsheet, "a,b,c", -1, 0, false, null);
        // Ranges are 1-based numbers joined by a dash: rows 1-2 read back as 1:2 and columns 1-3
        // as A:C.
        service.setRepeatingRows(spreadsheet, "1-2");
        service.setRepeatingColumns(spreadsheet, "1-3");
        service.addPrintGridlines(spreadsheet, null);
        service.setFitToPage(spreadsheet, true, 2, 3);
        service.setPrintOrientation(spreadsheet, "landscape", null);
        assertEquals("landscape", service.getPrintOrientation(spreadsheet, null));
        // Two row breaks and two column breaks are set and the later one of each removed, so
        // exactly one of each must remain.
        service.setRowBreak(spreadsheet, 5);
        service.setRowBreak(spreadsheet, 9);
        service.removeRowBreak(spreadsheet, 9);
        service.setColumnBreak(spreadsheet, 2);
        service.setColumnBreak(spreadsheet, 4);
        service.removeColumnBreak(spreadsheet, 4);
        // Reading the file back, sheet 1, makes the checks below see what was written rather than
        // the in-memory workbook.
        Object read = service.read(save(extension, spreadsheet), 1, null);
        Sheet sheet = ((ExcelInfo) read).getWorkbook().getSheetAt(0);
        assertEquals(CellRangeAddress.valueOf("1:2"), sheet.getRepeatingRows());
        assertEquals(CellRangeAddress.valueOf("A:C"), sheet.getRepeatingColumns());
        assertTrue(sheet.isPrintGridlines());
        assertTrue(sheet.getFitToPage());
        assertEquals(2, sheet.getPrintSetup().getFitWidth());
        assertEquals(3, sheet.getPrintSetup().getFitHeight());
        assertEquals("landscape", service.getPrintOrientation(read, null));
        assertEquals(1, sheet.getRowBreaks().length);
        assertEquals(1, sheet.getColumnBreaks().length);
        // sheet belongs to the read object's workbook, so removing gridlines through the service
        // must show on that same sheet without another save.
        service.removePrintGridlines(read, null);
        assertFalse(sheet.isPrintGridlines());
    }

    @Test
    void refusesWrongFormatsPicturesAlignmentsAndOrientations() throws Exception {
        byte[] png = image("png");
        assertThrows(SpreadSheetTag.MethodInvalidForFormatException.class,
                () -> service.setHeaderImage(service.createNewSpreadsheet(false), png, "left", "png"));
        Object spreadsheet = service.createNewSpreadsheet(true);
        // middle is not an accepted alignment, and dib is not an accepted picture type.
        assertThrows(SpreadSheetTag.InvalidParameterValueException.class, () -> service.setHeaderImage(spreadsheet, png, "middle", "png"));
        assertThrows(SpreadSheetTag.UnSupportedPictureTypeException.class, () -> service.setHeaderImage(spreadsheet, png, "left", "dib"));
        service.setHeaderImage(spreadsheet, png, "left", "png");
        // Once the sheet has a header picture, adding a footer picture is refused.
        assertThrows(SpreadSheetTag.ExcelSetHeaderFooterImageException.class, () -> service.setFooterImage(spreadsheet, png, "right", "png"));
        // For addImage the unsupported type arrives wrapped: the function exception carries the
        // picture type exception as its cause.
        assertTrue(assertThrows(SpreadSheetTag.SpreadSheetFunctionException.class, () -> service.addImage(spreadsheet, png, "gif", "1,1,2,2"))
                .getCause() instanceof SpreadSheetTag.UnSupportedPictureTypeException);
        assertThrows(SpreadSheetTag.InvalidParameterValueException.class, () -> service.setPrintOrientation(spreadsheet, "sideways", null));
    }
}
