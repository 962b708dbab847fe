/*
 * Stand-in for the host server's ApplicationException: the root of the errors
 * that a page sees.
 */
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {

    public ApplicationException(String message) {
        super(message);
    }
}
