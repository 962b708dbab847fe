/*
 * Checks spreadsheet objects as wholes: creation from booleans or format names, reading saved
 * files or bytes by sheet number, name or all sheets, and writing with a password or overwrite
 * flag. It also covers document properties and sheet management. Tests work through the service
 * and inspect the underlying POI workbook, often after a save and read round trip. The final test
 * collects the exceptions for a bad format, missing sheet, existing file, duplicate or missing
 * name and removing the last sheet.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Spreadsheet objects: new, read, write, binary, properties and sheets. */
class SpreadsheetObjectTest extends ServiceTest {

    /**
     * Unwraps the POI workbook from the service's ExcelInfo object; anything else fails the cast.
     */
    private static Workbook workbook(Object spreadsheet) {
        return ((ExcelInfo) spreadsheet).getWorkbook();
    }

    @Test
    void createsNewSpreadsheetsInEitherFormat() {
        assertTrue(service.isXMLFormat(service.createNewSpreadsheet(true)));
        assertTrue(service.isBinaryFormat(service.createNewSpreadsheet(false)));
        // Format arguments decide the kind: xssf and yes give XML, HSSF and Boolean false binary,
        // and the given name replaces the default first sheet name.
        Object named = service.createNewSpreadsheet("Data", "xssf");
        assertTrue(service.isXMLFormat(named));
        assertEquals("Data", workbook(named).getSheetName(0));
        assertTrue(service.isBinaryFormat(service.createNewSpreadsheet("Data", "HSSF")));
        assertTrue(service.isXMLFormat(service.createNewSpreadsheet("Data", "yes")));
        assertTrue(service.isBinaryFormat(service.createNewSpreadsheet("Data", Boolean.FALSE)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void readsByNumberNameOrAllFromAPathOrBytes(String extension) {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        service.createSheet(spreadsheet, "Second");
        service.setActiveSheet(spreadsheet, "Second");
        service.setCellValue(spreadsheet, "in second", 1, 1, null);
        String path = save(extension, spreadsheet);

        // Reading by number keeps only that sheet: number 2 yields a one-sheet workbook whose
        // sheet is Second.
        Object byNumber = service.read(path, 2, null);
        assertEquals(1, workbook(byNumber).getNumberOfSheets());
        assertEquals("Second", workbook(byNumber).getSheetName(0));
        assertEquals("in second", service.getCellValue(service.read(path, "Second", null), 1, 1));
        // The value all keeps both sheets.
        assertEquals(2, workbook(service.read(path, "all", null)).getNumberOfSheets());
        // readBinary yields the workbook's bytes, and read takes them in place of a path; sheet 1
        // there is the default Sheet1.
        byte[] bytes = service.readBinary(spreadsheet);
        assertEquals("Sheet1", workbook(service.read(bytes, 1, null)).getSheetName(0));
    }

    @Test
    void readsAPasswordProtectedXlsxWithItsPassword() {
        Object spreadsheet = service.createNewSpreadsheet(true);
        service.setCellValue(spreadsheet, "hidden", 1, 1, null);
        String path = folder.resolve("secret.xlsx").toString();
        // The file is written with the password pw, and the same password must be passed to read
        // it back.
        service.write(path, spreadsheet, "pw", false, false);
        assertEquals("hidden", service.getCellValue(service.read(path, 1, "pw"), 1, 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void writesAndTellsSpreadsheetFilesAndObjects(String extension) throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        service.setCellValue(spreadsheet, "kept", 1, 1, null);
        String path = save(extension, spreadsheet);
        assertTrue(service.isSpreadsheetFile(path));
        Path text = Files.writeString(folder.resolve("plain.txt"), "not a spreadsheet");
        // A plain text file is not recognised as a spreadsheet file.
        assertFalse(service.isSpreadsheetFile(text.toString()));
        assertTrue(service.isExcelObject(spreadsheet));
        assertFalse(service.isExcelObject("text"));
        assertEquals("kept", service.getCellValue(service.read(service.readBinary(spreadsheet), 1, null), 1, 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void documentPropertiesSurviveWriteAndRead(String extension) {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        Struct properties = new Struct();
        String[] keys = {"title", "author", "category", "subject", "comments", "keywords", "manager", "company"};
        // Each of the eight properties gets a distinct value, its own key prefixed with "the ".
        for (String key : keys) properties.put(key, "the " + key);
        service.addInfo(spreadsheet, properties);
        Struct info = service.getInfo(service.read(save(extension, spreadsheet), 1, null));
        for (String key : keys) assertEquals("the " + key, info.get(key), key);
        // getInfo also reports the sheet count, the sheet names, a non-empty type and creation and
        // last-edited entries.
        assertEquals(1, ((Number) info.get("sheets")).intValue());
        assertEquals("Sheet1", info.get("sheetnames"));
        assertFalse(((String) info.get("spreadsheettype")).isEmpty());
        assertTrue(info.containsKey("creationdate") && info.containsKey("lastedited"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void createsActivatesRenamesAndRemovesSheets(String extension) {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        service.createSheet(spreadsheet, "Named");
        // An empty name takes the next default name, Sheet2.
        service.createSheet(spreadsheet, "");
        Workbook workbook = workbook(spreadsheet);
        assertArrayEquals(new String[] {"Sheet1", "Named", "Sheet2"},
                new String[] {workbook.getSheetName(0), workbook.getSheetName(1), workbook.getSheetName(2)});
        service.setActiveSheet(spreadsheet, "Named");
        // setActiveSheet takes a name or a 1-based number: number 3 is POI index 2.
        assertEquals(1, workbook.getActiveSheetIndex());
        service.setActiveSheet(spreadsheet, 3);
        assertEquals(2, workbook.getActiveSheetIndex());
        service.renameSheet(spreadsheet, "Named", "Renamed");
        // Renaming keeps the sheet at its position, index 1.
        assertEquals(1, workbook.getSheetIndex("Renamed"));
        service.removeSheet(spreadsheet, "Renamed");
        // With Renamed gone, number 2 is Sheet2, leaving only Sheet1.
        service.removeSheet(spreadsheet, 2);
        assertEquals(1, workbook.getNumberOfSheets());
        assertFalse(service.isStreamingXMLFormat(spreadsheet));
    }

    @Test
    void refusesBadFormatsSheetsAndOverwrites() throws Exception {
        assertThrows(SpreadSheetTag.InvalidExcelFormatException.class, () -> service.createNewSpreadsheet("Data", "csv"));
        Object spreadsheet = service.createNewSpreadsheet(true);
        service.createSheet(spreadsheet, "Other");
        String path = save("xlsx", spreadsheet);
        assertThrows(SpreadSheetTag.ExcelInvalidSheetNameException.class, () -> service.read(path, "Missing", null));
        // Writing over an existing file with overwrite false is refused.
        assertThrows(SpreadSheetTag.FileAlreadyExistsException.class, () -> service.write(path, spreadsheet, null, false, false));
        // Renaming to a name already used fails with IllegalArgumentException, and renaming a
        // missing sheet with the sheet name exception.
        assertThrows(IllegalArgumentException.class, () -> service.renameSheet(spreadsheet, "Sheet1", "Other"));
        assertThrows(SpreadSheetTag.SpreadSheetInvalidSheetNameException.class, () -> service.renameSheet(spreadsheet, "Missing", "New"));
        service.removeSheet(spreadsheet, "Other");
        // The one remaining sheet cannot be removed.
        assertThrows(SpreadSheetTag.SpreadSheetLastSheetException.class, () -> service.removeSheet(spreadsheet, 1));
    }
}
