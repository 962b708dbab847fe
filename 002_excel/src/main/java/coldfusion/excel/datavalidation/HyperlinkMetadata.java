/*
 * Singleton that maps the four hyperlink fields to setter lambdas on a Hyperlink, each with
 * validators. Every field requires a non-null value; type must also be one of URL, EMAIL, DOCUMENT
 * or FILE, and row and column must be at least 1. The setter for type upper-cases the cast string,
 * so "url" is stored as "URL". The map is built once in the private constructor, and callers share
 * it through getInstance and getConsumerMap.
 */
package coldfusion.excel.datavalidation;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;
import java.util.Set;

public class HyperlinkMetadata {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    static volatile HyperlinkMetadata instance = null;

    // Utility for casting field values
    FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    // Map of field names to their setters and validators
    ConsumerMap<Hyperlink> consumerMap = new ConsumerMap<>();

    /**
     * Upper-case allowed types, the same spelling the type setter produces.
     */
    Set<String> allowedTypes = Set.of(Constants.URL, Constants.EMAIL, Constants.DOCUMENT, Constants.FILE);

    public static HyperlinkMetadata getInstance() {
        if (instance == null) {
            synchronized (HyperlinkMetadata.class) {
                if (instance == null) {
                    instance = new HyperlinkMetadata();
                }
            }
        }
        return instance;
    }

    private HyperlinkMetadata() {

        // Address is only required to be non-null; no format check is attached to it.
        consumerMap.put(Constants.ADDRESS,
                new ConsumerValidator<>(
                (hyperlink, value) -> hyperlink.setAddress(cast.getStringProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE)
        ));

        // The cast string is upper-cased before it is stored, so a type given as "email" is stored
        // as "EMAIL".
        consumerMap.put(Constants.TYPE,
                new ConsumerValidator<>(
                (hyperlink, value) -> hyperlink.setType(cast.getStringProperty(value).toUpperCase()),
                Arrays.asList(NotNullValidator.INSTANCE, new EnumValidator(allowedTypes, Constants.TYPE))
        ));

        // Row is 1-based and only bounded by Integer.MAX_VALUE, unlike CellRangeMetadata, which
        // caps rows at MAX_ROWS_ALLOWED.
        consumerMap.put(Constants.ROW,
                new ConsumerValidator<>(
                (hyperlink, value) -> hyperlink.setRow(cast.getIntegerProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE, new IntegerRangeValidator(Constants.ROW, 1, Integer.MAX_VALUE))
        ));

        // Column follows the same rule: at least 1, with no sheet-width cap here.
        consumerMap.put(Constants.COLUMN,
                new ConsumerValidator<>(
                (hyperlink, value) -> hyperlink.setColumn(cast.getIntegerProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE, new IntegerRangeValidator(Constants.COLUMN, 1, Integer.MAX_VALUE))
        ));
    }

    /**
     * Returns the consumerMap holding the validation rules for Hyperlink.
     *
     * @return The ConsumerMap containing validation rules for Hyperlink
     */
    public ConsumerMap<Hyperlink> getConsumerMap() {
        return consumerMap;
    }
}
