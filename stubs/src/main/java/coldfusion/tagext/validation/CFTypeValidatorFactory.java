/*
 * Stand-in for the host server's CFTypeValidatorFactory: the
 * validators of the page types that the code checks, e-mail addresses and URLs.
 */
package coldfusion.tagext.validation;

import java.net.URI;
import java.util.regex.Pattern;

public final class CFTypeValidatorFactory {

    public interface TypeValidator {
        void validate(Object value);
    }

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public static final TypeValidator EMAIL_VALIDATOR = value -> {
        if (value == null || !EMAIL.matcher(value.toString()).matches()) throw new CFTypeValidationException(value, "email");
    };

    public static final TypeValidator URL_VALIDATOR = value -> {
        try {
            URI uri = new URI(String.valueOf(value));
            if (uri.getScheme() == null || (uri.getHost() == null && !"mailto".equalsIgnoreCase(uri.getScheme())
                    && !"file".equalsIgnoreCase(uri.getScheme()))) {
                throw new CFTypeValidationException(value, "url");
            }
        } catch (java.net.URISyntaxException e) {
            throw new CFTypeValidationException(value, "url");
        }
    };

    private CFTypeValidatorFactory() {
    }
}
