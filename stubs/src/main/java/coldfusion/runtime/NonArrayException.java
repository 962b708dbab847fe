/*
 * Stand-in for the host server's NonArrayException: a value that was to be an
 * array is not one.
 */
package coldfusion.runtime;

public class NonArrayException extends ApplicationException {

    public NonArrayException(Object value) {
        super("The value " + value + " is not an array.");
    }
}
