/*
 * Subclasses share one ExcelService for the whole run, fetched lazily by registeredService, while
 * setUp gives each test a fresh page context on its own thread and JUnit a fresh folder. The
 * helpers build runtime structs, arrays and a query as test data and route saving and cell reading
 * through the service.
 */
package coldfusion.excel;

import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.ExcelService;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import java.io.File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Base of the service tests: the ExcelService as ExcelActivator registers it in a Felix
 * framework, a page runtime for the current thread as the server sets it up, a folder, and the
 * page values and saved files that the tests share.
 */
abstract class ServiceTest {

    /**
     * Static so that every test class reuses it and Felix is started at most once;
     * registeredService is synchronized to guard it.
     */
    private static ExcelService registered;

    @TempDir
    Path folder;
    ExcelService service;
    NeoPageContext page;

    @BeforeEach
    void setUp() throws Exception {
        service = registeredService();
        page = new NeoPageContext();
        // The page is initialised against itself and linked both ways with a FusionContext that
        // becomes the current one for this thread.
        page.initializeWith(new CFPage(), page, page.getVariableScope());
        FusionContext context = new FusionContext();
        context.pageContext = page;
        page.setFusionContext(context);
        FusionContext.setCurrent(context);
    }

    private static synchronized ExcelService registeredService() throws Exception {
        if (registered == null) {
            // Storage goes to a new temporary directory cleaned on first init, and ExcelActivator
            // runs as a system bundle activator, so starting Felix registers the service without
            // installing any bundle.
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

    static boolean xml(String extension) {
        // Only xlsx selects the XML format; any other extension gives a binary workbook.
        return "xlsx".equals(extension);
    }

    static Struct struct(Object... keysAndValues) {
        Struct struct = new Struct();
        // Arguments alternate key and value, so callers pass them in pairs.
        for (int i = 0; i < keysAndValues.length; i += 2) struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return struct;
    }

    static Array array(Object... values) {
        Array array = new Array();
        array.addAll(Arrays.asList(values));
        return array;
    }

    /** A query of two fruits: name and qty. */
    static QueryTable fruit() {
        QueryTable query = new QueryTable("name", "qty");
        query.addRows(2);
        // setField takes a 1-based row, then a column: row 1 is Apples with 12, row 2 Pears with
        // 7.
        query.setField(1, 1, "Apples");
        query.setField(1, 2, 12);
        query.setField(2, 1, "Pears");
        query.setField(2, 2, 7);
        return query;
    }

    String cell(Object spreadsheet, int row, int column) {
        return service.getCellValue(spreadsheet, row, column);
    }

    /** Writes the spreadsheet, overwriting, to a file of that extension and gives its path. */
    String save(String extension, Object spreadsheet) {
        // Each save with the same extension targets the same file in the test's folder, so a later
        // save replaces an earlier one.
        String path = folder.resolve("saved." + extension).toString();
        service.write(path, spreadsheet, null, true, false);
        return path;
    }

    Workbook saved(String extension, Object spreadsheet) throws Exception {
        return WorkbookFactory.create(new File(save(extension, spreadsheet)));
    }
}
