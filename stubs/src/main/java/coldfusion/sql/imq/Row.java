/*
 * Stand-in for the host server's Row: one row of a query, its cells by
 * 0-based column.
 */
package coldfusion.sql.imq;

import java.util.ArrayList;
import java.util.List;

public class Row {

    private final List<Object> cells = new ArrayList<>();

    public Object getColumn(int column) {
        return column < cells.size() ? cells.get(column) : null;
    }

    public void setColumn(int column, Object value) {
        while (cells.size() <= column) cells.add(null);
        cells.set(column, value);
    }
}
