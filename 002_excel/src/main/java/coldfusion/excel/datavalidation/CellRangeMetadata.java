/*
 * Singleton that maps the four corner fields of a CellRange (start row, start column, end row, end
 * column) to setter lambdas and validators. Each value is cast to an integer and paired with a
 * NotNullValidator and an IntegerRangeValidator, so rows run from 1 to Constants.MAX_ROWS_ALLOWED
 * and columns from 1 to Constants.MAX_COLUMNS_ALLOWED. The map is built once in the private
 * constructor and reached through getInstance and getConsumerMap.
 */
package coldfusion.excel.datavalidation;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;

public class CellRangeMetadata {

    /**
     * Volatile for the same reason as in the other metadata singletons: it lets getInstance skip
     * the lock once the map is fully built.
     */
    static volatile CellRangeMetadata instance = null;

    // Utility for casting field values
    FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    // Map of field names to their setters and validators
    ConsumerMap<CellRange> consumerMap = new ConsumerMap<>();

    public static CellRangeMetadata getInstance() {
        if (instance == null) {
            synchronized (CellRangeMetadata.class) {
                if (instance == null) {
                    instance = new CellRangeMetadata();
                }
            }
        }
        return instance;
    }

    private CellRangeMetadata() {
        // Rows are 1-based here: the validator allows 1 to 1,048,576, so a value of 0 falls
        // outside the range.
        consumerMap.put(Constants.START_ROW,
                new ConsumerValidator<>(
                (range, value) -> range.setStartRow(cast.getIntegerProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE,
                        new IntegerRangeValidator(Constants.START_ROW, 1, Constants.MAX_ROWS_ALLOWED))
                 ));

        // Columns use the smaller limit of 1 to 16,384 from Constants.MAX_COLUMNS_ALLOWED, so
        // column 16,385 falls outside the range.
        consumerMap.put(Constants.START_COLUMN,
                new ConsumerValidator<>(
                (range, value) -> range.setStartColumn(cast.getIntegerProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE,
                        new IntegerRangeValidator(Constants.START_COLUMN, 1, Constants.MAX_COLUMNS_ALLOWED))
                 ));

        // End row has the same bounds as start row; nothing in this map compares the end against
        // the start.
        consumerMap.put(Constants.END_ROW,
                new ConsumerValidator<>(
                (range, value) -> range.setEndRow(cast.getIntegerProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE,
                        new IntegerRangeValidator(Constants.END_ROW, 1, Constants.MAX_ROWS_ALLOWED))
                 ));

        // End column has the same bounds as start column, 1 to 16,384.
        consumerMap.put(Constants.END_COLUMN,
                new ConsumerValidator<>(
                (range, value) -> range.setEndColumn(cast.getIntegerProperty(value)),
                Arrays.asList(NotNullValidator.INSTANCE,
                        new IntegerRangeValidator(Constants.END_COLUMN, 1, Constants.MAX_COLUMNS_ALLOWED))
                 ));
    }

    /**
     * Returns the consumerMap holding the validation rules for CellRangeMetadata.
     *
     * @return The ConsumerMap containing validation rules for CellRangeMetadata
     */
    public ConsumerMap<CellRange> getConsumerMap() {
        return consumerMap;
    }

}
