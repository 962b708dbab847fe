/*
 * Registers an ExcelServiceImpl as the OSGi ExcelService when the bundle starts, and keeps the
 * registration so stop can hand it to FelixUtil.stopBundle with the bundle name.
 */
package coldfusion.excel;

import coldfusion.osgi.services.ExcelService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ExcelActivator implements BundleActivator {

    private ServiceRegistration serviceReg;
    private final String bundleName = "spreadsheet";

    public void start(BundleContext context) {
        try {
            serviceReg = context.registerService(ExcelService.class.getName(), new ExcelServiceImpl(), null);
        }
        catch (Throwable e) {
            // A registration failure is only printed, so serviceReg stays unset and stop passes
            // that on.
            e.printStackTrace();
        }
    }

    public void stop(BundleContext context) {
        FelixUtil.stopBundle(bundleName, context, serviceReg);
    }
}
