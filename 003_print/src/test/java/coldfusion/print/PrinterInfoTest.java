/*
 * Checks PrinterInfo against the single printer these tests expect: the printer list, which
 * printer is the default, and the struct that getInfo builds. That struct gives most settings as a
 * comma-joined list of allowed values, paper as a struct keyed by media name with sizes and
 * printable areas, and a defaults struct. An unknown printer name is refused.
 */
package coldfusion.print;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import org.junit.jupiter.api.Test;

class PrinterInfoTest {

    /**
     * The only listed printer, which is also the default.
     */
    private static final String PRINTER = "Stand-in Office Printer";

    @Test
    void listsTheInstalledPrinter() {
        assertArrayEquals(new Object[] {PRINTER}, PrinterInfo.getPrinters());
    }

    @Test
    void namesTheDefaultPrinter() {
        assertEquals(PRINTER, PrinterInfo.getDefaultPrinter());
        assertTrue(new PrinterInfo().isDefaultPrinter(PRINTER));
        assertFalse(new PrinterInfo().isDefaultPrinter("Another Printer"));
    }

    @Test
    void describesThePrinter() {
        Struct info = PrinterInfo.getInfo(new NeoPageContext(), PRINTER);
        assertEquals(PRINTER, info.get("printer"));
        // Copies are given as a range, 1 to 999, under the upper-case key COPIES.
        assertEquals("1-999", info.get("COPIES"));
        assertEquals("no,yes", info.get("color"));
        assertEquals("no,yes", info.get("collate"));
        assertEquals("no,yes", info.get("coverpage"));
        assertEquals("portrait,landscape", info.get("orientation"));
        assertEquals("one-sided,two-sided-long-edge,two-sided-short-edge", info.get("sides"));
        assertEquals("draft,normal,high", info.get("quality"));
        Struct paper = (Struct) info.get("paper");
        Struct letter = (Struct) paper.get("na-letter");
        // Each paper gives its size in inches and in millimetres: 8.5x11 in is 215.9x279.4 mm.
        assertEquals("8.5x11.0 in", letter.get("media-size (NA)"));
        assertEquals("215.9x279.4 mm", letter.get("media-size (ISO)"));
        // The printable area is given as two corner points in millimetres.
        assertEquals("(6.35,6.35)->(197.3,284.3)mm", ((Struct) paper.get("iso-a4")).get("media-printable-area (ISO)"));
        Struct defaults = (Struct) info.get("defaults");
        assertEquals("no", defaults.get("color"));
        assertEquals("portrait", defaults.get("orientation"));
        assertEquals("na-letter", defaults.get("paper"));
        // Defaults are strings, so copies is "1" rather than a number.
        assertEquals("1", defaults.get("copies"));
    }

    @Test
    void refusesAnUnknownPrinter() {
        assertThrows(IllegalArgumentException.class, () -> PrinterInfo.getInfo(new NeoPageContext(), "No Such Printer"));
    }
}
