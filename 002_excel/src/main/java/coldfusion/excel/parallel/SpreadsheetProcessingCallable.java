/*
 * Runs a row-by-row pass over a POI sheet as a Callable. For each row it copies every cell's value
 * as a string into the shared ExcelInfo, then calls a user-defined row function with that info and
 * the row number. The constructor gives the task its own cloned page and fusion contexts.
 * setContextBeforeInvocation binds them to the current thread before each call, and the finally
 * block in call unbinds them, so an instance can run call only once.
 */
package coldfusion.excel.parallel;

import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.DataSrcImpl;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.util.concurrent.Callable;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SpreadsheetProcessingCallable implements Callable {

    Sheet sheet = null;
    ExcelInfo excelInfo;
    UDFMethod rowProcessor;
    FusionContext fusionContext;
    NeoPageContext pageContext;
    RequestMonitorData requestMonitorData;

    public SpreadsheetProcessingCallable(Sheet sheet, ExcelInfo sheetInfo, UDFMethod rowProcessor, FusionContext fcontext, NeoPageContext pageContext, RequestMonitorData requestMonitorData) {
        this.sheet = sheet;
        this.excelInfo = sheetInfo;
        this.rowProcessor = rowProcessor;

        try{
        	// Cloning lets this task rebind contexts per row without touching the caller's; the
        	// hidden scope is cloned on its own and attached to the copied fusion context.
        	this.pageContext = (NeoPageContext) pageContext.clone();
        	this.fusionContext = (FusionContext) fcontext.clone();
        	this.fusionContext.hiddenScope = (Scope) fcontext.hiddenScope.clone();
        	this.pageContext.setFusionContext(this.fusionContext);
        }catch(Exception e){
        	// If any clone fails, the task falls back to sharing the caller's contexts unchanged.
        	this.pageContext = pageContext;
        	this.fusionContext = fcontext;
        }
        this.requestMonitorData = requestMonitorData;
    }

    @Override
    public ExcelInfo call() throws Exception {
        try {
            String[] rowCells;

            for (Row r : sheet) {
                // POI row indexes start at 0 but the row function gets 1-based numbers, so index 0
                // is passed as 1.
                int rowNum = r.getRowNum() + 1;
                //now do the actual processing/making of info object
                short lastCellNum = r.getLastCellNum();
                // getLastCellNum is one past the last cell index, so the array covers every cell;
                // rows without cells give -1 and get an empty array.
                rowCells = new String[lastCellNum < 0 ? 0 : lastCellNum];
                for (short cellindex = 0; cellindex < lastCellNum; cellindex++) {
                    rowCells[cellindex] = Excel.getValueAt(r, cellindex);
                }
                Excel.addRow(excelInfo, rowCells, rowNum, 0, true, null);
                // The under-process flag is set only around the row function call and cleared once
                // it returns.
                excelInfo.setUnderProcess(true);

                Object[] args = {excelInfo, rowNum};
                // Each row gets a fresh page clone bound to this task's page context.
                CFPage page = setContextBeforeInvocation();
                rowProcessor.invoke(null, rowProcessor.getName(), page, args, fusionContext);
                excelInfo.setUnderProcess(false);
            }
        } catch (Throwable e) {
            // Any failure, including one thrown by the row function, stops the loop and is
            // wrapped.
            throw new SpreadSheetTag.ExcelProcessingException(e);
        } finally {
            doResourceCleanup();
            // Runs before the fields are nulled, since it dereferences fusionContext.
            fusionContext.setAsyncThread(false);
            pageContext = null;
            fusionContext = null;
            FusionContext.setCurrent(null);
        }
        return excelInfo;
    }
    
    private CFPage setContextBeforeInvocation() throws CloneNotSupportedException {
        FusionContext.setCurrent(fusionContext);
        fusionContext.pageContext = pageContext;
        pageContext.setFusionContext(fusionContext);
        // The page is cloned so the row function does not run on the caller's CFPage.
        CFPage page = (CFPage) (((CFPage) fusionContext.pageContext.getPage())._clone());
        page.pageContext = pageContext;
        pageContext.setPage(page);
        pageContext.initializeWith(page, pageContext, pageContext.getVariableScope());
        fusionContext.setAsyncThread(true);
        return page;
    }

    private void doResourceCleanup() {
        try {
            DataSrcImpl.clearSqlProxy();
        } catch (Throwable e) {
            // Cleanup errors are only logged so the rest of the finally block still runs.
            CFLogs.APPLICATION_LOG.error(e.getMessage());
        }
    }

}
