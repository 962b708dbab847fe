package coldfusion.excel;
import coldfusion.excel.datavalidation.SheetDataValidationRule;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Excel implements Serializable {

    /*
     * Helper Methods
     */
    private static Sheet getPOISheetObject(ExcelInfo spreadsheet) {
        // A set sheet name takes precedence over the sheet number.
        String sheetName = spreadsheet.getExcelSheetName();
        if (null != sheetName) {
            return spreadsheet.getWorkbook().getSheet(spreadsheet.getExcelSheetName());
        } else {
            return spreadsheet.getWorkbook().getSheetAt(spreadsheet.getExcelSheetNumber());
        }
    }

    private static void checkForValidRowNumber(int row) {
        // Rows are 1-based and limited to 1,048,576, the row limit of the xlsx format. Columns are
        // limited to 16,384.
        if (row < 1 || row > 1048576) {
            throw new SpreadSheetTag.InvalidRowSpecifiedException(row);
        }
    }

    private static void checkForValidColumnNumber(int columnNum) {
        if (columnNum < 1 || columnNum > 16384) {
            throw new SpreadSheetTag.InvalidColumnSpecifiedException(columnNum);
        }
    }

    /**
     * Both bounds are checked before their order, so the error names the bad bound. A range whose
     * start equals its end is allowed.
     */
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

    /**
     * A null name means the spreadsheet's current sheet. An unknown name throws instead of
     * returning null.
     */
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
        // Looks the sheet up by name only. POI's 0-based address is converted to the 1-based row
        // and column used everywhere else in this class.
        CellAddress address = spreadsheet.getWorkbook().getSheet(spreadsheet.getExcelSheetName()).getActiveCell();
        Struct result = new Struct();
        result.put("row", Integer.valueOf(address.getRow() + 1));
        result.put("column", Integer.valueOf(address.getColumn() + 1));
        return result;
    }

    public static void clearCell(ExcelInfo spreadsheet, int rowNum, int columnNum) {
        Sheet sheet = getPOISheetObject(spreadsheet);
        // A cell that does not exist is an error rather than a no-op. clearCellRange therefore
        // stops at the first empty cell, and cells cleared before it stay cleared.
        Cell cell = getCell(spreadsheet, rowNum, columnNum);
        if (cell != null) {
            Row row = sheet.getRow(rowNum - 1);
            row.removeCell(cell);
        } else {
            throw new SpreadSheetTag.ExcelClearCellException();
        }
    }

    /**
     * Both bounds are inclusive and 1-based. An empty cell inside the range aborts the loop
     * partway through.
     */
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
        // HyperlinkType.valueOf needs the exact enum constant name, so an unknown or lowercase
        // type fails here, before the address is checked.
        Hyperlink cellHyperlink = spreadsheet.getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.valueOf(type));
        validateAddress(type, address);
        cellHyperlink.setAddress(address);
        Cell cell = getOrCreateCell(spreadsheet, address, hyperlink.getRow(), hyperlink.getColumn());
        // An existing link is removed first so the cell ends up with exactly one hyperlink.
        if (cell.getHyperlink() != null) {
            cell.removeHyperlink();
        }
        cell.setHyperlink(cellHyperlink);
        // Replaces whatever style the cell had with the workbook's shared hyperlink style.
        cell.setCellStyle(spreadsheet.getHyperlinkStyle());
    }

    /**
     * A cell that is absent, or whose row or column getCell reports as invalid, is created by
     * writing a null value at that position. The cell is then read again, so the returned object
     * is the one stored in the sheet.
     */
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

    /**
     * Only EMAIL and URL addresses are validated. Any other link type accepts its address as
     * given.
     */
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

    /**
     * Returns an empty struct for a null hyperlink, so a cell without a link yields an empty
     * result. Row and column are converted to 1-based.
     */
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
        // A null argument passes null to POI, which clears the repeating rows instead of setting
        // them.
        CellRangeAddress cellRangeAddress = optionalRows.map(r -> getCellRangeAddress(r, sheet, false)).orElse(null);
        sheet.setRepeatingRows(cellRangeAddress);

    }

    public static void setRepeatingColumns(ExcelInfo spreadsheet, String columns) {
        Sheet sheet = Excel.getPOISheetObject(spreadsheet);
        Optional<String> optionalColumns = Optional.ofNullable(columns);
        // Same as setRepeatingRows: null clears the repeating columns.
        CellRangeAddress cellRangeAddress = optionalColumns.map(c -> getCellRangeAddress(c, sheet, true)).orElse(null);
        sheet.setRepeatingColumns(cellRangeAddress);
    }

    /**
     * Builds an A1-style range from 1-based bounds. With bounds 1 and 3, columns give "A:C"
     * (convertNumToColString is 0-based, hence the -1) and rows give "1:3".
     */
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

    /**
     * A row number within limits but never created in the sheet is still reported as an invalid
     * row.
     */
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

    /**
     * Only rows that already exist can be hidden or shown. No row is created here.
     */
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
            // POI stores widths in 1/256 of a character. Integer division truncates, e.g. 2600 /
            // 256 gives 10 characters.
            return (Excel.getPOISheetObject(spreadsheet).getColumnWidth(columnNum - 1) / 256);
        }
    }

    public static int getLastRowNumber(ExcelInfo spreadsheet) {
        // POI's last row index is 0-based. Adding 1 gives the 1-based number of the last row.
        return Excel.getPOISheetObject(spreadsheet).getLastRowNum() + 1;
    }

    /**
     * Zero is accepted for either page count. Only negative counts are rejected.
     */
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

    /**
     * SXSSFSheet is not a subclass of XSSFSheet or HSSFSheet, so exactly one of these three format
     * checks is true for a POI sheet.
     */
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
            // No break above: INTEGER, DECIMAL and TEXT_LENGTH fall through after their numeric
            // checks, so they share the operator handling below with DATE.
            case DataValidationConstraint.ValidationType.DATE:
                switch (validationRule.getOperatorType()) {
                    case DataValidationConstraint.OperatorType.BETWEEN:
                    case DataValidationConstraint.OperatorType.NOT_BETWEEN: {
                        String minValue = validationRule.getMinValue();
                        String maxValue = validationRule.getMaxValue();
                        if (validationType == DataValidationConstraint.ValidationType.DATE) {
                            if (getExcelDate(minValue, "minValue").compareTo(getExcelDate(maxValue, "maxValue")) > 0) {
                                throw new SpreadSheetTag.InvalidParameterCombinationException("maxValue", validationRule.getMaxValue(), "minValue", validationRule.getMinValue());
                            }
                            constraint = dataValidationHelper.createDateConstraint(validationRule.getOperatorType(),
                                    getExcelDate(minValue, "minValue"),
                                    getExcelDate(maxValue, "maxValue"), "yyyy-mm-dd");
                        } else {
                            // Only INTEGER and DECIMAL bounds are compared numerically here. A
                            // TEXT_LENGTH rule goes to the constraint without an order check.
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
        // The error box is always enabled. The prompt box is shown only when prompt text is
        // supplied.
        dataValidation.setShowErrorBox(true);
        dataValidation.createErrorBox(validationRule.getErrorBoxTitle(), validationRule.getErrorBoxText());
        if (null != validationRule.getPromptBoxText()) {
            dataValidation.setShowPromptBox(true);
            dataValidation.createPromptBox(validationRule.getPromptBoxTitle(), validationRule.getPromptBoxText());
        }

        sheet.addValidationData(dataValidation);

    }

    /**
     * The sample value shown in the error message: 50 for whole-number types (INTEGER,
     * TEXT_LENGTH), 50.05 for DECIMAL and others.
     */
    private static Number getExampleValueForValidationType(int validationType) {
        return (DataValidationConstraint.ValidationType.INTEGER != validationType
                && DataValidationConstraint.ValidationType.TEXT_LENGTH != validationType) ? 50.05 : 50;
    }

    /**
     * A null value passes, because a rule may leave value, minValue or maxValue unset depending on
     * its operator. Only non-numeric text is rejected.
     */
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
     * Converts a value to an Excel date serial number, returned as text, with the time set to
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
        return "" + DateUtil.getExcelDate(date);
    }

    /**
     * Both supported formats use the sheet's own helper. Streaming sheets are refused, and the
     * error names addDataValidationRule, its only caller here.
     */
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
        // Matching is case-insensitive. Any other value is rejected and the print setup is left
        // unchanged.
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
        // getSheetIndex returns -1 when no sheet has that name.
        int sheetIndex = book.getSheetIndex(oldName);
        if (sheetIndex == -1) {
            throw new SpreadSheetTag.SpreadSheetInvalidSheetNameException(oldName);
        }
        book.setSheetName(sheetIndex, newName);
        // The renamed sheet becomes the spreadsheet's current sheet name, and the summary info is
        // rebuilt to show the new name.
        excelInfo.setExcelSheetName(newName);
        excelInfo.setSummaryInfo(info(excelInfo));
    }

    public static void setRowBreak(ExcelInfo spreadsheet, int row) {
        checkForValidRowNumber(row);
        // A row break is placed after the given row, which is passed to POI as a 0-based index.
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
        // POI groups by 0-based index, so each 1-based bound is shifted down by one.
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
