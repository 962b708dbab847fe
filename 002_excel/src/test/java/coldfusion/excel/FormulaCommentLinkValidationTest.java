/*
 * Tests formulas, cell comments, hyperlinks and data validation rules through the service, on both
 * workbook kinds where a test is parameterised. The positive tests set something through the
 * service and read it back through its getters, or from a saved file reopened with POI. The
 * refusal tests each vary one key of an otherwise valid struct and name the exception that
 * results. Row and column arguments are 1-based throughout.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Formulas, comments, hyperlinks and data validation rules. */
class FormulaCommentLinkValidationTest extends ServiceTest {

    /**
     * Builds one 1-based inclusive region struct under the key names that addDataValidationRule
     * reads.
     */
    private static Struct region(int startRow, int startColumn, int endRow, int endColumn) {
        return struct("startRow", startRow, "startColumn", startColumn, "endRow", endRow, "endColumn", endColumn);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void setsReadsAndComputesFormulas(boolean xml) {
        Object spreadsheet = service.createNewSpreadsheet(xml);
        service.addRow(spreadsheet, "2,3", -1, 0, false, null);
        // The formula is given without a leading equals sign and is read back in the same form.
        service.setCellFormula(spreadsheet, "A1*B1", 1, 3);
        assertEquals("A1*B1", service.getCellFormula(spreadsheet, 1, 3));
        // The overload without an address lists every formula in the sheet, one struct per formula
        // cell, with the text under the formula key.
        List<Struct> formulas = service.getCellFormula(spreadsheet);
        assertEquals(1, formulas.size());
        assertEquals("A1*B1", formulas.get(0).get("formula"));
        // getCellValue evaluates the formula: 2 times 3 gives the string 6.
        assertEquals("6", service.getCellValue(spreadsheet, 1, 3));
    }

    @Test
    void evaluatesNoFormulaAgainstAnotherWorkbook() throws Exception {
        Object read = service.createNewSpreadsheet(true);
        service.addRow(read, "100,3", -1, 0, false, null);
        service.setCellFormula(read, "A1*B1", 1, 3);
        assertEquals("300", service.getCellValue(read, 1, 3));
        Object written = service.createNewSpreadsheet(true);
        service.addRow(written, "2,3", -1, 0, false, null);
        service.setCellFormula(written, "A1*B1", 1, 3);
        // The first workbook evaluates the same formula to 300. Writing the second workbook as CSV
        // outputs the formula text rather than a result, so neither 6 nor 300 appears.
        service.writeCSV(written, "xlsx", folder.resolve("out.csv").toString(), null);
        assertEquals("2,3,A1*B1", Files.readString(folder.resolve("out.csv")).trim());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void setsAndReadsCellComments(boolean xml) {
        Object spreadsheet = service.createNewSpreadsheet(xml);
        // The font, colour and fill keys shape the comment box, but only the text and author are
        // read back below.
        service.setCellComment(spreadsheet, struct("comment", "check this", "author", "Ann", "size", "12", "font", "Arial",
                "color", "red", "bold", "true", "fillcolor", "yellow"), 2, 3);
        Struct comment = service.getCellComment(spreadsheet, 2, 3);
        // The check allows other text around the comment.
        assertTrue(((String) comment.get("comment")).contains("check this"), comment.toString());
        assertEquals("Ann", comment.get("author"));
        List<Struct> all = service.getCellComment(spreadsheet);
        assertEquals(1, all.size());
        // The list form reports the 1-based row that was given to setCellComment.
        assertEquals(2, ((Number) all.get(0).get("row")).intValue());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void setsAndListsHyperlinksOfEachType(boolean xml) {
        Object spreadsheet = service.createNewSpreadsheet(xml);
        service.setCellHyperlink(spreadsheet, struct("address", "https://example.org/a", "type", "url", "row", 1, "column", 1));
        // The type names match whatever their case: url, Email, FILE and document all succeed.
        service.setCellHyperlink(spreadsheet, struct("address", "ann@example.org", "type", "Email", "row", 2, "column", 1));
        service.setCellHyperlink(spreadsheet, struct("address", "other.xlsx", "type", "FILE", "row", 3, "column", 1));
        service.setCellHyperlink(spreadsheet, struct("address", "'Sheet1'!B2", "type", "document", "row", 4, "column", 2));
        Struct link = service.getCellHyperlink(spreadsheet, 1, 1);
        assertEquals("https://example.org/a", link.get("address"));
        // The type is read back in upper case, whatever case it was given in.
        assertEquals("URL", link.get("type"));
        assertEquals("DOCUMENT", service.getCellHyperlink(spreadsheet, 4, 2).get("type"));
        assertEquals(4, service.getHyperlinks(spreadsheet).size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void savesEmailHyperlinksAsEmailLinks(String extension) throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        service.setCellHyperlink(spreadsheet, struct("address", "ann@example.org", "type", "EMAIL", "row", 2, "column", 1));
        assertEquals("EMAIL", service.getCellHyperlink(spreadsheet, 2, 1).get("type"));
        try (Workbook saved = saved(extension, spreadsheet)) {
            Hyperlink link = saved.getSheetAt(0).getRow(1).getCell(0).getHyperlink();
            assertEquals(HyperlinkType.EMAIL, link.getType());
            // The address is given without a scheme, and the saved file holds a mailto link of
            // type EMAIL in both formats.
            assertEquals("mailto:ann@example.org", link.getAddress());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"xls", "xlsx"})
    void addsDataValidationRulesThatAreSaved(String extension) throws Exception {
        Object spreadsheet = service.createNewSpreadsheet(xml(extension));
        // alertTitle and alertText become the error box, and cellSelectTitle and cellSelectText
        // become the prompt box, as the checks on the saved rule show.
        service.addDataValidationRule(spreadsheet, struct("validationType", "list", "allowedValues", List.of("red", "green"),
                "regions", List.of(region(1, 1, 3, 1)), "alertTitle", "Colour", "alertText", "Pick a colour",
                "cellSelectTitle", "Hint", "cellSelectText", "red or green"));
        // A rule with two regions stays one rule, which the countRanges check of 2 confirms.
        service.addDataValidationRule(spreadsheet, struct("validationType", "INTEGER", "operator", "greater_than", "value", "5",
                "regions", List.of(region(1, 2, 1, 2), region(5, 2, 6, 2))));
        service.addDataValidationRule(spreadsheet, struct("validationType", "DOUBLE", "operator", "BETWEEN", "minValue", "1.5",
                "maxValue", "9.5", "regions", List.of(region(1, 3, 1, 3))));
        // Dates are given as year-month-day strings.
        service.addDataValidationRule(spreadsheet, struct("validationType", "DATE", "operator", "LESS_THAN", "value", "2024-01-01",
                "regions", List.of(region(1, 4, 1, 4))));
        service.addDataValidationRule(spreadsheet, struct("validationType", "TEXT_LENGTH", "operator", "NOT_BETWEEN", "minValue", "2",
                "maxValue", "4", "regions", List.of(region(1, 5, 1, 5))));
        service.addDataValidationRule(spreadsheet, struct("validationType", "DATE", "operator", "BETWEEN", "minValue", "1920-01-01",
                "maxValue", "2024-12-31", "regions", List.of(region(1, 6, 1, 6))));
        String path = folder.resolve("rules." + extension).toString();
        service.write(path, spreadsheet, null, false, false);
        try (Workbook workbook = WorkbookFactory.create(new File(path))) {
            List<? extends DataValidation> rules = workbook.getSheetAt(0).getDataValidations();
            // Six calls give six saved rules, so none is merged or dropped.
            assertEquals(6, rules.size());
            // The list rule is found by its constraint type, so the check does not depend on the
            // order in which rules are saved.
            DataValidation list = rules.stream()
                    .filter(rule -> rule.getValidationConstraint().getValidationType() == DataValidationConstraint.ValidationType.LIST)
                    .findFirst().orElseThrow();
            assertEquals(List.of("red", "green"), List.of(list.getValidationConstraint().getExplicitListValues()));
            assertEquals("Pick a colour", list.getErrorBoxText());
            assertEquals("red or green", list.getPromptBoxText());
            assertTrue(rules.stream().anyMatch(rule -> rule.getRegions().countRanges() == 2));
        }
    }

    @Test
    void refusesBadAddressesMissingKeysAndRowsBelowOne() {
        Object spreadsheet = service.createNewSpreadsheet(true);
        // An EMAIL address without an at sign and a URL without a scheme both fail as invalid
        // addresses.
        assertThrows(SpreadSheetTag.ExcelInvalidAddressException.class,
                () -> service.setCellHyperlink(spreadsheet, struct("address", "not an address", "type", "EMAIL", "row", 1, "column", 1)));
        assertThrows(SpreadSheetTag.ExcelInvalidAddressException.class,
                () -> service.setCellHyperlink(spreadsheet, struct("address", "no scheme", "type", "URL", "row", 1, "column", 1)));
        // A missing address, row 0 and an unknown type are each refused by the validator.
        assertThrows(Validator.ValidationException.class,
                () -> service.setCellHyperlink(spreadsheet, struct("type", "URL", "row", 1, "column", 1)));
        assertThrows(Validator.ValidationException.class,
                () -> service.setCellHyperlink(spreadsheet, struct("address", "https://example.org", "type", "URL", "row", 0, "column", 1)));
        assertThrows(Validator.ValidationException.class,
                () -> service.setCellHyperlink(spreadsheet, struct("address", "https://example.org", "type", "PHONE", "row", 1, "column", 1)));
        // None of the refused calls left a link on the sheet.
        assertFalse(service.getHyperlinks(spreadsheet).iterator().hasNext());
    }

    @Test
    void refusesBadValidationRules() {
        Object spreadsheet = service.createNewSpreadsheet(true);
        List<Struct> regions = List.of(region(1, 1, 2, 2));
        // A value given without an operator is reported as a missing key.
        assertThrows(SpreadSheetTag.KeyAbsentForSpecificKeyValuePairException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "INTEGER", "value", "1", "regions", regions)));
        assertThrows(SpreadSheetTag.DataValidationIncorrectOperatorException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "INTEGER", "operator", "ABOUT", "value", "1", "regions", regions)));
        // minValue with EQUAL is refused as a key this operation does not accept, and a list rule
        // refuses any operator.
        assertThrows(SpreadSheetTag.InvalidKeyForOperationException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "INTEGER", "operator", "EQUAL", "minValue", "1", "regions", regions)));
        assertThrows(SpreadSheetTag.InvalidKeyForOperationException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "LIST", "operator", "EQUAL", "allowedValues", List.of("a"), "regions", regions)));
        // An empty list, a value that is not a list, and an empty region list each have their own
        // exception.
        assertThrows(SpreadSheetTag.EmptyListNotAllowedException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "LIST", "allowedValues", List.of(), "regions", regions)));
        assertThrows(SpreadSheetTag.DataValidationNonListValueException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "LIST", "allowedValues", "a", "regions", regions)));
        assertThrows(SpreadSheetTag.DataValidationInvalidRegionException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "LIST", "allowedValues", List.of("a"), "regions", List.of())));
        // Values are checked against the rule type: many is not an integer, and a date of
        // 1800-01-01 is refused as a date value.
        assertThrows(SpreadSheetTag.InvalidValueForValidationTypeException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "INTEGER", "operator", "EQUAL", "value", "many", "regions", regions)));
        assertThrows(SpreadSheetTag.InvalidValueForValidationTypeException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "DATE", "operator", "EQUAL", "value", "1800-01-01", "regions", regions)));
        // An unparseable date fails with a general ApplicationException instead.
        assertThrows(ApplicationException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "DATE", "operator", "EQUAL", "value", "someday", "regions", regions)));
        // Between bounds must be in order, so 9 to 1 and a later date to an earlier one both fail
        // as a bad combination.
        assertThrows(SpreadSheetTag.InvalidParameterCombinationException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "DOUBLE", "operator", "BETWEEN", "minValue", "9", "maxValue", "1", "regions", regions)));
        assertThrows(SpreadSheetTag.InvalidParameterCombinationException.class,
                () -> service.addDataValidationRule(spreadsheet, struct("validationType", "DATE", "operator", "BETWEEN", "minValue", "2024-12-31", "maxValue", "1920-01-01", "regions", regions)));
    }
}
