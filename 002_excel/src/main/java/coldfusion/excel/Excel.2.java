package coldfusion.excel;
import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.tagext.lang.SpreadSheetTag;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.internal.PackagePropertiesPart;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;

public class Excel implements Serializable
{
	private Workbook workbook;

	/**
	 * Shared by all instances and set only by getValuesAt(int, int); until that runs, getValueAt
	 * shows formula cells as their formula text instead of a computed value.
	 */
	private static FormulaEvaluator evaluator = null;

	/**
	 * 12-hour clock with an AM/PM marker.
	 */
	private static final SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

	private static String value;



	public static Struct info(ExcelInfo excel)
	{
		Struct infostruct = new Struct();

		Workbook workbook = excel.getWorkbook();
		String value;

		if (workbook instanceof HSSFWorkbook)
		{
			HSSFWorkbook hssfworkbook = (HSSFWorkbook) workbook;
			Date d;
			SummaryInformation summary = null;

			try
			{
				summary = hssfworkbook.getSummaryInformation();
			} catch (Exception e) {}

			DocumentSummaryInformation summary2 = null;

			try
			{
				summary2 = hssfworkbook.getDocumentSummaryInformation();
			} catch (Exception e) {}

			// HSSF workbooks get SPREADSHEETTYPE only when summary information could be read.
			if (summary != null)
			{
				infostruct.put("SPREADSHEETTYPE", "Excel");
				value = summary.getAuthor();
				infostruct.put("AUTHOR", value != null ? value : "");

				if ((d = summary.getCreateDateTime()) != null)
					infostruct.put("CREATIONDATE", d.toString());
				else
					infostruct.put("CREATIONDATE", "");

				long l = summary.getEditTime();

				// An edit time of zero is reported as an empty string.
				if (l != 0)
					value = new Date(l).toString();
				else
					value = "";


				infostruct.put("LASTEDITED", value != null ? value : "");
				if ((d = summary.getLastSaveDateTime()) != null)
					infostruct.put("LASTSAVED", d.toString());

				else
					infostruct.put("LASTSAVED", "");

				value = summary.getLastAuthor();
				infostruct.put("LASTAUTHOR", value != null ? value : "");

				value = summary.getTitle();
				infostruct.put("TITLE", value != null ? value : "");

				value = summary.getSubject();
				infostruct.put("SUBJECT", value != null ? value : "");

				value = summary.getKeywords();
				infostruct.put("KEYWORDS", value != null ? value : "");

				value = summary.getComments();
				infostruct.put("COMMENTS", value != null ? value : "");

			}
			if (summary2 != null)
			{
				value = summary2.getCategory();
				infostruct.put("CATEGORY", value != null ? value : "");

				value = summary2.getCompany();
				infostruct.put("COMPANY", value != null ? value : "");

				value = summary2.getManager();
				infostruct.put("MANAGER", value != null ? value : "");
			}
		}
		else if (workbook instanceof XSSFWorkbook)
		{
			XSSFWorkbook xssfworkbook = (XSSFWorkbook) workbook;

			// A failure here leaves the remaining keys unset, but SPREADSHEETTYPE is still added
			// below.
			try
			{
				value = null;
				POIXMLProperties props = xssfworkbook.getProperties();
				PackagePropertiesPart partprops = props.getCoreProperties().getUnderlyingProperties();
				CTProperties extprops = props.getExtendedProperties().getUnderlyingProperties();
				infostruct.put("TITLE", partprops.getTitleProperty().orElse(""));
				infostruct.put("SUBJECT", partprops.getSubjectProperty().orElse(""));
				infostruct.put("CATEGORY", partprops.getCategoryProperty().orElse(""));
				value = partprops.getCreatedPropertyString();

				if (value != null)
				{
					// Dates are stored as strings, parsed and then written in the 12-hour format
					// with an AM/PM marker.
					OleDateTime parseDateTime = CFDateTimeParser.parseDateTime(value);
					value = dateformatter.format(parseDateTime);
				}

				infostruct.put("CREATIONDATE", value != null ? value : "");
				infostruct.put("AUTHOR", partprops.getCreatorProperty().orElse(""));
				value = partprops.getModifiedPropertyString();

				if (value != null)
				{
					OleDateTime parseDateTime = CFDateTimeParser.parseDateTime(value);
					value = dateformatter.format(parseDateTime);
				}

				infostruct.put("LASTEDITED", value != null ? value : "");
				infostruct.put("KEYWORDS", partprops.getKeywordsProperty().orElse(""));
				infostruct.put("LASTAUTHOR", partprops.getLastModifiedByProperty().orElse(""));
				infostruct.put("COMMENTS", partprops.getDescriptionProperty().orElse(""));
				value = extprops.getCompany();
				infostruct.put("COMPANY", value != null ? value : "");
				value = extprops.getManager();
				infostruct.put("MANAGER", value != null ? value : "");
			}
			catch (Exception e) {}

			infostruct.put("SPREADSHEETTYPE", "Excel (2007)");
		}
		else if (workbook instanceof SXSSFWorkbook)
		{
			SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
			infostruct.put("SPREADSHEETTYPE", "Streaming");
			infostruct.put("RANDOMACCESSWINDOWSIZE", sxssfWorkbook.getRandomAccessWindowSize());

		}

		fillSheetsInfo(infostruct, workbook);

		return infostruct;
	}

	private static void fillSheetsInfo(Struct infostruct, Workbook workbook)
	{
		int sheets = workbook.getNumberOfSheets();
		infostruct.put("SHEETS", sheets);
		// SHEETNAMES and VISIBILITY are added only when there is at least one sheet; sheets "A"
		// and "B" give "A,B".
		if (sheets > 0)
		{
			Struct visibility = new Struct();
			String sheetname = workbook.getSheetName(0);
			visibility.put(sheetname, workbook.getSheetVisibility(0).toString());

			for (int i = 1; i < sheets; i++)
			{
				sheetname += "," + workbook.getSheetName(i);
				visibility.put(workbook.getSheetName(i), workbook.getSheetVisibility(i).toString());
			}

			infostruct.put("VISIBILITY", visibility);
			infostruct.put("SHEETNAMES", sheetname);
		}
	}



	public static byte[] readBinary(ExcelInfo excel)
	{
		Workbook workbook = excel.getWorkbook();
		// Styles are cleaned and the style map cleared before writing, so the bytes reflect the
		// cleaned workbook.
		cleanStyles(workbook);
		excel.clearStyleMap();
		ByteArrayOutputStream out = null;

		try
		{
			out = new ByteArrayOutputStream();
			workbook.write(out);
		}
		catch (Exception e)
		{
			throw new SpreadSheetTag.SpreadSheetFunctionException("readBinary", e);
		}
		finally
		{
			if (out != null)
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					/* ignore */
				}
		}

		// The byte array stream keeps its buffer after close, so it can still be read here.
		return out.toByteArray();
	}

	
	public ExcelInfo getExcelInfo(String name)
	{
		ExcelInfo excelinfo = new ExcelInfo(workbook);
		Sheet sheet = workbook.getSheet(name);

		if (null == sheet)
		{
			throw new SpreadSheetTag.ExcelInvalidSheetNameException(name);
		}

		excelinfo.setExcelRowCount(getRowCount(sheet));
		excelinfo.setExcelSheetName(name);
		excelinfo.setExcelSheetNumber(workbook.getSheetIndex(name));
		Struct i = info(excelinfo);

		if (i != null)
			excelinfo.setSummaryInfo(i);

		return excelinfo;

	}

	public ExcelInfo getExcelInfo(int sheetno)
	{
		int sheets = workbook.getNumberOfSheets();
		Sheet sheet = null;

		// A number past the last sheet is looked up as a sheet name: index 5 in a three-sheet
		// workbook looks for a sheet named "6" and throws if none exists.
		if (sheetno >= sheets)
		{
			return(getExcelInfo("" + (sheetno + 1)));
		}

		sheet = workbook.getSheetAt(sheetno);

		if (null == sheet)
		{
			throw new SpreadSheetTag.ExcelInvalidSheetException(sheetno);
		}

		ExcelInfo excelinfo = new ExcelInfo(workbook);
		excelinfo.setExcelRowCount(getRowCount(sheet));
		excelinfo.setExcelSheetName(workbook.getSheetName(sheetno));
		excelinfo.setExcelSheetNumber(sheetno);

		Struct i = info(excelinfo);

		if (i != null)
			excelinfo.setSummaryInfo(i);

		return excelinfo;

	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	private static Row getRowAt(Sheet sheet, int rownum)
	{
		return(sheet.getRow(rownum));
	}

	private static Cell getCellAt(Row row, int cellnum)
	{
		return(row.getCell(cellnum));
	}

	private static int getRowCount(Sheet sheet)
	{
		if (sheet != null)
		{
			// Counts only rows that exist, so gaps between rows are not counted.
			return(sheet.getPhysicalNumberOfRows());
		}
		return 0;
	}

	/**
	 * getLastCellNum is one past the last index, so the result is a column count; rows with no
	 * cells (-1) never raise it, and a sheet with no rows gives 0.
	 */
	public static int getColumnCount(Sheet sheet)
	{
		Iterator iter = sheet.iterator();
		int max = 0;

		while (iter.hasNext())
		{
			Row hssfrow = (Row) iter.next();
			int cells = hssfrow.getLastCellNum();

			if (max < cells)
				max = cells;
		}

		return max;
	}

	public static Struct getCommentAt(Row hssfRow, int column)
	{
		if (hssfRow == null)
			return null;

		Cell hssfCell = getCellAt(hssfRow, column);

		if (hssfCell == null)
			return null;

		Comment comment = hssfCell.getCellComment();

		if (comment == null)
			return null;

		Struct c = new Struct();
		String value;
		RichTextString rt;

		if ((value = comment.getAuthor()) != null)
			c.put("AUTHOR", value);
		else
			c.put("AUTHOR", "");

		// Reported as one-based positions.
		c.put("COLUMN", comment.getColumn() + 1);
		c.put("ROW", comment.getRow() + 1);

		if ((rt = comment.getString()) != null)
			c.put("COMMENT", rt.getString());
		else
			c.put("COMMENT", "");

		return c;
	}

	public static String getFormulaAt(Row hssfRow, int column)
	{
		Cell hssfCell = getCellAt(hssfRow, column);
		String formula = "";

		try
		{

			// Cells without a formula throw in getCellFormula, which results in an empty string.
			if (hssfCell != null)

				formula = hssfCell.getCellFormula();

			return formula;

		}
		catch (Exception es)
		{
			return "";

		}

	}

	public static boolean isValidExcelDate(double value)
	{
		// -5E-324 rounds to the negative of the smallest positive double, so zero, negative zero
		// and every positive value pass, and any negative number fails.
		return value > -5E-324D;
	}

	public static String getValueAt(Row hssfRow, int column)
	{
		String blankString = "";

		if (hssfRow != null)
		{
			Cell hssfCell = getCellAt(hssfRow, column);
			String content = blankString;
			DataFormatter formatter = new DataFormatter();

			if (hssfCell != null)
			{
				if (CellType.FORMULA == hssfCell.getCellType())
				{
					if (evaluator != null)
					{
						try
						{
							content = formatter.formatCellValue(hssfCell, evaluator);
						}
						catch (Exception e)
						{
							// If formatting fails, this tries the numeric value, then the string
							// value, then the formula text.
							try
							{
								content = hssfCell.getNumericCellValue()
										+ blankString;
							}
							catch (Exception ee)
							{
								try
								{
									content = hssfCell.getStringCellValue() + blankString;
								}
								catch (Exception eee)
								{
									content = hssfCell.getCellFormula();
								}
							}
						}
					}
					else
					{
						content = hssfCell.getCellFormula();
					}
				}
				else
				{
					try
					{
						try
						{
							content = formatter.formatCellValue(hssfCell);
						} catch (Exception e) {}

						// The fallback formatting runs only when DataFormatter produced nothing;
						// error cells are checked only when it produced text.
						if (content.equalsIgnoreCase(blankString))
						{
							if (CellType.NUMERIC == hssfCell.getCellType())
							{
								String format = hssfCell.getCellStyle().getDataFormatString();
								double d = hssfCell.getNumericCellValue();
								ExcelDataFormatter formatter2 = new ExcelDataFormatter(format);
								content = formatter2.format(d);
							}
							else if (CellType.STRING == hssfCell.getCellType())
							{
								RichTextString text = hssfCell.getRichStringCellValue();
								content = text.getString();
							}

						}

						else if (CellType.ERROR == hssfCell.getCellType())
						{
							content = handleFormulaException(hssfCell);
						}
					}
					catch (Exception e)
					{
						// Any failure gives the error text for error cells and an empty string for
						// all others.
						content = handleFormulaException(hssfCell);
					}
				}
			}

			return content;
		}

		return blankString;
	}

	/**
	 * Turns an error code into its Excel display text, and returns an empty string for cells that
	 * are not errors.
	 */
	private static String handleFormulaException(Cell hssfCell)
	{
		if (CellType.ERROR == hssfCell.getCellType())
		{
			byte errorValue = hssfCell.getErrorCellValue();

			if (errorValue == FormulaError.DIV0.getCode()) return "#DIV/0!";
			else if (errorValue == FormulaError.NA.getCode()) return "#N/A";
			else if (errorValue == FormulaError.NAME.getCode()) return "#NAME?";
			else if (errorValue == FormulaError.NULL.getCode()) return "#NULL!";
			else if (errorValue == FormulaError.NUM.getCode()) return "#NUM!";
			else if (errorValue == FormulaError.REF.getCode()) return "#REF!";
			else if (errorValue == FormulaError.VALUE.getCode()) return "#VALUE!";
			else return "Unknown error value: " + errorValue + "!";
		}
		else
		{
			return "";
		}
	}

	public void mergeCells(ExcelInfo excelinfo, int rowfrom, int rowto, int colfrom, int colto)
	{
		// Equal bounds are allowed, giving a single row or column.
		if (colto < colfrom)
		{
			throw new SpreadSheetTag.MergeCellsInvalidValueException(colfrom, colto);
		}

		if (rowto < rowfrom)
		{
			throw new SpreadSheetTag.MergeCellsInvalidValueException(rowfrom, rowto);
		}

		Workbook book = excelinfo.getWorkbook();
		Sheet s = book.getSheet(excelinfo.getExcelSheetName());
		// Converts one-based inclusive bounds to zero-based: rows 1 to 3 and column 2 become rows
		// 0 to 2 and column 1.
		CellRangeAddress region = new CellRangeAddress(rowfrom - 1, rowto - 1, colfrom - 1, colto - 1);
		s.addMergedRegion(region);
		// Refreshes the stored row count after the merge.
		excelinfo.setExcelRowCount(getRowCount(s));
		excelinfo.setWorkbook(book);
	}

	public static void setFooter(ExcelInfo excelinfo, String lfooter, String cfooter, String rfooter)
	{
		Workbook b = excelinfo.getWorkbook();
		Sheet s = b.getSheet(excelinfo.getExcelSheetName());
		Footer f = s.getFooter();
		f.setCenter(cfooter);
		f.setLeft(lfooter);
		f.setRight(rfooter);
	}

	public static void setHeader(ExcelInfo excelinfo, String lheader, String cheader, String rheader)
	{
		Workbook b = excelinfo.getWorkbook();
		Sheet s = b.getSheet(excelinfo.getExcelSheetName());
		Header h = s.getHeader();
		h.setCenter(cheader);
		h.setLeft(lheader);
		h.setRight(rheader);
	}

	public String[] getValuesAt(Sheet sheet, int row)
	{
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			short lastcell = hssfrow.getLastCellNum();

			// A row with no cells reports -1 here, and null is returned.
			if (lastcell < 0)
				return null;

			String[] values = new String[lastcell];
			int index = 0;

			for (int cellindex = 0; cellindex < lastcell; cellindex++)
			{
				values[index] = getValueAt(hssfrow, cellindex);
				index++;
			}

			return values;
		}
		else
			return null;
	}

	public String[] getValuesAt(int sheetno, int row)
	{
		Sheet sheet = workbook.getSheetAt(sheetno);
		CreationHelper createHelper = workbook.getCreationHelper();
		// Replaces the shared evaluator for this workbook, so later getValueAt calls on any row
		// evaluate formulas against it.
		evaluator = createHelper.createFormulaEvaluator();
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			short firstcell = hssfrow.getFirstCellNum();
			short lastcell = hssfrow.getLastCellNum();
			// getLastCellNum is one past the last cell, so first 2 and last 5 give three values,
			// for cells 2, 3 and 4.
			String[] values = new String[lastcell - firstcell];
			int index = 0;

			for (int cellindex = firstcell; cellindex < lastcell; cellindex++)
			{
				values[index] = getValueAt(hssfrow, cellindex);
				index++;
			}

			return values;
		}
		else
			return null;

	}

	public String[] getValuesAt(Sheet sheet, int row, Integer[] cols)
	{
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			String[] values = new String[cols.length];

			for (int i = 0; i < cols.length; i++)
			{
				int colnum = cols[i];
				// Column numbers in cols are one-based.
				values[i] = getValueAt(hssfrow, colnum - 1);
			}

			return values;
		}
		else
			return null;
	}

	public String[] getValuesAt(Sheet sheet, int row, int startcol, int endcol)
	{
		Row hssfrow = getRowAt(sheet, row);

		if (hssfrow != null)
		{
			short lastcell = hssfrow.getLastCellNum();
			// Sized before endcol is clamped, so with startcol 0, endcol 10 and four cells,
			// entries 4 to 9 stay null.
			String[] values = new String[endcol - startcol];

			if (endcol > lastcell)
				endcol = lastcell;

			int index = 0;

			for (int cellindex = startcol; cellindex < endcol; cellindex++)
			{
				String value = getValueAt(hssfrow, cellindex);

				if (value != null)
				{
					values[index] = value;
					index++;
				}
			}

			return values;
		}
		else
			return null;
	}

	public static void addRows(ExcelInfo info, String[] rows, int row, int colnum, boolean insert, String[] datatypes)
	{
		int start = row;
		int datatypeIndex = 0;
		String lastdatatype = null;
		// Holds the zero-based last row index, or -1 for an empty sheet.
		int sheetContaingRows = isSheetContaingRows(info);

		// A positive row is used as given. Otherwise a last index of 4 (the fifth row) becomes 6,
		// the one-based number of the row after it.
		if (row > 0)
			sheetContaingRows = row;
		else if (sheetContaingRows >= 0)
			sheetContaingRows = sheetContaingRows + 2;

		for (String rowValue : rows)
		{
			String datatype = null;

			if (null != datatypes)
			{
				// When datatypes is given it needs at least one entry per row; a null entry keeps
				// the last non-null type.
				datatype = datatypes[datatypeIndex++];
			}

			if (null != datatype)
			{
				lastdatatype = datatype;
			}

			addRow(info, rowValue, sheetContaingRows, colnum, insert, lastdatatype);

			// An empty sheet starts at -1, which addRow receives as is; the following row then
			// becomes 2, and each row after that adds one.
			if (sheetContaingRows == -1)
				sheetContaingRows = sheetContaingRows + 3;
			else
				sheetContaingRows++;

			
		}

	}

	public static int isSheetContaingRows(ExcelInfo info)
	{
		Workbook book = info.getWorkbook();
		String sheetname = info.getExcelSheetName();
		Sheet sheet = book.getSheet(sheetname);
		int last = getLastRowNum(sheet);
		Row r = sheet.getRow(last);

		// A last index that has no Row object is reported as an empty sheet.
		if (r == null)
			last = -1;

		return last;
	}

	public static void addRows(ExcelInfo info, QueryTable q, int row, int colnum, boolean insert, String[] dt, boolean includeColumnHeader)
	{
		Workbook book = info.getWorkbook();
		CreationHelper createHelper = book.getCreationHelper();
		String sheetname = info.getExcelSheetName();
		Sheet sheet = book.getSheet(sheetname);
		QueryTableMetaData metadata = q.getMeta();
		String[] cols = q.getColumnList();
		int len = cols.length;
		Integer[] datatypes = new Integer[len];
		Integer[] lastdatatype = new Integer[len];
		Integer[] defaultdatatype = new Integer[len];

		if (includeColumnHeader && cols != null && cols.length > 0)
		{
			// send regular strings.
			addRow(sheet, cols, row, colnum, createHelper, insert, info, datatypes);

			// A non-positive row is passed to addRow unchanged for every row; only an explicit
			// position is advanced.
			if (row > 0)
				row++;
		}

		for (int j = 0; j < cols.length; j++)
		{
			try
			{
				datatypes[j] = metadata.getColumnType(j + 1);
			}
			catch (Exception e) { /* ignore */ }
		}

		int dtpos = 0;

		try
		{
			while (!q.isLast())
			{
				coldfusion.sql.imq.Row r = q.getRow(q.getCurrentRow());
				String[] s = new String[len];

				for (int j = 0; j < cols.length; j++)
				{
					Object colValue = r.getColumn(j);

					if (colValue != null)
					{
						// Turns char[] values into their text rather than the array's identity
						// string.
						if (colValue instanceof char[])
							s[j] = new String((char[]) colValue);
						else
							s[j] = colValue.toString();
					}
					else
						s[j] = "";
				}

				if (null != dt)
				{
					// dt is read one entry per query row, so it needs an entry for each row; a
					// null parse keeps the previous types.
					datatypes = getParsedDatatypes(dt[dtpos++], cols.length);

					if (null != datatypes)
					{
						lastdatatype = datatypes;
					}
				}
				else
				{
					// Without dt, each column uses its type from the query metadata.
					lastdatatype = datatypes;
				}

				// Read again for every row; when it is "true", every row is written with the
				// all-null default types.
				String property = System.getProperty("coldfusion.spreadsheet.ignoreformat");

				if (property != null)
				{
					boolean ignoreFormat = Boolean.parseBoolean(property);

					if (ignoreFormat)
					{
						lastdatatype = defaultdatatype;
					}
				}

				addRow(sheet, s, row, colnum, createHelper, insert, info, lastdatatype);

				if (row > 0)
					row++;

				q.next();
			}
		}
		finally
		{
			// Closes the query even when writing a row fails.
			q.close();
		}

		info.setExcelRowCount(getRowCount(sheet));
	}

	public void addRow(ExcelInfo info, String row, boolean insert)
	{
		addRow(info, row, -1, 0, insert, null);
	}

	public static void autoResize(ExcelInfo excelObj, Object autosize)
	{
		autoResize(excelObj, false, autosize);
	}


	public static void autoResize(ExcelInfo excelObj, boolean useMergedColumns, Object autosize)
	{
		Workbook workbook = excelObj.getWorkbook();
		ArrayList ignore_columns = excelObj.getIgnoreColumnsForAutoResize();
		int numberOfSheets = workbook.getNumberOfSheets();
		Sheet sheet = null;

		// Resizes every sheet in the workbook, not only the current one.
		for (int i = 0; i < numberOfSheets; i++)
		{
			sheet = workbook.getSheetAt(i);
			autoResize(sheet, useMergedColumns, ignore_columns, autosize);
		}
	}


	
}
