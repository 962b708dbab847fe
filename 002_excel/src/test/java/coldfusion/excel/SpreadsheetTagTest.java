/*
 * Checks the page-level write and read paths of the spreadsheet service, running each case once
 * for .xls and once for .xlsx. Each case puts a value in a page attribute and writes it to a file
 * in the test folder. It then reads the file back, through the service or straight through Apache
 * POI, to check cells, sheet names and protection. A write can take a query variable, a
 * spreadsheet variable or CSV text, and a read can fill a query, CSV or HTML text, or a
 * spreadsheet variable.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The spreadsheet tag: write and read files through the page's variables. */
class SpreadsheetTagTest extends ServiceTest {

    /**
     * Every case for one extension writes to book.<extension> in the test folder, so a later write
     * in the same case either updates that file or, without update, meets an existing file.
     */
    private String file(String extension) {
        return folder.resolve("book." + extension).toString();
    }

    /**
     * Passes false, false and 0 for the service's trailing arguments. The order after the page and
     * file is the sheet name, then the variable name, format and query name, which is not the
     * order this helper takes them in.
     */
    private void write(String file, String name, String format, String query, boolean update, String password, String sheetname) {
        service.write(page, file, sheetname, name, format, query, update, password, false, false, 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void writesAQueryVariableWithItsColumnNamesFirst(String extension) {
        page.setAttribute("fruit", fruit());
        // With a query name and no variable name, the sheet starts with a header row of the column
        // names, so the data starts at row 2: cell 2,1 is Apples and cell 3,2 is Pears' quantity,
        // 7.
        write(file(extension), null, null, "fruit", false, null, null);
        Object book = service.read(file(extension), 1, null);
        assertEquals("name", cell(book, 1, 1));
        assertEquals("Apples", cell(book, 2, 1));
        assertEquals("7", cell(book, 3, 2));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void writesASpreadsheetVariableAndACsvVariable(String extension) {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        // The row a,b lands in row 1 of the new sheet, so cell 1,2 of the written file is b.
        service.addRow(spreadsheet, "a,b", -1, 0, false, null);
        page.setAttribute("sheet", spreadsheet);
        write(file(extension), "sheet", null, null, false, null, null);
        assertEquals("b", cell(service.read(file(extension), 1, null), 1, 2));

        page.setAttribute("text", "x,y\n1,2");
        String csvFile = folder.resolve("csv." + extension).toString();
        // Format csv makes the text variable be parsed as CSV: x,y becomes row 1 and 1,2 becomes
        // row 2, so cell 2,2 is 2.
        write(csvFile, "text", "csv", null, false, null, null);
        Object book = service.read(csvFile, 1, null);
        assertEquals("y", cell(book, 1, 2));
        assertEquals("2", cell(book, 2, 2));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void updateAddsASheetAndKeepsTheOthers(String extension) throws Exception {
        page.setAttribute("fruit", fruit());
        // The first write names its sheet First; the second, with update true, adds Second to the
        // same file instead of being refused as an existing file.
        write(file(extension), null, null, "fruit", false, null, "First");
        page.setAttribute("text", "only");
        write(file(extension), "text", "csv", null, true, null, "Second");
        // POI opens the file directly and uses 0-based indexes, so getRow(1) is the first data row
        // under First's header.
        try (Workbook workbook = WorkbookFactory.create(new File(file(extension)))) {
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("Apples", workbook.getSheet("First").getRow(1).getCell(0).getStringCellValue());
            assertEquals("only", workbook.getSheet("Second").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void updateWritesANewFileOrAddsToAnExistingOne(boolean streaming) throws Exception {
        // On the first pass no file exists yet, so the update write has to create it; the second
        // pass adds a sheet to that file.
        for (String sheetname : List.of("First", "Second")) {
            // The non-streaming branch asks for xssf, so both branches write the .xlsx format that
            // file("xlsx") names.
            Object spreadsheet = streaming ? service.createNewStreamingSpreadsheet(sheetname, Integer.MAX_VALUE, false)
                    : service.createNewSpreadsheet(sheetname, "xssf");
            // The sheet's name is also its only cell value, which is what the asserts read back
            // from each sheet.
            service.addRow(spreadsheet, sheetname, -1, 0, false, null);
            page.setAttribute("sheet", spreadsheet);
            write(file("xlsx"), "sheet", null, null, true, null, sheetname);
        }
        try (Workbook workbook = WorkbookFactory.create(new File(file("xlsx")))) {
            assertEquals("First", workbook.getSheet("First").getRow(0).getCell(0).getStringCellValue());
            assertEquals("Second", workbook.getSheet("Second").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void passwordProtectsTheWrittenSheets(String extension) throws Exception {
        page.setAttribute("fruit", fruit());
        // The password given to the write is passed to POI again when it opens the file below;
        // only the first sheet's protection is checked.
        write(file(extension), null, null, "fruit", false, "secret", null);
        try (Workbook workbook = WorkbookFactory.create(new File(file(extension)), "secret")) {
            assertTrue(workbook.getSheetAt(0).getProtect());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void readsASheetIntoAQueryVariable(String extension) {
        page.setAttribute("fruit", fruit());
        write(file(extension), null, null, "fruit", false, null, null);
        // Reads sheet 1 into the query variable q, with no column names or columns given and with
        // true where the header row supplies the column names: columns name,qty, two rows, Pears
        // in row 2.
        service.read(page, "q", null, null, file(extension), 1, null, null, 0, 0, true, null, null, false, null);
        QueryTable query = (QueryTable) page.getAttribute("q");
        assertEquals("name,qty", String.join(",", query.getColumnList()));
        assertEquals(2, query.getRowCount());
        assertEquals("Pears", query.getField(2, 1));

        // Picks the sheet by the name Sheet1, with -1 in place of a number. It reads only column 2
        // over sheet rows 2 to 3 and names that column fruit, so field 1,1 is Apples' quantity,
        // 12.
        service.read(page, "q", null, null, file(extension), -1, "fruit", "2", 0, 0, false, "2-3", "Sheet1", false, null);
        query = (QueryTable) page.getAttribute("q");
        assertEquals("fruit", String.join(",", query.getColumnList()));
        assertEquals(2, query.getRowCount());
        assertEquals("12", query.getField(1, 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void readsASheetAsCsvOrHtmlText(String extension) {
        page.setAttribute("fruit", fruit());
        write(file(extension), null, null, "fruit", false, null, null);
        // Format csv with text as the result variable and no sheet number; the resulting text
        // holds the data line Apples,12.
        service.read(page, null, "csv", "text", file(extension), -1, null, null, 0, 0, false, null, null, false, null);
        String csv = (String) page.getAttribute("text");
        assertTrue(csv.contains("Apples,12"), csv);
        service.read(page, null, "html", "text", file(extension), 1, null, null, 0, 0, false, null, null, false, null);
        // Whitespace is stripped so the check does not depend on the HTML's layout; the header row
        // comes out as TH cells and the data as TD cells.
        String html = ((String) page.getAttribute("text")).replaceAll("\\s", "");
        assertTrue(html.contains("<TH>name</TH>") && html.contains("<TD>Pears</TD>"), html);
        page.setAttribute("other", "k,v\n1,2");
        // Adds a sheet named Other; the next read names it, so the HTML comes from that sheet
        // rather than the first.
        write(file(extension), "other", "csv", null, true, null, "Other");
        service.read(page, null, "html", "text", file(extension), 1, null, null, 0, 0, false, null, "Other", false, null);
        html = ((String) page.getAttribute("text")).replaceAll("\\s", "");
        assertTrue(html.contains("<TH>k</TH>") && html.contains("<TD>2</TD>"), html);
        // json is not an accepted read format and is refused with ExcelIllegalValueException.
        assertThrows(SpreadSheetTag.ExcelIllegalValueException.class,
                () -> service.read(page, null, "json", "text", file(extension), -1, null, null, 0, 0, false, null, null, false, null));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void readsOneNumberedSheetIntoASpreadsheetVariable(String extension) {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        // Sheet Other comes after the spreadsheet's first sheet, which is why sheet number 1 picks
        // it below.
        service.createSheet(spreadsheet, "Other");
        page.setAttribute("sheet", spreadsheet);
        write(file(extension), "sheet", null, null, false, null, null);
        // The true before the last argument loads the chosen sheet into the spreadsheet variable
        // loaded, which then holds that one sheet at index 0.
        service.read(page, null, null, "loaded", file(extension), -1, null, null, 1, 0, false, null, null, true, null);
        ExcelInfo loaded = (ExcelInfo) page.getAttribute("loaded");
        assertEquals(1, loaded.getWorkbook().getNumberOfSheets());
        assertEquals("Other", loaded.getWorkbook().getSheetName(0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void refusesAnExistingFileAMissingFileNameOrVariable(String extension) throws Exception {
        // The file is taken first by plain text, so the write without update meets an existing
        // file.
        Files.writeString(Path.of(file(extension)), "taken");
        page.setAttribute("fruit", fruit());
        assertThrows(SpreadSheetTag.FileAlreadyExistsException.class, () -> write(file(extension), null, null, "fruit", false, null, null));
        // A null file name, and then neither a query nor a variable name, are each refused as a
        // missing attribute.
        assertThrows(SpreadSheetTag.ExcelMissingAttributeException.class, () -> write(null, null, null, "fruit", false, null, null));
        assertThrows(SpreadSheetTag.ExcelMissingAttributeException.class, () -> write(file("new"), null, null, null, false, null, null));
        // A variable name that the page does not hold is refused as an invalid variable.
        assertThrows(SpreadSheetTag.ExcelInvalidVariableException.class, () -> write(file("new"), "missing", null, null, false, null, null));
        // None of the refused writes leaves a book.new file behind.
        assertFalse(new File(file("new")).exists());
    }
}
