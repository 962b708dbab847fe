package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The number and date formats that cells fall back to when POI formats nothing. */
class ExcelDataFormatterTest {

    @Test
    void formatsNegativesThroughTheirOwnSection() {
        // The second section formats negatives without adding a minus sign. The brackets replace
        // it, and "-0" supplies its own.
        assertEquals("(5.25)", new ExcelDataFormatter("0.00;(0.00)").format(-5.25));
        assertEquals("-5", new ExcelDataFormatter("0;-0").format(-5));
        assertEquals("5.25", new ExcelDataFormatter("0.00;(0.00)").format(5.25));
    }

    @Test
    void readsMinutesBeforeSecondsAsMinutes() {
        // 00:03:04 on 1 January 1900.
        assertEquals("03:04", new ExcelDataFormatter("mm:ss").format(1 + 184 / 86400.0));
        // mm followed by a slash and dd is a month. Serial 1 is 1 January, so the result is 01/01.
        assertEquals("01/01", new ExcelDataFormatter("mm/dd").format(1.0));
    }
}
