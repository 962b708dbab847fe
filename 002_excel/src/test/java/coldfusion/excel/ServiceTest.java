package coldfusion.excel;

import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.ExcelService;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Base of the service tests: the ExcelService as ExcelActivator registers it in a Felix
 * framework, a page runtime for the current thread as the server sets it up, and a folder.
 */
abstract class ServiceTest {

    private static ExcelService registered;

    @TempDir
    Path folder;
    ExcelService service;
    NeoPageContext page;

    @BeforeEach
    void setUp() throws Exception {
        service = registeredService();
        page = new NeoPageContext();
        page.initializeWith(new CFPage(), page, page.getVariableScope());
        FusionContext context = new FusionContext();
        context.pageContext = page;
        page.setFusionContext(context);
        FusionContext.setCurrent(context);
    }

    private static synchronized ExcelService registeredService() throws Exception {
        if (registered == null) {
            Felix felix = new Felix(Map.of(
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                    "felix.systembundle.activators", List.of(new ExcelActivator())));
            felix.start();
            BundleContext context = felix.getBundleContext();
            registered = (ExcelService) context.getService(context.getServiceReference(ExcelService.class.getName()));
        }
        return registered;
    }
}
