/*
 * Stand-in for the host server's QueryTableMetaData: the java.sql.Types of a
 * query's columns, by 1-based column.
 */
package coldfusion.sql;

public class QueryTableMetaData {

    private final int[] types;

    public QueryTableMetaData(int[] types) {
        this.types = types;
    }

    public int getColumnType(int column) {
        return types[column - 1];
    }
}
