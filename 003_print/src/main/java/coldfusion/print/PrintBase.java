package coldfusion.print;

import jakarta.servlet.jsp.PageContext;

import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Chooses the print service that a document of one type (such as "pdf") is printed on. A PDF is
 * rendered to pages first, so it is printed in the service-formatted pageable flavour.
 */
public class PrintBase {

    private PrintService printService;

    public PrintBase(String type) {
        // pageContext and type are ignored, so no service is chosen here.
        this(null, type);
    }

    /**
     * The callers print PDF only ("pdf"); no service is chosen until setPrinter.
     */
    public PrintBase(PageContext pageContext, String type) {
    }

    /**
     * The name of the default print service, or null when there is none.
     */
    public String getDefaultPrinter() {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        // lookupDefaultPrintService gives null when the system has no default.
        return service == null ? null : service.getName();
    }

    /**
     * The names of all print services.
     */
    public ArrayList getAllPrinters() {
        ArrayList<String> names = new ArrayList<>();
        // Null flavour and null attributes list every service, whatever it can print.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            names.add(service.getName());
        }
        return names;
    }

    /**
     * Chooses the print service of that name; a name that no service has is refused.
     */
    public void setPrinter(String name) {
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            // The name must match exactly, case included; the first match wins.
            if (service.getName().equals(name)) {
                printService = service;
                return;
            }
        }
        throw new IllegalArgumentException("No printer named \"" + name + "\" is installed. Installed printers: " + getAllPrinters());
    }

    public PrintService getPrintService() {
        // Null until setPrinter has succeeded.
        return printService;
    }

    public DocFlavor getDocFlavor() {
        // Always pageable, whatever type was given to the constructor.
        return DocFlavor.SERVICE_FORMATTED.PAGEABLE;
    }
}
