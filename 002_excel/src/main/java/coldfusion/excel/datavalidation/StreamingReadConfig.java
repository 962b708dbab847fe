/*
 * Holds the options of a streaming read as plain fields added to those inherited from
 * StreamingConfig, with their defaults set where the fields are declared. The setters store values
 * unchecked, so rows, columns and columnNames stay in the string form the caller gave.
 */
package coldfusion.excel.datavalidation;

/**
 * Options for a streaming read of one sheet. Without a key the read takes the first sheet, every
 * row and column, no header row (-1), and gives a query.
 */
public class StreamingReadConfig extends StreamingConfig {

	String sheetName;
	String rows;
	String columns;
	String columnNames;
	String destinationFilePath;
	/**
	 * The -1 default stands for "no header row", so excludeHeaderRow has nothing to drop until a
	 * header row is set.
	 */
	int headerRow = -1;
	boolean excludeHeaderRow = false;
	String format = "query";

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getRows() {
		return rows;
	}

	public void setRows(String rows) {
		this.rows = rows;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public String getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}

	public String getDestinationFilePath() {
		return destinationFilePath;
	}

	public void setDestinationFilePath(String destinationFilePath) {
		this.destinationFilePath = destinationFilePath;
	}

	public int getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(int headerRow) {
		this.headerRow = headerRow;
	}

	public boolean isExcludeHeaderRow() {
		return excludeHeaderRow;
	}

	public void setExcludeHeaderRow(boolean excludeHeaderRow) {
		this.excludeHeaderRow = excludeHeaderRow;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
