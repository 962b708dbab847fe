/*
 * Holds per-workbook state for spreadsheet operations: the POI workbook, the current sheet's name,
 * zero-based number and row count, its drawing, summary properties, columns to skip on
 * auto-resize, and cell style caches. getMetadata reports the name, a one-based sheet number, the
 * row count and the summary info for dumping. getColumnCount also records the sheet it measures as
 * the current sheet. The hyperlink style is built on first request and then reused.
 */
package coldfusion.excel;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.CFDumpable;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelInfo implements CFDumpable {
	Workbook workbook = null;

	private int rowcount;
	private String sheetname;
	private int sheetnumber;
	private Drawing drawing;
	private CaseInsensitiveMap SummaryInfo;
	private ArrayList ignoreColumnsForAutoResize = new ArrayList();
	
	HashMap map;  
	private boolean sheetNoProvided = false;
	private boolean underProcess = false;
	
	CellStyle hyperlinkStyle = null;

	/**
	 * Both style caches hold weak keys, so an entry can vanish once nothing else references its
	 * key; a getter can then return null.
	 */
	private Map<Short, CellStyle> CELLSTYLESMAP = new WeakHashMap<Short, CellStyle>();
	private Map<Struct, CellStyle> CELLSTYLESALLMAP = new WeakHashMap<Struct, CellStyle>();
	
	public ExcelInfo(Workbook book) {
		workbook = book;
		SummaryInfo = new CaseInsensitiveMap();
		// Every new instance starts with this author entry, which the Struct overload of
		// setSummaryInfo clears.
		SummaryInfo.put("AUTHOR", "Adobe ColdFusion");
	}

	public boolean isSheetNoProvided() {
		return sheetNoProvided;
	}
	
	public void setSheetNoProvided(boolean sheetNoProvided) {
		this.sheetNoProvided = sheetNoProvided;
	}	

	public CaseInsensitiveMap getSummaryInfo() {
		return SummaryInfo;
	}

	public void setSummaryInfo(Struct info) {
		SummaryInfo.clear();
		// This copies the entries into the existing map, whereas the other overload replaces the
		// map reference itself.
		SummaryInfo.putAll(info);
	}

	public void setSummaryInfo(CaseInsensitiveMap summaryinfo) {
		SummaryInfo = summaryinfo;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public void setWorkbook(Workbook book) {
		workbook = book;
	}

	public void setExcelRowCount(int count) {
		rowcount = count;
	}

	public String getExcelSheetName() {
		return sheetname;
	}

	public void setExcelSheetName(String sheetname) {
		this.sheetname = sheetname;
	}

	public void setExcelSheetNumber(int number) {
		sheetnumber = number;
	}

	public void setDrawing(Drawing drawing) {
		this.drawing = drawing;
	}

	public Drawing getDrawing() {
		return drawing;
	}

	public int getExcelSheetNumber() {
		return sheetnumber;
	}

	// implementing getMetadata for CFDumpable
	public Object getMetadata() {
		Struct excelInfo = new Struct();
		excelInfo.put("SHEETNAME", sheetname);
		// sheetnumber is kept zero-based, so one is added here for display.
		excelInfo.put("SHEETNUMBER", Integer.valueOf(sheetnumber + 1));
		excelInfo.put("ROWCOUNT", Integer.valueOf(rowcount));
		excelInfo.put("SUMMARYINFO", SummaryInfo);
		return excelInfo;
	}

	public String getLabel() {
		return "SpreadSheetInfo";
	}

	public ArrayList getIgnoreColumnsForAutoResize() {
		return ignoreColumnsForAutoResize;
	}

	public void addIgnoreColumnsForAutoResize(int colnum) {
		ignoreColumnsForAutoResize.add(colnum);
	}

	public int getColumnCount() {
		int activeSheetIndex = getWorkbook().getActiveSheetIndex();
		activeSheetIndex++;
		// The active index is zero-based; adding one and passing it as a numeric string lets the
		// overload subtract it again, so active index 0 becomes "1" and then sheetnumber 0.
		return getColumnCount(activeSheetIndex + "");
	}

	public int getColumnCount(Object sheet) {
		if(CFPage.IsNumeric(sheet))  {
			this.sheetnumber = Cast._int(sheet, false);
			this.sheetnumber--;
		}
		else {
			// getSheetIndex returns -1 for an unknown name, which the check below turns into an
			// exception unless the argument is "all".
			this.sheetnumber = getWorkbook().getSheetIndex((String)sheet);
		}
		if (this.sheetnumber == -1 && !sheet.equals("all"))
			throw new SpreadSheetTag.ExcelInvalidSheetNameException((String) sheet);

		int result = -1;
		final Sheet sheetobj = getWorkbook().getSheetAt(this.sheetnumber);
		int lastRowNum = sheetobj.getLastRowNum();
		// getRow yields null for rows never created, so gaps between rows are skipped.
		for (int i = 0; i <= lastRowNum; i++) {
			final Row row = sheetobj.getRow(i);
			// getLastCellNum is one past the last cell index, so a row with cells in columns 0 to
			// 4 gives 5; the result stays -1 when the sheet has no rows.
			if (row != null)
				result = Math.max(result, row.getLastCellNum());
		}

		return result;
	}

	public void formatCellRange(final Struct format, final int startrow, final int startcolumn, final int endrow,
			final int endcolumn) {
		// Delegates to the static Excel helper, passing this instance so it can reach the workbook
		// and the style caches.
		Excel.formatCellRange(this, format, startrow, startcolumn, endrow, endcolumn);
	}

	public CellStyle getCellStyleForDateCell(final Short format) {
		return CELLSTYLESMAP.get(format);
	}

	public void setCellStyleForDateCell(final Short format, final CellStyle cellstyle) {
		CELLSTYLESMAP.put(format, cellstyle);
	}
	
	public CellStyle getCellStyleForAllCell(final Struct format) {
		return CELLSTYLESALLMAP.get(format);
	}

	public void setCellStyleForAllCell(final Struct format, final CellStyle cellstyle) {
		CELLSTYLESALLMAP.put(format, cellstyle);
	}	

	public void clearStyleMap() {
		CELLSTYLESMAP.clear();
		CELLSTYLESALLMAP.clear();
	}

	public boolean isUnderProcess() {
		return underProcess;
	}

	public void setUnderProcess(boolean underProcess) {
		this.underProcess = underProcess;
	}
	
	public CellStyle getHyperlinkStyle() {
		// The style uses a single-underlined blue font and is created only when none is cached
		// yet.
		if(hyperlinkStyle == null) {
			hyperlinkStyle = workbook.createCellStyle();
			final Font hyperlinkFont = workbook.createFont();
			hyperlinkFont.setUnderline(Font.U_SINGLE);
			hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
			hyperlinkStyle.setFont(hyperlinkFont);
		}
		return hyperlinkStyle;
	}
}
