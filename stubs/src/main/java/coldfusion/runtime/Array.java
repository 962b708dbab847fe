/*
 * Stand-in for the host server's Array: the page language's array. The
 * dimension and the element type or capacity given to the constructors are kept as the list's
 * shape; the values are held as a list.
 */
package coldfusion.runtime;

public class Array extends FastArray {

    private final int dimension;
    private final String type;

    public Array() {
        this(1, (String) null);
    }

    public Array(int dimension, int capacity) {
        super(capacity);
        this.dimension = dimension;
        this.type = null;
    }

    public Array(int dimension, String type) {
        this.dimension = dimension;
        this.type = type;
    }

    public int getDimension() {
        return dimension;
    }

    public String getType() {
        return type;
    }
}
