/*
 * Stand-in for the host server's NotNullValidator: the key must be
 * given a value.
 */
package coldfusion.cloud.validator;

public final class NotNullValidator implements Validator {

    public static final NotNullValidator INSTANCE = new NotNullValidator();

    private NotNullValidator() {
    }

    public void validate(String key, Object value) {
        if (value == null) throw new ValidationException(key, null, "a value is required");
    }
}
