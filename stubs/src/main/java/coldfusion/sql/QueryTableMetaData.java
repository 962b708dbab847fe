/*
 * Stand-in for the host server's QueryTableMetaData: the names and java.sql.Types
 * of a query's columns, by 1-based column.
 */
package coldfusion.sql;

public class QueryTableMetaData {

    private final String[] names;
    private final int[] types;

    public QueryTableMetaData(String[] names, int[] types) {
        this.names = names;
        this.types = types;
    }

    public int getColumnType(int column) {
        return types[column - 1];
    }
}
