/*
 * Tests the service's cell formatting and layout calls, mostly running each test once for the
 * binary xls kind and once for the XML xlsx kind. Each test starts from filled, which gives five
 * rows of three text cells. Results are then checked in three ways: through the service's own
 * getters, through the POI sheet inside the spreadsheet object, or by saving and reopening the
 * file with POI, which shows what reaches the file rather than the in-memory state. Row and column
 * numbers passed to the service are 1-based, while the POI calls take 0-based indexes.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.FastArray;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.io.File;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.PaneInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Cell formats, sizes, panes, filters, hidden and grouped rows and columns. */
class FormatsLayoutTest extends ServiceTest {

    /**
     * Reaches the first POI sheet behind the service's spreadsheet object, so that checks can
     * bypass the service.
     */
    private static Sheet sheet(Object spreadsheet) {
        return ((ExcelInfo) spreadsheet).getWorkbook().getSheetAt(0);
    }

    private Object filled(String extension) {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        // Each call adds the next row, so the sheet holds a1 to c5 in rows 1 to 5.
        for (int row = 1; row <= 5; row++) service.addRow(spreadsheet, "a" + row + ",b" + row + ",c" + row, -1, 0, false, null);
        return spreadsheet;
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void formatsCellsRowsColumnsAndRangesAndReadsTheFormatBack(String extension) {
        Object spreadsheet = filled(extension);
        // One struct sets every format key at once. The read-back shows that values such as thin
        // and center come back in upper case.
        Struct format = struct("font", "Arial", "fontsize", "14", "color", "red", "bold", "true", "italic", "true",
                "underline", "true", "strikeout", "true", "fgcolor", "yellow", "fillpattern", "solid_foreground",
                "topborder", "thin", "bottomborder", "thick", "leftborder", "dashed", "rightborder", "medium",
                "topbordercolor", "blue", "alignment", "center", "verticalalignment", "vertical_top", "rotation", "45",
                "indent", "2", "dataformat", "0.00", "textwrap", "true", "hidden", "true", "locked", "false");
        service.formatCell(spreadsheet, format, 1, 1);
        Struct read = service.getCellFormat(spreadsheet, 1, 1);
        // Values are compared as short because the read-back type is only known to be a Number.
        assertEquals((short) 14, ((Number) read.get("fontsize")).shortValue());
        assertEquals(true, read.get("bold"));
        assertEquals(true, read.get("italic"));
        assertEquals(true, read.get("underline"));
        assertEquals("THIN", read.get("topborder"));
        assertEquals("THICK", read.get("bottomborder"));
        assertEquals("CENTER", read.get("alignment"));
        assertEquals("0.00", read.get("dataformat"));
        assertEquals(true, read.get("textwrap"));
        assertEquals(true, read.get("hidden"));
        assertEquals((short) 45, ((Number) read.get("rotation")).shortValue());
        // Only the presence of the colours is asserted, not their form.
        assertNotNull(read.get("color"));
        assertNotNull(read.get("fgcolor"));

        service.formatRow(spreadsheet, struct("bold", "true"), 2);
        // Row and column lists are strings: 3-4 is an inclusive range, and 2 is a single column.
        service.formatRows(spreadsheet, struct("italic", "true"), "3-4");
        service.formatColumn(spreadsheet, struct("alignment", "right"), 3);
        service.formatColumns(spreadsheet, struct("textwrap", "true"), "2");
        service.formatCellRange(spreadsheet, struct("strikeout", "true"), 5, 1, 5, 2);
        assertEquals(true, service.getCellFormat(spreadsheet, 2, 1).get("bold"));
        assertEquals(true, service.getCellFormat(spreadsheet, 4, 1).get("italic"));
        assertEquals("RIGHT", service.getCellFormat(spreadsheet, 5, 3).get("alignment"));
        assertEquals(true, service.getCellFormat(spreadsheet, 1, 2).get("textwrap"));
        assertEquals(true, service.getCellFormat(spreadsheet, 5, 2).get("strikeout"));
        // Row 4, column 3 lies outside the strikeout range, which stops at column 2.
        assertEquals(false, service.getCellFormat(spreadsheet, 4, 3).get("strikeout"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void unsetsBoldAndUnderlineOnOneCellOnly(String extension) {
        Object spreadsheet = filled(extension);
        service.formatCellRange(spreadsheet, struct("bold", "true", "underline", "true"), 1, 1, 1, 2);
        // The first call formats cells 1,1 and 1,2, and this call unsets the values on 1,1 only.
        // The checks on 1,2 show that the change does not reach the neighbouring cell.
        service.formatCell(spreadsheet, struct("bold", "false", "underline", "false"), 1, 1);
        assertEquals(false, service.getCellFormat(spreadsheet, 1, 1).get("bold"));
        assertEquals(false, service.getCellFormat(spreadsheet, 1, 1).get("underline"));
        assertEquals(true, service.getCellFormat(spreadsheet, 1, 2).get("bold"));
        assertEquals(true, service.getCellFormat(spreadsheet, 1, 2).get("underline"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void setsColumnWidthsAndRowHeights(String extension) {
        Object spreadsheet = filled(extension);
        service.setColumnWidth(spreadsheet, 2, 20);
        assertEquals(20, service.getColumnWidth(spreadsheet, 2, false));
        // With true, the getter returns a number above 100 for the same width of 20, so it reports
        // the width in a finer unit.
        assertTrue(service.getColumnWidth(spreadsheet, 2, true) > 100);
        service.setRowHeight(spreadsheet, 3, 30);
        // Sheet row 3 is POI row index 2, and the height of 30 is in points.
        assertEquals(30f, sheet(spreadsheet).getRow(2).getHeightInPoints());
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void savesPanesAndTheAutofilter(String extension) throws Exception {
        Object spreadsheet = filled(extension);
        service.addFreezePane(spreadsheet, 1, 2, 1, 2);
        service.applyAutofilter(spreadsheet, "A1:C5");
        try (Workbook workbook = saved(extension, spreadsheet)) {
            PaneInformation pane = workbook.getSheetAt(0).getPaneInformation();
            assertTrue(pane.isFreezePane());
            // The saved freeze pane reads back with a horizontal split position of 2 and a
            // vertical one of 1.
            assertEquals(2, pane.getHorizontalSplitPosition());
            assertEquals(1, pane.getVerticalSplitPosition());
            // The autofilter may be saved either as a name that refers to $A$1:$C$5 or, in xlsx,
            // as the sheet's autoFilter element, and either form passes.
            assertTrue(workbook.getAllNames().stream().anyMatch(name -> name.getRefersToFormula().contains("$A$1:$C$5"))
                    || xml(extension) && ((org.apache.poi.xssf.usermodel.XSSFSheet) workbook.getSheetAt(0)).getCTWorksheet().isSetAutoFilter());
        }
        // The names are listed in the order of POI's active pane constants, so the loop index
        // equals the expected ordinal.
        String[] positions = {"lower_right", "upper_right", "lower_left", "upper_left"};
        for (int position = 0; position < positions.length; position++) {
            Object split = filled(extension);
            service.addSplitPane(split, 1000, 2000, 1, 2, positions[position]);
            try (Workbook workbook = saved(extension, split)) {
                PaneInformation pane = workbook.getSheetAt(0).getPaneInformation();
                assertFalse(pane.isFreezePane());
                // The first split argument reads back as the vertical split, and a split pane is
                // never reported as frozen.
                assertEquals(1000, pane.getVerticalSplitPosition());
                assertEquals(position, pane.getActivePaneType().ordinal(), positions[position]);
            }
        }
    }

    @Test
    void savesASplitPaneOfAStreamingSheet() throws Exception {
        // A streaming workbook with an unbounded row window. Its split pane must still reach the
        // saved file, which the horizontal split of 2000 checks.
        Object streaming = service.createNewStreamingSpreadsheet("Sheet1", Integer.MAX_VALUE, false);
        service.addSplitPane(streaming, 1000, 2000, 1, 2, "lower_left");
        try (Workbook workbook = saved("xlsx", streaming)) {
            assertEquals(2000, workbook.getSheetAt(0).getPaneInformation().getHorizontalSplitPosition());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void hidesGroupsAndAutosizes(String extension) throws Exception {
        Object spreadsheet = filled(extension);
        service.setRowHidden(spreadsheet, 2, true);
        service.setColumnHidden(spreadsheet, 3, true);
        assertTrue(service.isRowHidden(spreadsheet, 2));
        // Row 8 lies beyond the five filled rows, and formatting it with hidden set to yes still
        // makes it report as hidden.
        service.formatRow(spreadsheet, struct("hidden", "yes"), 8);
        assertTrue(service.isRowHidden(spreadsheet, 8));
        assertTrue(service.isColumnHidden(spreadsheet, 3));
        service.setColumnHidden(spreadsheet, 3, false);
        assertFalse(service.isColumnHidden(spreadsheet, 3));
        service.groupRows(spreadsheet, 2, 4);
        // POI row index 2 is sheet row 3, inside the grouped range of rows 2 to 4.
        assertEquals(1, sheet(spreadsheet).getRow(2).getOutlineLevel());
        service.ungroupRows(spreadsheet, 2, 4);
        assertEquals(0, sheet(spreadsheet).getRow(2).getOutlineLevel());
        service.groupColumn(spreadsheet, 1, 2);
        // POI column index 1 is sheet column 2, the second column of the group.
        assertEquals(1, sheet(spreadsheet).getColumnOutlineLevel(1));
        service.ungroupColumn(spreadsheet, 1, 2);
        assertEquals(0, sheet(spreadsheet).getColumnOutlineLevel(1));

        service.setCellValue(spreadsheet, "a rather long value that needs a wide column", 1, 1, null);
        service.setCellValue(spreadsheet, "another long value for the second column", 1, 2, null);
        // The width of POI column 1 before writing, used as the baseline for both autosizing
        // writes.
        int narrow = sheet(spreadsheet).getColumnWidth(1);
        FastArray columns = new FastArray();
        columns.add("1");
        String path = folder.resolve("auto." + extension).toString();
        // The last argument lists the columns to autosize. Only column 1 widens, and column 2
        // keeps its width although its text is long too.
        service.write(path, spreadsheet, null, true, columns);
        try (Workbook workbook = WorkbookFactory.create(new File(path))) {
            assertTrue(workbook.getSheetAt(0).getColumnWidth(0) > narrow);
            assertEquals(narrow, workbook.getSheetAt(0).getColumnWidth(1));
        }
        // Passing true instead of a list autosizes every column, so column 2 widens as well.
        service.write(path, spreadsheet, null, true, true);
        try (Workbook workbook = WorkbookFactory.create(new File(path))) {
            assertTrue(workbook.getSheetAt(0).getColumnWidth(1) > narrow);
        }
    }

    @Test
    void refusesNegativeSizesAndBadRanges() {
        Object spreadsheet = filled("xlsx");
        // Negative sizes and a reversed column range are refused.
        assertThrows(SpreadSheetTag.SpreadsheetInvalidWidth.class, () -> service.setColumnWidth(spreadsheet, 1, -1));
        assertThrows(SpreadSheetTag.SpreadsheetInvalidHeight.class, () -> service.setRowHeight(spreadsheet, 1, -1));
        assertThrows(SpreadSheetTag.InvalidRangeException.class, () -> service.groupColumn(spreadsheet, 3, 1));
        // Changing only the second freeze pane argument from the accepted 2 to 3 gives the row
        // split error.
        assertThrows(SpreadSheetTag.FreezePaneInvalidRowSplitParameter.class, () -> service.addFreezePane(spreadsheet, 1, 3, 1, 2));
    }
}
