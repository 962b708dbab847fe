/*
 * Stand-in for the host server's Array: the page language's array, held as a list. Its
 * constructors take the dimension and the element type or capacity as the host's do; the
 * stand-in keeps only the capacity.
 */
package coldfusion.runtime;

public class Array extends FastArray {

    public Array() {
    }

    public Array(int dimension, int capacity) {
        super(capacity);
    }

    public Array(int dimension, String type) {
    }
}
