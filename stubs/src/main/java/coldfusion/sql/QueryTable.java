/*
 * Stand-in for the host server's QueryTable: the page language's query, named
 * columns and rows. Rows are 1-based for setField and getRow. Its cursor starts on row 1;
 * a cell past the last column is kept but not listed. isLast() is true once next() has moved it past the last row, and close() puts it back on row 1.
 */
package coldfusion.sql;

import coldfusion.sql.imq.Row;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryTable {

    private String[] columns;
    private int[] types;
    private final List<Row> rows = new ArrayList<>();
    private int current = 1;

    public QueryTable() {
        this(0, new String[0], new String[0], new int[0]);
    }

    public QueryTable(int rowCount, String[] columns, String[] typeNames, int[] types) {
        this.columns = columns.clone();
        this.types = Arrays.copyOf(types, columns.length);
        addRows(rowCount);
    }

    /** A query of VARCHAR columns. */
    public QueryTable(String... columns) {
        this(0, columns, new String[columns.length], varchar(columns.length));
    }

    private static int[] varchar(int count) {
        int[] types = new int[count];
        Arrays.fill(types, Types.VARCHAR);
        return types;
    }

    public String[] getColumnList() {
        return columns.clone();
    }

    public QueryTableMetaData getMeta() {
        return new QueryTableMetaData(types);
    }

    public int getRowCount() {
        return rows.size();
    }

    public void addRows(int count) {
        for (int i = 0; i < count; i++) rows.add(new Row());
    }

    /** Sets the cell at the 1-based row and column. */
    public void setField(int row, int column, Object value) {
        rows.get(row - 1).setColumn(column - 1, value);
    }

    public Object getField(int row, int column) {
        return rows.get(row - 1).getColumn(column - 1);
    }

    public Row getRow(int row) {
        return rows.get(row - 1);
    }

    public int getCurrentRow() {
        return current;
    }

    public boolean next() {
        current++;
        return current <= rows.size();
    }

    public boolean isLast() {
        return current > rows.size();
    }

    public void close() {
        current = 1;
    }
}
