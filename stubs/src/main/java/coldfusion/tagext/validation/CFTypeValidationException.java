/*
 * Stand-in for the host server's CFTypeValidationException: a value
 * is not of the page type that it was checked against.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

public class CFTypeValidationException extends ApplicationException {

    public CFTypeValidationException(Object value, String type) {
        super("The value " + value + " is not a valid " + type + ".");
    }
}
