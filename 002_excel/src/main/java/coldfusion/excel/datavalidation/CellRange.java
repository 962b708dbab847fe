package coldfusion.excel.datavalidation;

/**
 * One region of a data validation rule, with 1-based inclusive bounds as the caller gives them.
 */
public class CellRange {

    /**
     * The fields are package-private, so code in this package can fill them without the setters.
     * The bounds are inclusive: startRow 1 and endRow 3 cover three rows.
     */
    int startRow;
    int startColumn;
    int endRow;
    int endColumn;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }
}
