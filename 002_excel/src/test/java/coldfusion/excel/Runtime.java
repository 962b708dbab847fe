package coldfusion.excel;

import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.ExcelService;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Test helper: the ExcelService as ExcelActivator registers it in a Felix framework, and a page
 * runtime for the current thread, as the server sets them up.
 */
final class Runtime {

    private static ExcelService service;

    private Runtime() {
    }

    static synchronized ExcelService service() throws Exception {
        if (service == null) {
            Felix felix = new Felix(Map.of(
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                    "felix.systembundle.activators", List.of(new ExcelActivator())));
            felix.start();
            BundleContext context = felix.getBundleContext();
            service = (ExcelService) context.getService(context.getServiceReference(ExcelService.class.getName()));
        }
        return service;
    }

    static NeoPageContext beginRequest() {
        NeoPageContext pageContext = new NeoPageContext();
        pageContext.initializeWith(new CFPage(), pageContext, pageContext.getVariableScope());
        FusionContext context = new FusionContext();
        context.pageContext = pageContext;
        pageContext.setFusionContext(context);
        FusionContext.setCurrent(context);
        return pageContext;
    }
}
