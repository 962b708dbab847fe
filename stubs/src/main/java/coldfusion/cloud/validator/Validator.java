/*
 * Stand-in for the host server's Validator: checks the value given for
 * one key of an options map, and refuses it with an exception that names the key and the value.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.ApplicationException;

public interface Validator {

    void validate(String key, Object value);

    class ValidationException extends ApplicationException {

        public ValidationException(String key, Object value, String rule) {
            super("The value " + value + " of the key " + key + " is not valid: " + rule + ".");
        }
    }
}
