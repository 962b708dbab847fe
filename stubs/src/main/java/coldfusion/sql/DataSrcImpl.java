/*
 * Stand-in for the host server's DataSrcImpl: the host drops the database proxy
 * that a thread holds; this stand-in has no database, so a thread holds none.
 */
package coldfusion.sql;

public final class DataSrcImpl {

    private DataSrcImpl() {
    }

    public static void clearSqlProxy() {
    }
}
