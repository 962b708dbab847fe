/*
 * Stand-in for the host server's CSVIterable: the type that a page loops over
 * when a CSV file is read row by row.
 */
package coldfusion.runtime;

public interface CSVIterable<T> extends Iterable<T> {

    boolean canGetSize();

    int size();

    Object getObject();

    boolean close();
}
