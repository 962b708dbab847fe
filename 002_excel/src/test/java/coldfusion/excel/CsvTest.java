/*
 * Tests the CSV read, write and process operations of the service inherited from ServiceTest. Each
 * test writes its input into the test folder and checks the parsed or written result. Reads cover
 * every output format and options such as custom quoting, null strings and a row filter passed as
 * a page function. Writes cover each input format and read the file back with its line endings
 * normalised. Processing checks the arguments that each kept record is passed, and the last test
 * checks which format names and option keys are refused before anything is written.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.excel.iterable.CSVRecordIterable;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.OrderedCaseSensitiveStruct;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructOrdered;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CSV functions: read, write and process CSV files. */
class CsvTest extends ServiceTest {

    /** A header, a quoted field holding the delimiter, an empty line and a last row. */
    private String csv() throws Exception {
        // Four records, counting the blank line, and the quoted field keeps its comma. A default
        // read therefore yields 3 rows, and a read with ignoreEmptyLines false yields 4.
        return Files.writeString(folder.resolve("in.csv"), "name,note\r\napple,\"red, round\"\r\n\r\npear,green\r\n").toString();
    }

    private String read(Path path) throws Exception {
        // Turns CRLF into LF so that the expected strings hold whatever record separator the
        // writer used.
        return Files.readString(path).replace("\r\n", "\n");
    }

    @Test
    void readsIntoEachOutputFormat() throws Exception {
        String path = csv();
        // With no options the blank line is dropped, which leaves the header, apple and pear: 3
        // rows.
        assertEquals(3, ((Array) service.readCSV(path, "arrayofcfarray", null, null)).size());
        Array rows = (Array) service.readCSV(path, "arrayofcfarray", struct("ignoreEmptyLines", false), null);
        assertEquals(4, rows.size());
        assertEquals(List.of("apple", "red, round"), rows.get(1));
        // The kept blank line comes back as an empty row at index 2.
        assertEquals(0, ((Array) rows.get(2)).size());
        // The format name is given here in mixed case, and the read still succeeds.
        Array javaRows = (Array) service.readCSV(path, "ArrayOfJavaArray", null, null);
        assertArrayEquals(new String[] {"pear", "green"}, (String[]) javaRows.get(2));

        // skipHeaderRecord drops the file's own header line, so the given names Name and Note key
        // the two data rows. Lookups on this struct are case sensitive.
        Struct header = struct("header", List.of("Name", "Note"), "skipHeaderRecord", true, "ignoreEmptyLines", true);
        Array structs = (Array) service.readCSV(path, "arrayofstruct", header, null);
        assertEquals(2, structs.size());
        assertEquals("red, round", ((OrderedCaseSensitiveStruct) structs.get(0)).get("Note"));
        Struct caseless = struct("header", List.of("Name", "Note"), "skipHeaderRecord", true, "ignoreHeaderCase", true,
                "ignoreEmptyLines", true);
        // With ignoreHeaderCase, the key NOTE finds the Note column, and the rows come back as
        // StructOrdered.
        assertEquals("green", ((StructOrdered) ((Array) service.readCSV(path, "arrayofstruct", caseless, null)).get(1)).get("NOTE"));

        QueryTable query = (QueryTable) service.readCSV(path, "query", struct("header", List.of("fruit", "note"),
                "skipHeaderRecord", true, "ignoreEmptyLines", true), null);
        // The given header renames the columns. getField(2, 1) is row 2, column 1, which holds
        // pear.
        assertEquals("fruit,note", String.join(",", query.getColumnList()));
        assertEquals("pear", query.getField(2, 1));
        // csvstring output writes the records again, quotes the field that holds a comma, and
        // keeps the blank line because ignoreEmptyLines is false.
        String text = (String) service.readCSV(path, "csvstring", struct("recordSeparator", "\n", "ignoreEmptyLines", false), null);
        assertEquals("name,note\napple,\"red, round\"\n\npear,green\n", text);
        // The xlsx format returns a workbook. Cell 2,2 holds apple's note, which shows that the
        // cell addressing is 1-based.
        ExcelInfo book = (ExcelInfo) service.readCSV(path, "xlsx", null, null);
        assertEquals("red, round", service.getCellValue(book, 2, 2));

        CSVRecordIterable iterable = (CSVRecordIterable) service.readCSV(path, "csvrecorditerable", null, null);
        // getObject does not use up the iteration: next still returns all 3 records after it has
        // been called.
        assertEquals(3, ((Array) iterable.getObject()).size());
        List<Object> seen = new ArrayList<>();
        while (iterable.hasNext()) seen.add(iterable.next());
        assertEquals(3, seen.size());
        assertEquals(List.of("pear", "green"), seen.get(2));
        assertTrue(iterable.close());
    }

    @Test
    void readsWithFormatOptionsAndARowFilter() throws Exception {
        // The comment line is skipped, the spaces around b do not reach the value, and the
        // backslash escapes the pipe so that x|y stays one field.
        Path path = Files.writeString(folder.resolve("opts.csv"), "# comment\r\n'a'|  b  |NA\r\nx\\|y|z|w\r\n");
        Struct options = struct("delimiter", "|", "quoteCharacter", "'",
                "nullString", "NA", "escapeCharacter", "\\", "commentMarker", "#", "encoding", "utf-8");
        Array rows = (Array) service.readCSV(path.toString(), "arrayofcfarray", options, null);
        assertEquals(2, rows.size());
        assertEquals("a", ((Array) rows.get(0)).get(0));
        assertEquals("b", ((Array) rows.get(0)).get(1));
        // NA matches nullString, so the third field comes back as null rather than as text.
        assertEquals(null, ((Array) rows.get(0)).get(2));
        assertEquals("x|y", ((Array) rows.get(1)).get(0));

        // The filter receives each record as a list and keeps the record when it returns true.
        // Only the apple row matches.
        UDFMethod keepApples = new UDFMethod("keep", (CFPage page, Object[] args) -> ((List<?>) args[0]).contains("apple"));
        Array kept = (Array) service.readCSV(csv(), "arrayofcfarray", null, keepApples);
        assertEquals(1, kept.size());
        // Two identical header names with duplicateHeaderMode set to disallow fail with
        // IllegalArgumentException.
        Struct duplicate = struct("header", List.of("a", "a"), "duplicateHeaderMode", "disallow");
        assertThrows(IllegalArgumentException.class, () -> service.readCSV(csv(), "query", duplicate, null));
    }

    @Test
    void writesFromEachInputFormat() throws Exception {
        Path out = folder.resolve("out.csv");
        service.writeCSV(array(array("a", 1.5), array("b", 2)), "arrayofcfarray", out.toString(), null);
        // Numbers are written as printed, so 1.5 stays 1.5 and 2 is written without a decimal
        // part.
        assertEquals("a,1.5\nb,2\n", read(out));
        service.writeCSV(array((Object) new String[] {"x", "7"}), "arrayofjavaarray", out.toString(), struct("delimiter", ";"));
        assertEquals("x;7\n", read(out));
        Struct row = new StructOrdered();
        row.put("k", "v");
        // A number beyond int range, given as a string, is written unchanged.
        row.put("n", "3000000000");
        service.writeCSV(array(row), "arrayofstruct", out.toString(), struct("header", List.of("k", "n")));
        assertEquals("k,n\nv,3000000000\n", read(out));
        service.writeCSV(fruit(), "query", out.toString(), struct("quoteCharacter", "\"", "quoteMode", "non_numeric",
                "recordSeparator", "\n"));
        // The non_numeric mode quotes the fruit names but leaves the counts bare, and no header
        // line is written for the query.
        assertEquals("\"Apples\",12\n\"Pears\",7\n", read(out));
        service.writeCSV("p;q\n1;2", "csvstring", out.toString(), struct("readCSVConfig", struct("delimiter", ";"),
                "trailingDelimiter", true));
        // readCSVConfig parses the input string with semicolons while the output uses the default
        // comma. trailingDelimiter adds a comma after the last field of every record.
        assertEquals("p,q,\n1,2,\n", read(out));
        Object sheet = service.createNewSpreadsheet(true);
        service.addRow(sheet, "s,t", -1, 0, false, null);
        service.writeCSV(sheet, "xlsx", out.toString(), struct("commentMarker", "#", "headerComments", List.of("made here")));
        // The header comment is written after the comment marker and a space, before the first
        // record.
        assertEquals("# made here\ns,t\n", read(out));
        // A record iterable from one read feeds a write directly. The UTF-16 file is decoded with
        // the same charset to find the quoted record.
        service.writeCSV(service.readCSV(csv(), "csvrecorditerable", null, null), "csvrecorditerable", out.toString(),
                struct("encoding", "UTF-16"));
        assertTrue(new String(Files.readAllBytes(out), StandardCharsets.UTF_16).contains("apple,\"red, round\""));
    }

    @Test
    void processesEachKeptRecordThroughThePageFunction() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        UDFMethod processor = new UDFMethod("onRow", (CFPage page, Object[] args) -> calls.add(args));
        // The filter drops any record whose list is empty or begins with an empty string, so
        // exactly 3 records reach the processor.
        UDFMethod skipEmpty = new UDFMethod("filter", (CFPage page, Object[] args) -> !((List<?>) args[0]).isEmpty()
                && !"".equals(((List<?>) args[0]).get(0)));
        service.processCSV(csv(), processor, null, skipEmpty, false);
        assertEquals(3, calls.size());
        assertEquals(List.of("pear", "green"), calls.get(2)[0]);
        // The second argument for pear is 3, its position among the 3 records that reach the
        // processor.
        assertEquals(3, calls.get(2)[1]);
        calls.clear();
        // With the last argument set to true, records arrive as Java string arrays instead of
        // lists.
        service.processCSV(csv(), processor, struct("delimiter", ","), null, true);
        assertArrayEquals(new String[] {"apple", "red, round"}, (String[]) calls.get(1)[0]);
        assertArrayEquals(new String[] {"pear", "green"}, (String[]) calls.get(2)[0]);
    }

    @Test
    void refusesUnknownFormatsAndForbiddenOrDependentKeys() throws Exception {
        String path = csv();
        Path out = folder.resolve("refused.csv");
        // Unknown format names fail with an exception specific to the operation, one for reading
        // and one for writing.
        assertThrows(SpreadSheetTag.CSVReadException.class, () -> service.readCSV(path, "json", null, null));
        assertThrows(SpreadSheetTag.CSVWriteException.class, () -> service.writeCSV("a", "json", out.toString(), null));
        // A read refuses quoteMode, a write option, as a key that does not belong to this
        // operation.
        assertThrows(SpreadSheetTag.InvalidKeyForOperationException.class, () -> service.readCSV(path, "query", struct("quoteMode", "ALL"), null));
        // nullString is refused for xlsx output, and header is refused for arrayofcfarray output,
        // as keys that do not fit the format.
        assertThrows(SpreadSheetTag.InvalidKeyFormatOperationException.class, () -> service.readCSV(path, "xlsx", struct("nullString", "-"), null));
        assertThrows(SpreadSheetTag.InvalidKeyFormatOperationException.class,
                () -> service.readCSV(path, "arrayofcfarray", struct("header", List.of("a")), null));
        // skipHeaderRecord without a header is refused as a key combination.
        assertThrows(SpreadSheetTag.ExcelInvalidKeyCombinationException.class,
                () -> service.readCSV(path, "query", struct("skipHeaderRecord", true), null));
        // headerComments without a commentMarker makes the write fail.
        assertThrows(SpreadSheetTag.CSVWriteException.class,
                () -> service.writeCSV(array(array("a")), "arrayofcfarray", out.toString(), struct("headerComments", List.of("c"))));
        assertThrows(SpreadSheetTag.CSVProcessingException.class,
                () -> service.processCSV(path, new UDFMethod("f", (CFPage page, Object[] args) -> null), struct("trim", true), null, false));
        // None of the refused writes left a file behind, so the format and key checks run before
        // the output is created.
        assertFalse(Files.exists(out));
    }
}
