/*
 * Boots an embedded Apache Felix framework whose system bundle runs two activators, one of them
 * ExcelActivator, and looks ExcelService up in the service registry. main binds a request's page
 * context to the current thread before using the service. It then writes a two-row spreadsheet to
 * the path in its first argument, reads it back, and prints its cells, its info and the printer
 * names. The framework is stopped in a finally block even when a step throws.
 */
package example;

import coldfusion.administrator.activate.Activator;
import coldfusion.excel.ExcelActivator;
import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.ExcelService;
import coldfusion.print.PrinterInfo;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Does the server's part: boots Apache Felix with the bundles' activators, takes ExcelService from
 * the service registry, sets up the page runtime for one request and runs a spreadsheet round trip
 * on the file given as the first argument.
 */
public class Main {

    public static Felix startFramework(Path storage) throws Exception {
        // Storage is cleaned on the first init, so bundles cached by an earlier run are not
        // reused; the activators run inside the system bundle, so no bundle jars are installed.
        Felix felix = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, storage.toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                "felix.systembundle.activators", List.of(new Activator(), new ExcelActivator())));
        felix.start();
        return felix;
    }

    public static ExcelService excelService(BundleContext context) {
        ServiceReference<?> reference = context.getServiceReference(ExcelService.class.getName());
        // Yields null when no service is registered under ExcelService's class name.
        return reference == null ? null : (ExcelService) context.getService(reference);
    }

    /** Makes the current thread serve one request, as the server's page runtime does. */
    public static FusionContext beginRequest() {
        NeoPageContext pageContext = new NeoPageContext();
        CFPage page = new CFPage();
        // Ties the page context to the new page, then links it and the fusion context to each
        // other.
        pageContext.initializeWith(page, pageContext, pageContext.getVariableScope());
        FusionContext context = new FusionContext();
        context.pageContext = pageContext;
        pageContext.setFusionContext(context);
        // setCurrent binds the context to the calling thread, so beginRequest has to run on the
        // same thread that then calls the service.
        FusionContext.setCurrent(context);
        return context;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Main <spreadsheet file to write, such as out.xlsx>");
            System.exit(2);
        }
        String path = Path.of(args[0]).toAbsolutePath().toString();
        Felix felix = startFramework(Files.createTempDirectory("felix-cache"));
        try {
            ExcelService service = excelService(felix.getBundleContext());
            beginRequest();
            Object spreadsheet = service.createNewSpreadsheet(true);
            service.addRow(spreadsheet, "Name,Quantity,Price", -1, 0, false, null);
            service.addRow(spreadsheet, "Apples,12,0.5", -1, 0, false, null);
            service.write(path, spreadsheet, null, true, false);
            Object read = service.read(path, 1, null);
            for (int row = 1; row <= 2; row++) {
                StringBuilder line = new StringBuilder();
                for (int column = 1; column <= 3; column++) {
                    // Cells are 1-based; rows 1 and 2 are printed with columns 1 to 3 joined by "
                    // | ".
                    line.append(column > 1 ? " | " : "").append(service.getCellValue(read, row, column));
                }
                System.out.println(line);
            }
            System.out.println("info: " + service.getInfo(read));
            System.out.println("printers: " + Arrays.toString(PrinterInfo.getPrinters()));
        } finally {
            felix.stop();
            // Waits up to 10 seconds for the framework to finish stopping.
            felix.waitForStop(10000);
        }
    }
}
