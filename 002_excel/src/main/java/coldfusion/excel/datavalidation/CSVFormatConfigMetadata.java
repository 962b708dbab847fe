/*
 * Builds, once per JVM, the table that turns named CSV options into calls on a CSVFormatConfig.
 * Each entry pairs an option key from Constants with a ConsumerValidator: a lambda that casts the
 * raw value through FieldTypecastUtil to a string, boolean or string array and passes it to one
 * setter, plus an optional list of validators. Only duplicateHeaderMode and quoteMode carry
 * validators, each an EnumValidator over an allowed set; every other entry passes null. The
 * constructor fills the map, and getInstance hands out the same instance, so all callers share one
 * map.
 */
package coldfusion.excel.datavalidation;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;

import java.util.Collections;
import java.util.Set;

public class CSVFormatConfigMetadata {

    /**
     * Volatile so that a thread reading a non-null reference in getInstance also sees the fields
     * the constructor filled in; without it, double-checked locking could hand out a partly built
     * object.
     */
    static volatile CSVFormatConfigMetadata instance = null;

    // Utility for casting field values
    FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    // Map of field names to their setters and validators
    ConsumerMap<CSVFormatConfig> consumerMap = new ConsumerMap<>();

    /**
     * Field initializers run before the constructor body, so both sets already exist when the
     * constructor builds EnumValidators from them; Set.of also makes them unmodifiable.
     */
    Set<String> allowedDuplicateHeaderModes = Set.of(Constants.ALLOW_ALL,Constants.DISALLOW, Constants.ALLOW_EMPTY);
    Set<String> allowedQuoteModes = Set.of(Constants.ALL, Constants.ALL_NON_NULL, Constants.MINIMAL, Constants.NON_NUMERIC, Constants.NONE);

    /**
     * Returns the singleton instance of {@code CSVFormatConfigMetadata}.
     * If the instance has not been created yet, it is initialized in a
     * thread-safe manner using double-checked locking.
     *
     * @return The singleton instance of {@code CSVFormatConfigMetadata}
     */
    public static CSVFormatConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (CSVFormatConfigMetadata.class) {

                // Checked again inside the lock because two threads can both pass the first check;
                // only the one that enters first constructs, and the other reuses its instance.
                if (instance == null) {
                    instance = new CSVFormatConfigMetadata();
                }
            }
        }
        return instance;
    }

    /**
     * Private constructor to prevent external instantiation.
     * Initializes the {@code consumerMap} with various CSV format configuration properties.
     * Some fields have validators that can be set/associated.
     */
    private CSVFormatConfigMetadata() {
        // Header-related fields
        consumerMap.put(Constants.HEADER,
                new ConsumerValidator<>(
                (config, value) -> config.setHeader(cast.getStringArrayProperty(value)),
                null
        ));

        // The raw value is cast to a string for the setter, and the EnumValidator is built over
        // ALLOW_ALL, DISALLOW and ALLOW_EMPTY, named by this option key.
        consumerMap.put(Constants.DUPLICATE_HEADER_MODE,
                new ConsumerValidator<>(
                        (config, value) -> config.setDuplicateHeaderMode(cast.getStringProperty(value)),
                        Collections.singletonList(new EnumValidator(allowedDuplicateHeaderModes,Constants.DUPLICATE_HEADER_MODE))
                ));

        // Allowed quote modes are ALL, ALL_NON_NULL, MINIMAL, NON_NUMERIC and NONE; NONE is also
        // the default held by CSVFormatConfig.
        consumerMap.put(Constants.QUOTE_MODE,
                new ConsumerValidator<>(
                        (config, value) -> config.setQuoteMode(cast.getStringProperty(value)),
                        Collections.singletonList(new EnumValidator(allowedQuoteModes,Constants.QUOTE_MODE))
                ));

        // No validator is attached, so the delimiter is stored as whatever string the cast
        // returns, with no limit on its length.
        consumerMap.put(Constants.DELIMITER,
                new ConsumerValidator<>(
                        (config, value) -> config.setDelimiter(cast.getStringProperty(value)),
                        null
                ));

        // Boolean options such as this one go through getBooleanProperty; the same pattern repeats
        // for autoFlush, trim, allowMissingColumnNames, skipHeaderRecord, ignoreHeaderCase and
        // ignoreEmptyLines.
        consumerMap.put(Constants.TRAILING_DELIMITER,
                new ConsumerValidator<>(
                        (config, value) -> config.setTrailingDelimiter(cast.getBooleanProperty(value)),
                        null
                ));

        consumerMap.put(Constants.RECORD_SEPARATOR,
                new ConsumerValidator<>(
                        (config, value) -> config.setRecordSeparator(cast.getStringProperty(value)),
                        null
                ));

        consumerMap.put(Constants.NULL_STRING,
                new ConsumerValidator<>(
                        (config, value) -> config.setNullString(cast.getStringProperty(value)),
                        null
                ));

        // Quote and escape characters are cast to strings like the delimiter, and no validator
        // here limits them to a single character.
        consumerMap.put(Constants.QUOTE_CHARACTER,
                new ConsumerValidator<>(
                        (config, value) -> config.setQuoteCharacter(cast.getStringProperty(value)),
                        null
                ));

        consumerMap.put(Constants.ESCAPE_CHARACTER,
                new ConsumerValidator<>(
                        (config, value) -> config.setEscapeCharacter(cast.getStringProperty(value)),
                        null
                ));

        consumerMap.put(Constants.COMMENT_MARKER,
                new ConsumerValidator<>(
                        (config, value) -> config.setCommentMarker(cast.getStringProperty(value)),
                        null
                ));

        // Cast with getStringArrayProperty, as the header entry is, because the config holds these
        // comments as a String array.
        consumerMap.put(Constants.HEADER_COMMENTS,
                new ConsumerValidator<>(
                        (config, value) -> config.setHeaderComments(cast.getStringArrayProperty(value)),
                        null
                ));

        consumerMap.put(Constants.AUTO_FLUSH,
                new ConsumerValidator<>(
                        (config, value) -> config.setAutoFlush(cast.getBooleanProperty(value)),
                        null
                ));

        consumerMap.put(Constants.TRIM,
                new ConsumerValidator<>(
                        (config, value) -> config.setTrim(cast.getBooleanProperty(value)),
                        null
                ));

        consumerMap.put(Constants.ALLOW_MISSING_COLUMN_NAMES,
                new ConsumerValidator<>(
                        (config, value) -> config.setAllowMissingColumnNames(cast.getBooleanProperty(value)),
                        null
                ));

        consumerMap.put(Constants.SKIP_HEADER_RECORD,
                new ConsumerValidator<>(
                        (config, value) -> config.setSkipHeaderRecord(cast.getBooleanProperty(value)),
                        null
                ));

        consumerMap.put(Constants.IGNORE_HEADER_CASE,
                new ConsumerValidator<>(
                        (config, value) -> config.setIgnoreHeaderCase(cast.getBooleanProperty(value)),
                        null
                ));

        consumerMap.put(Constants.IGNORE_EMPTY_LINES,
                new ConsumerValidator<>(
                        (config, value) -> config.setIgnoreEmptyLines(cast.getBooleanProperty(value)),
                        null
                ));
        
        // This key is the upper-case "ENCODING" from Constants, while the other keys in this map
        // are camelCase names.
        consumerMap.put(Constants.ENCODING,
                new ConsumerValidator<>(
                        (config, value) -> config.setEncoding(cast.getStringProperty(value)),
                        null
                ));
    }

    /**
     * Returns the consumerMap holding the validation rules for CSV format configuration properties.
     *
     * @return The ConsumerMap containing validation rules for CSVFormatConfig
     */
    public ConsumerMap<CSVFormatConfig> getConsumerMap() {
        // Returns the shared map itself, so a change made by one caller is seen by every other
        // caller of the singleton.
        return consumerMap;
    }
}
