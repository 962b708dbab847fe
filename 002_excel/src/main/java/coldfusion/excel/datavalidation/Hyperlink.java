package coldfusion.excel.datavalidation;

/**
 * A hyperlink to put in a cell: its address, its type (URL, EMAIL, FILE or DOCUMENT) and the
 * 1-based row and column of the cell.
 */
public class Hyperlink {

    /**
     * The fields are package-private. The type is stored exactly as given, and callers may pass it
     * in any case, such as "Email".
     */
    String address;
    String type;
    int row;
    int column;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
