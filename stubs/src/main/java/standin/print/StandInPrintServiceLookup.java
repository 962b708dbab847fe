/*
 * Stand-in for a printer: the machines this project runs on have none. This lookup, registered
 * through META-INF/services, offers javax.print one print service, StandInPrintService, as the
 * default printer.
 */
package standin.print;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class StandInPrintServiceLookup extends PrintServiceLookup {

    private static final PrintService PRINTER = new StandInPrintService();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? new PrintService[] {PRINTER} : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[] {PRINTER};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return PRINTER;
    }
}
