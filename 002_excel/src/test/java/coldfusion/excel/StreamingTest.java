/*
 * Exercises the streaming side of the spreadsheet service: writing a large sheet through a
 * windowed streaming workbook, reading an .xlsx row by row into a query, CSV or HTML, and handing
 * each row to a page function. Most cases start from sheet(), an .xlsx with a header row and three
 * data rows in a sheet named Data. The processing cases pass a UDFMethod whose lambda gets the
 * calling page and the row's arguments, and an async run returns a Future whose get yields the
 * processed ExcelInfo. The last case collects the refusals of bad window sizes, formats,
 * destinations and function results.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Streaming spreadsheets: write large sheets, read and process .xlsx files row by row. */
class StreamingTest extends ServiceTest {

    /** An .xlsx of a header row and three data rows. */
    private String sheet() {
        // Each row is added with -1 for its position, and the rows land in order from row 1:
        // header, then apple, pear and plum.
        Object spreadsheet = service.createNewSpreadsheet("Data", "xssf");
        service.addRow(spreadsheet, "name,qty,price", -1, 0, false, null);
        service.addRow(spreadsheet, "apple,1,0.5", -1, 0, false, null);
        service.addRow(spreadsheet, "pear,2,0.75", -1, 0, false, null);
        service.addRow(spreadsheet, "plum,3,0.25", -1, 0, false, null);
        return save("xlsx", spreadsheet);
    }

    @Test
    void writesAStreamingSpreadsheetThatReadsBack() {
        // A window of Integer.MAX_VALUE here, and of 10 below, are accepted, while 0 and -2 are
        // refused in the last case.
        Object spreadsheet = service.createNewStreamingSpreadsheet("Big", Integer.MAX_VALUE, true);
        assertTrue(service.isStreamingXMLFormat(spreadsheet));
        // 300 rows of the form rowN,N, so cell 300,1 reads back as row300 and the last row number
        // is 300.
        for (int row = 1; row <= 300; row++) service.addRow(spreadsheet, "row" + row + "," + row, -1, 0, false, null);
        String path = folder.resolve("big.xlsx").toString();
        // The streaming spreadsheet is handed to write directly, not through a page variable.
        service.write(path, spreadsheet, null, false, true);
        // Cleanup returns true after this write; on a non-streaming spreadsheet the same call
        // throws InvalidExcelFormatForMethodException.
        assertTrue(service.cleanupSXSSFTempFiles(spreadsheet));
        // The sheet is found by its name Big here and by sheet number 1 just below.
        Object read = service.read(path, "Big", null);
        assertEquals("row300", service.getCellValue(read, 300, 1));
        assertEquals(300, service.getLastRowNumber(read));
        assertEquals("row1", service.getCellValue(service.read(folder.resolve("big.xlsx").toString(), 1, null), 1, 1));
        Object windowed = service.createNewStreamingSpreadsheet("Small", 10, false);
        assertTrue(service.isStreamingXMLFormat(windowed));
    }

    @Test
    void readsAStreamingSheetAsQueryCsvOrHtml() throws Exception {
        String path = sheet();
        // headerRow 1 with excludeHeaderRow true turns row 1 into the column names and leaves the
        // three data rows, so query row 2 is pear.
        QueryTable query = (QueryTable) service.readStreamingSheet(path, struct("format", "Query", "headerRow", 1,
                "excludeHeaderRow", true, "sheetName", "Data"));
        assertEquals("name,qty,price", String.join(",", query.getColumnList()));
        assertEquals(3, query.getRowCount());
        assertEquals("pear", query.getField(2, 1));
        // With no format the result is still a query. Rows 2-3 and columns 1 and 3 pick apple, 0.5
        // and pear, 0.75, renamed fruit and cost, so field 2,2 is 0.75.
        QueryTable some = (QueryTable) service.readStreamingSheet(path, struct("rows", "2-3", "columns", "1,3",
                "columnNames", "fruit,cost"));
        assertEquals("fruit,cost", String.join(",", some.getColumnList()));
        assertEquals(2, some.getRowCount());
        assertEquals("0.75", some.getField(2, 2));

        // Format names are matched whatever their case: Query, CSV, csv, html and query all work.
        String csv = (String) service.readStreamingSheet(path, struct("format", "CSV"));
        assertTrue(csv.contains("pear,2,0.75"), csv);
        String html = ((String) service.readStreamingSheet(path, struct("format", "html", "headerRow", 1))).replaceAll("\\s", "");
        assertTrue(html.contains("<TH>qty</TH>") && html.contains("<TD>plum</TD>"), html);
        Path out = folder.resolve("out.csv");
        // With destinationFilePath the CSV goes to that file, which this check reads back as
        // UTF-16.
        service.readStreamingSheet(path, struct("format", "csv", "destinationFilePath", out.toString()));
        assertTrue(new String(Files.readAllBytes(out), StandardCharsets.UTF_16).contains("plum,3,0.25"));
    }

    @Test
    void closesTheReadWorkbookAndItsTemporaryCopy() throws Exception {
        String path = sheet();
        // poifiles under java.io.tmpdir is where POI puts its temporary files; an equal count
        // before and after a second read shows that the read removes its copy.
        Path copies = Path.of(System.getProperty("java.io.tmpdir"), "poifiles");
        // This first read comes before the listing, since Files.list fails on a folder that does
        // not exist yet.
        service.readStreamingSheet(path, struct("format", "csv"));
        try (var before = Files.list(copies)) {
            long count = before.count();
            service.readStreamingSheet(path, struct("format", "csv"));
            try (var after = Files.list(copies)) {
                assertEquals(count, after.count());
            }
        }
    }

    @Test
    void readsTheHeaderRowAboveTheSelectedRows() {
        Object spreadsheet = service.createNewSpreadsheet(true);
        // Row 1 is a title line above the real header, so the header sits on row 2.
        for (String row : List.of("Fruit report", "name,qty", "apple,1", "pear,2", "fig,4")) service.addRow(spreadsheet, row, -1, 0, false, null);
        String path = save("xlsx", spreadsheet);
        // headerRow 2 takes the column names from above the selected rows 3 to 5, and excluding
        // the header keeps it out of the three data rows.
        QueryTable query = (QueryTable) service.readStreamingSheet(path, struct("format", "query", "headerRow", 2,
                "excludeHeaderRow", true, "rows", "3-5"));
        assertEquals("name,qty", String.join(",", query.getColumnList()));
        assertEquals(3, query.getRowCount());
        assertEquals("apple", query.getField(1, 1));
        // The CSV likewise holds just the three selected rows, with no header line.
        String csv = (String) service.readStreamingSheet(path, struct("format", "csv", "headerRow", 2, "excludeHeaderRow", true, "rows", "3-5"));
        assertEquals(List.of("apple,1", "pear,2", "fig,4"), csv.lines().toList());
    }

    @Test
    void processesARowWithoutCellsAsAnEmptyRow() throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(true);
        service.addRow(spreadsheet, "apple,1", -1, 0, false, null);
        // A height set on row 6 makes a row with no cells, which the processing has to pass
        // through as an empty row.
        service.setRowHeight(spreadsheet, 6, 30);
        String path = save("xlsx", spreadsheet);
        // The row function returns its first argument, the row, unchanged.
        UDFMethod processor = new UDFMethod("onRow", (CFPage pageOfCall, Object[] args) -> args[0]);
        ExcelInfo processed = (ExcelInfo) service.processStreamingSheet(path, processor, struct());
        assertEquals("apple", service.getCellValue(processed, 1, 1));
        // With async true the result is a Future, and get returns the processed spreadsheet.
        Future future = (Future) service.processStreamingSheet(path, processor, struct("async", true));
        assertEquals("apple", service.getCellValue(future.get(), 1, 1));
    }

    @Test
    void processesEachRowThroughThePageFunction() {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        UDFMethod processor = new UDFMethod("onRow", (CFPage pageOfCall, Object[] args) -> {
            // The arguments are cloned before storing, so later rows cannot change what was
            // recorded for an earlier one.
            calls.add(args.clone());
            return args[0];
        });
        ExcelInfo processed = (ExcelInfo) service.processStreamingSheet(sheet(), processor, struct());
        // Four calls, one per row including the header, and args[1] is the 1-based row number, 1
        // to 4.
        assertEquals(4, calls.size());
        assertEquals(List.of(1, 2, 3, 4), calls.stream().map(call -> call[1]).toList());
        assertEquals("plum", service.getCellValue(processed, 4, 1));
        // After the call returns, the spreadsheet is no longer marked as under process.
        assertFalse(processed.isUnderProcess());
    }

    @Test
    void processesRowsOnAnotherThreadWithTheClonedPage() throws Exception {
        List<Object> pages = new CopyOnWriteArrayList<>();
        List<String> threads = new CopyOnWriteArrayList<>();
        UDFMethod processor = new UDFMethod("onRow", (CFPage pageOfCall, Object[] args) -> {
            // Each call records its page's context and its thread, to show that the async run uses
            // another page and another thread.
            pages.add(pageOfCall.pageContext);
            threads.add(Thread.currentThread().getName());
            return null;
        });
        Future future = (Future) service.processStreamingSheet(sheet(), processor, struct("async", true, "sheetName", "Data"));
        ExcelInfo processed = (ExcelInfo) future.get();
        assertEquals(4, pages.size());
        assertNotSame(page, pages.get(0));
        assertFalse(threads.contains(Thread.currentThread().getName()));
        // The function returned null for each row, yet row 3 still reads pear.
        assertEquals("pear", service.getCellValue(processed, 3, 1));
    }

    @Test
    void refusesBadWindowsFormatsAndDestinations() {
        String path = sheet();
        // A window size of 0 or -2 is refused with ExcelIllegalValueException.
        assertThrows(SpreadSheetTag.ExcelIllegalValueException.class, () -> service.createNewStreamingSpreadsheet("S", 0, false));
        assertThrows(SpreadSheetTag.ExcelIllegalValueException.class, () -> service.createNewStreamingSpreadsheet("S", -2, false));
        assertThrows(SpreadSheetTag.InvalidExcelFormatForMethodException.class,
                () -> service.cleanupSXSSFTempFiles(service.createNewSpreadsheet(true)));
        // destinationFilePath is refused together with the query format; only CSV output is
        // written to a file above.
        assertThrows(SpreadSheetTag.InvalidKeyFormatOperationException.class,
                () -> service.readStreamingSheet(path, struct("format", "query", "destinationFilePath", "x.csv")));
        // json as a format, and 0 as randomAccessWindowSize, fail in the validator rather than as
        // service exceptions.
        assertThrows(Validator.ValidationException.class, () -> service.readStreamingSheet(path, struct("format", "json")));
        assertThrows(Validator.ValidationException.class, () -> service.readStreamingSheet(path, struct("randomAccessWindowSize", 0)));
        // A row function whose result is a string, not a spreadsheet, makes processing fail with
        // ExcelProcessingException.
        UDFMethod wrongResult = new UDFMethod("onRow", (CFPage pageOfCall, Object[] args) -> "not a spreadsheet");
        assertThrows(SpreadSheetTag.ExcelProcessingException.class, () -> service.processStreamingSheet(path, wrongResult, struct()));
    }
}
