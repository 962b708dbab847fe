/*
 * Exercises the service's row, column and cell calls on fresh in-memory workbooks, each
 * parameterized test running once binary and once XML. Callers pass 1-based rows and columns.
 * poiCell converts them to POI's 0-based indexes to inspect cell types and formats, while cell
 * from ServiceTest reads values back as text through the service. Tests trace values through add,
 * insert, shift, delete, clear and merge calls, then check the exceptions for bad data, datatypes
 * and ranges.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.tagext.lang.SpreadSheetTag;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Rows, columns and cell values, 1-based for the caller. */
class RowsColumnsTest extends ServiceTest {

    private Object book(boolean xml) {
        return service.createNewSpreadsheet(xml);
    }

    /**
     * Always uses the first sheet and subtracts one from each coordinate, so row 1, column 2 is
     * POI row 0, cell 1; a row that does not exist makes getRow return null and the call throw.
     */
    private static Cell poiCell(Object spreadsheet, int row, int column) {
        Sheet sheet = ((ExcelInfo) spreadsheet).getWorkbook().getSheetAt(0);
        return sheet.getRow(row - 1).getCell(column - 1);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void addsDelimitedRowsWithTypedCells(boolean xml) {
        Object spreadsheet = book(xml);
        // Single quotes keep a comma inside one value, so the first cell is a,b; 12 becomes a
        // numeric cell and the ISO date a date-formatted one.
        service.addRow(spreadsheet, "'a,b',12,2024-01-15", -1, 0, false, null);
        // The datatype spec STRING:1-2 forces columns 1 to 2 to text, so 007 keeps its leading
        // zeros.
        service.addRow(spreadsheet, "007,08", -1, 0, false, "STRING:1-2");
        assertEquals("a,b", cell(spreadsheet, 1, 1));
        assertEquals(CellType.NUMERIC, poiCell(spreadsheet, 1, 2).getCellType());
        assertTrue(DateUtil.isCellDateFormatted(poiCell(spreadsheet, 1, 3)));
        assertEquals(CellType.STRING, poiCell(spreadsheet, 2, 1).getCellType());
        assertEquals("007", cell(spreadsheet, 2, 1));
        // Row numbers come back 1-based: two added rows give 2.
        assertEquals(2, service.getLastRowNumber(spreadsheet));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void addsRowsFromArraysAndQueries(boolean xml) {
        Object spreadsheet = book(xml);
        service.addRows(spreadsheet, array(array("a", 1), array("b", 2)), -1, 0, false, null, false);
        // A flat array puts one value per row down column 1, so flat lands in row 3 and values in
        // row 4.
        service.addRows(spreadsheet, array("flat", "values"), -1, 0, false, null, false);
        // The last argument writes the query's column names first: row 5 holds name, rows 6 and 7
        // the fruits; the second query has no header and fills rows 8 and 9, so Pears ends in row
        // 9.
        service.addRows(spreadsheet, fruit(), -1, 0, false, null, true);
        service.addRows(spreadsheet, fruit(), -1, 0, false, null, false);
        assertEquals("b", cell(spreadsheet, 2, 1));
        assertEquals("2", cell(spreadsheet, 2, 2));
        assertEquals("flat", cell(spreadsheet, 3, 1));
        assertEquals("values", cell(spreadsheet, 4, 1));
        assertEquals("name", cell(spreadsheet, 5, 1));
        assertEquals("Apples", cell(spreadsheet, 6, 1));
        assertEquals("Pears", cell(spreadsheet, 9, 1));
        assertEquals(9, service.getLastRowNumber(spreadsheet));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void addsRowArraysAfterASheetsOnlyRow(boolean xml) {
        Object spreadsheet = book(xml);
        service.addRow(spreadsheet, "only,row", -1, 0, false, null);
        // Appending after the single row must start at row 2 rather than overwrite row 1.
        service.addRows(spreadsheet, array(array("n1", 1), array("n2", 2)), -1, 0, false, null, false);
        assertEquals("only", cell(spreadsheet, 1, 1));
        assertEquals("n1", cell(spreadsheet, 2, 1));
        assertEquals("n2", cell(spreadsheet, 3, 1));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void addsColumnsAppendedOrInserted(boolean xml) {
        Object spreadsheet = book(xml);
        service.addColumn(spreadsheet, "a,b", null);
        service.addColumn(spreadsheet, "c,d", null);
        // Row 1, column 2 with insert true pushes the existing second column right, so c moves to
        // column 3 and the count grows to 3.
        service.addColumn(spreadsheet, "x,y", 1, 2, true, null);
        assertEquals("a", cell(spreadsheet, 1, 1));
        assertEquals("x", cell(spreadsheet, 1, 2));
        assertEquals("c", cell(spreadsheet, 1, 3));
        assertEquals("d", cell(spreadsheet, 2, 3));
        assertEquals(3, service.getColumnCount(spreadsheet));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void setsGetsAndClearsCellValues(boolean xml) {
        Object spreadsheet = book(xml);
        service.setCellValue(spreadsheet, "text", 1, 1, null);
        // A numeric-looking string is stored as a NUMERIC cell yet still reads back as 3.5.
        service.setCellValue(spreadsheet, "3.5", 1, 2, null);
        service.setCellValue(spreadsheet, "01/15/2024", 1, 3, "date");
        assertEquals("text", cell(spreadsheet, 1, 1));
        assertEquals("3.5", cell(spreadsheet, 1, 2));
        assertEquals("NUMERIC", service.getCellType(spreadsheet, 1, 2));
        assertEquals("STRING", service.getCellType(spreadsheet, 1, 1));
        assertTrue(DateUtil.isCellDateFormatted(poiCell(spreadsheet, 1, 3)));
        // Arguments run start row, start column, end row, end column, so 2,1,3,2 covers rows 2 to
        // 3 and columns 1 to 2, row 3, column 2 included.
        service.setCellRangeValue(spreadsheet, "z", 2, 1, 3, 2, null);
        assertEquals("z", cell(spreadsheet, 3, 2));
        service.clearCell(spreadsheet, 1, 1);
        assertEquals("", cell(spreadsheet, 1, 1));
        service.clearCellRange(spreadsheet, 2, 1, 3, 2);
        assertEquals("", cell(spreadsheet, 3, 2));
        service.setActiveCell(spreadsheet, 4, 5);
        // The active cell is reported 1-based, exactly as it was set.
        assertEquals(4, service.getActiveCell(spreadsheet).get("row"));
        assertEquals(5, service.getActiveCell(spreadsheet).get("column"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void shiftsDeletesCountsAndMerges(boolean xml) {
        Object spreadsheet = book(xml);
        for (int row = 1; row <= 6; row++) service.addRow(spreadsheet, "r" + row + ",x,y", -1, 0, false, null);
        // Moving row 1 down by one writes r1 over r2 in row 2.
        service.shiftRows(spreadsheet, 1, 1, 1);
        assertEquals("r1", cell(spreadsheet, 2, 1));
        // Shifting row 2 to the end up by one brings r1 back to row 1 and r3 to r6 up with it, so
        // r6 sits in row 5.
        service.shiftRows(spreadsheet, 2, -1);
        assertEquals("r1", cell(spreadsheet, 1, 1));
        assertEquals("r6", cell(spreadsheet, 5, 1));
        // Columns shift the same way: all right by one, then columns 2 to 4 back left, leaving
        // three columns.
        service.shiftColumns(spreadsheet, 1, 1);
        assertEquals("r1", cell(spreadsheet, 1, 2));
        service.shiftColumns(spreadsheet, 2, 4, -1);
        assertEquals("r1", cell(spreadsheet, 1, 1));
        assertEquals(3, service.getColumnCount(spreadsheet, "Sheet1"));
        assertEquals(3, service.getColumnCount(spreadsheet, 1));
        // Deleting rows only clears them: r4 stays in row 3, and after deleteRow(3) the last row
        // number is still 5.
        service.deleteRows(spreadsheet, "1-2,4");
        assertEquals("", cell(spreadsheet, 1, 1));
        assertEquals("r4", cell(spreadsheet, 3, 1));
        service.deleteRow(spreadsheet, 3);
        assertEquals("", cell(spreadsheet, 3, 1));
        assertEquals(5, service.getLastRowNumber(spreadsheet));
        // deleteColumn also clears in place, so column 2 still holds x.
        service.deleteColumn(spreadsheet, 1);
        assertEquals("", cell(spreadsheet, 5, 1));
        assertEquals("x", cell(spreadsheet, 5, 2));
        service.deleteColumns(spreadsheet, "2-3");
        assertEquals("", cell(spreadsheet, 5, 3));
        service.mergeCells(spreadsheet, 1, 2, 1, 2);
        assertEquals(1, ((ExcelInfo) spreadsheet).getWorkbook().getSheetAt(0).getNumMergedRegions());
    }

    @Test
    void shiftsNumbersThatAreNoDatesUnchanged() {
        Object spreadsheet = book(true);
        service.addRow(spreadsheet, "1234.56789012", -1, 0, false, null);
        service.shiftColumns(spreadsheet, 1, 1);
        // The many-digit value must come through the shift exactly, not be treated as a date.
        assertEquals(1234.56789012, poiCell(spreadsheet, 1, 2).getNumericCellValue());
    }

    @Test
    void insertShiftsRowsDownWhileOverwriteReplacesTheRow() {
        Object spreadsheet = book(true);
        service.addRow(spreadsheet, "first,1", -1, 0, false, null);
        service.addRow(spreadsheet, "top", 1, 0, true, null);
        assertEquals("top", cell(spreadsheet, 1, 1));
        assertEquals("first", cell(spreadsheet, 2, 1));
        // Without insert the whole row 2 is replaced: its old second cell is emptied and no row is
        // added.
        service.addRow(spreadsheet, "over", 2, 0, false, null);
        assertEquals("over", cell(spreadsheet, 2, 1));
        assertEquals("", cell(spreadsheet, 2, 2));
        assertEquals(2, service.getLastRowNumber(spreadsheet));
    }

    @Test
    void refusesBadDataRangesAndDatatypes() {
        Object spreadsheet = book(true);
        // A nested array inside a row is invalid data, and a plain string is not accepted as rows
        // at all.
        assertThrows(SpreadSheetTag.InvalidDataException.class,
                () -> service.addRows(spreadsheet, array(array("a", array("nested"))), -1, 0, false, null, false));
        assertThrows(SpreadSheetTag.InvalidInputException.class, () -> service.addRows(spreadsheet, "text", -1, 0, false, null, false));
        assertThrows(SpreadSheetTag.ExcelInvalidDatatypeException.class, () -> service.addRow(spreadsheet, "a,b", -1, 0, false, "WRONG:1"));
        // A start row 3 after an end row 1 is refused for value ranges, and a first row 3 before a
        // later 1 likewise for merges.
        assertThrows(SpreadSheetTag.InvalidStartRowParameterException.class, () -> service.setCellRangeValue(spreadsheet, "v", 3, 1, 1, 1, null));
        assertThrows(SpreadSheetTag.MergeCellsInvalidValueException.class, () -> service.mergeCells(spreadsheet, 3, 1, 1, 2));
    }
}
