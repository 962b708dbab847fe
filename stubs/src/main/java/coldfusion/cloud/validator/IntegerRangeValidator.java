/*
 * Stand-in for the host server's IntegerRangeValidator: a given value
 * must be a whole number from min to max.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

public class IntegerRangeValidator implements Validator {

    private final String key;
    private final int min;
    private final int max;

    public IntegerRangeValidator(String key, int min, int max) {
        this.key = key;
        this.min = min;
        this.max = max;
    }

    public void validate(String name, Object value) {
        if (value == null) return;
        Double number = Cast._double(value, false, false, false);
        if (number == null || number != Math.rint(number) || number < min || number > max) {
            throw new ValidationException(key, value, "it must be a whole number from " + min + " to " + max);
        }
    }
}
