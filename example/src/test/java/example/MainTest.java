/*
 * Runs Main's framework start and its main method in a temporary folder. One case checks that the
 * registry hands out ExcelServiceImpl and that stopping the framework sends a single UNREGISTERING
 * event for it. The other captures standard output while main runs and looks for the printed rows
 * and the printer name.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.excel.ExcelServiceImpl;
import coldfusion.osgi.services.ExcelService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;

class MainTest {

    @TempDir
    Path folder;

    @Test
    void frameworkServesExcelServiceWhileStartedAndUnregistersItOnStop() throws Exception {
        Felix felix = Main.startFramework(folder.resolve("cache"));
        BundleContext context = felix.getBundleContext();
        ExcelService service = Main.excelService(context);
        assertTrue(service instanceof ExcelServiceImpl);
        List<Integer> events = new ArrayList<>();
        // The listener is added after start, so it sees only events from the stop; the filter
        // keeps events for ExcelService's class name.
        context.addServiceListener(event -> events.add(event.getType()), "(objectClass=" + ExcelService.class.getName() + ")");
        felix.stop();
        felix.waitForStop(10000);
        assertEquals(List.of(ServiceEvent.UNREGISTERING), events);
    }

    @Test
    void startPrintsTheRowsItReadsBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped for a buffer and put back in finally, even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {folder.resolve("round.xlsx").toString()});
        } finally {
            System.setOut(console);
        }
        String printed = out.toString();
        assertTrue(printed.contains("Name | Quantity | Price"), printed);
        assertTrue(printed.contains("Apples | 12 | 0.5"), printed);
        assertTrue(printed.contains("Stand-in Office Printer"), printed);
    }
}
