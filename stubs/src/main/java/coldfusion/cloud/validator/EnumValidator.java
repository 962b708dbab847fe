/*
 * Stand-in for the host server's EnumValidator: a given value must be
 * one of the allowed names, in any case.
 */
package coldfusion.cloud.validator;

import java.util.Set;

public class EnumValidator implements Validator {

    private final Set<String> allowed;
    private final String key;

    public EnumValidator(Set<String> allowed, String key) {
        this.allowed = allowed;
        this.key = key;
    }

    public void validate(String name, Object value) {
        if (value == null) return;
        for (String candidate : allowed) {
            if (candidate.equalsIgnoreCase(value.toString())) return;
        }
        throw new ValidationException(key, value, "it must be one of " + allowed);
    }
}
