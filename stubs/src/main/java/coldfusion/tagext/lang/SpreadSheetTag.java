/*
 * Stand-in for the host server's SpreadSheetTag, the spreadsheet tag. The
 * code uses only its nested exceptions: runtime exceptions whose message names the exception and
 * the arguments it was given, with a Throwable argument kept as the cause.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

import java.util.Arrays;
import java.util.stream.Collectors;

public class SpreadSheetTag {

    public static class SpreadSheetException extends ApplicationException {

        private final Object[] arguments;

        protected SpreadSheetException(Object... arguments) {
            super(null);
            this.arguments = arguments;
            for (Object argument : arguments) {
                if (argument instanceof Throwable && getCause() == null) initCause((Throwable) argument);
            }
        }

        @Override
        public String getMessage() {
            String name = getClass().getSimpleName();
            return arguments.length == 0 ? name : name + ": " + Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(", "));
        }
    }

    public static class CSVProcessingException extends SpreadSheetException {
        public CSVProcessingException(Object... arguments) {
            super(arguments);
        }
    }

    public static class CSVReadException extends SpreadSheetException {
        public CSVReadException(Object... arguments) {
            super(arguments);
        }
    }

    public static class CSVWriteException extends SpreadSheetException {
        public CSVWriteException(Object... arguments) {
            super(arguments);
        }
    }

    public static class DataValidationIncorrectOperatorException extends SpreadSheetException {
        public DataValidationIncorrectOperatorException(Object... arguments) {
            super(arguments);
        }
    }

    public static class DataValidationInvalidRegionException extends SpreadSheetException {
        public DataValidationInvalidRegionException(Object... arguments) {
            super(arguments);
        }
    }

    public static class DataValidationNonListValueException extends SpreadSheetException {
        public DataValidationNonListValueException(Object... arguments) {
            super(arguments);
        }
    }

    public static class EmptyListNotAllowedException extends SpreadSheetException {
        public EmptyListNotAllowedException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelClearCellException extends SpreadSheetException {
        public ExcelClearCellException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelIllegalValueException extends SpreadSheetException {
        public ExcelIllegalValueException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidAddressException extends SpreadSheetException {
        public ExcelInvalidAddressException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidArgumentException extends SpreadSheetException {
        public ExcelInvalidArgumentException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidArgumentRowException extends SpreadSheetException {
        public ExcelInvalidArgumentRowException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidBreaksException extends SpreadSheetException {
        public ExcelInvalidBreaksException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidCellValue extends SpreadSheetException {
        public ExcelInvalidCellValue(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidDatatypeColNumberException extends SpreadSheetException {
        public ExcelInvalidDatatypeColNumberException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidDatatypeException extends SpreadSheetException {
        public ExcelInvalidDatatypeException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidDatatypeRangeNumberException extends SpreadSheetException {
        public ExcelInvalidDatatypeRangeNumberException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidDatatypeTypeException extends SpreadSheetException {
        public ExcelInvalidDatatypeTypeException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidDatatypevalueException extends SpreadSheetException {
        public ExcelInvalidDatatypevalueException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidHeaderRowException extends SpreadSheetException {
        public ExcelInvalidHeaderRowException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidKeyCombinationException extends SpreadSheetException {
        public ExcelInvalidKeyCombinationException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidOperationWhileProcessingException extends SpreadSheetException {
        public ExcelInvalidOperationWhileProcessingException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidRowSpecifiedException extends SpreadSheetException {
        public ExcelInvalidRowSpecifiedException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidSheetException extends SpreadSheetException {
        public ExcelInvalidSheetException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidSheetNameException extends SpreadSheetException {
        public ExcelInvalidSheetNameException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidSheetNameException2 extends SpreadSheetException {
        public ExcelInvalidSheetNameException2(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidSheetNumberException extends SpreadSheetException {
        public ExcelInvalidSheetNumberException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelInvalidVariableException extends SpreadSheetException {
        public ExcelInvalidVariableException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelMissingAttributeException extends SpreadSheetException {
        public ExcelMissingAttributeException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelNoColumnDatatypeException extends SpreadSheetException {
        public ExcelNoColumnDatatypeException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelProcessException extends SpreadSheetException {
        public ExcelProcessException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelProcessingException extends SpreadSheetException {
        public ExcelProcessingException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelReadException extends SpreadSheetException {
        public ExcelReadException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelSetHeaderFooterImageException extends SpreadSheetException {
        public ExcelSetHeaderFooterImageException(Object... arguments) {
            super(arguments);
        }
    }

    public static class ExcelTagException extends SpreadSheetException {
        public ExcelTagException(Object... arguments) {
            super(arguments);
        }
    }

    public static class FileAlreadyExistsException extends SpreadSheetException {
        public FileAlreadyExistsException(Object... arguments) {
            super(arguments);
        }
    }

    public static class FreezePaneInvalidColSplitParameter extends SpreadSheetException {
        public FreezePaneInvalidColSplitParameter(Object... arguments) {
            super(arguments);
        }
    }

    public static class FreezePaneInvalidRowSplitParameter extends SpreadSheetException {
        public FreezePaneInvalidRowSplitParameter(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidColumnSpecifiedException extends SpreadSheetException {
        public InvalidColumnSpecifiedException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidDataException extends SpreadSheetException {
        public InvalidDataException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidExcelFormatException extends SpreadSheetException {
        public InvalidExcelFormatException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidExcelFormatForMethodException extends SpreadSheetException {
        public InvalidExcelFormatForMethodException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidInputException extends SpreadSheetException {
        public InvalidInputException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidKeyForOperationException extends SpreadSheetException {
        public InvalidKeyForOperationException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidKeyFormatOperationException extends SpreadSheetException {
        public InvalidKeyFormatOperationException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidParameterCombinationException extends SpreadSheetException {
        public InvalidParameterCombinationException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidParameterValueException extends SpreadSheetException {
        public InvalidParameterValueException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidRangeException extends SpreadSheetException {
        public InvalidRangeException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidRowSpecifiedException extends SpreadSheetException {
        public InvalidRowSpecifiedException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidStartColumnParameterException extends SpreadSheetException {
        public InvalidStartColumnParameterException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidStartRowParameterException extends SpreadSheetException {
        public InvalidStartRowParameterException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidValueException extends SpreadSheetException {
        public InvalidValueException(Object... arguments) {
            super(arguments);
        }
    }

    public static class InvalidValueForValidationTypeException extends SpreadSheetException {
        public InvalidValueForValidationTypeException(Object... arguments) {
            super(arguments);
        }
    }

    public static class KeyAbsentForSpecificKeyValuePairException extends SpreadSheetException {
        public KeyAbsentForSpecificKeyValuePairException(Object... arguments) {
            super(arguments);
        }
    }

    public static class MergeCellsInvalidValueException extends SpreadSheetException {
        public MergeCellsInvalidValueException(Object... arguments) {
            super(arguments);
        }
    }

    public static class MethodInvalidForFormatException extends SpreadSheetException {
        public MethodInvalidForFormatException(Object... arguments) {
            super(arguments);
        }
    }

    public static class MethodNotImplementedForStreamingSheetException extends SpreadSheetException {
        public MethodNotImplementedForStreamingSheetException(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadSheetFunctionException extends SpreadSheetException {
        public SpreadSheetFunctionException(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadSheetInvalidSheetNameException extends SpreadSheetException {
        public SpreadSheetInvalidSheetNameException(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadSheetInvalidSheetNumberException extends SpreadSheetException {
        public SpreadSheetInvalidSheetNumberException(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadSheetLastSheetException extends SpreadSheetException {
        public SpreadSheetLastSheetException(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadsheetInvalidHeight extends SpreadSheetException {
        public SpreadsheetInvalidHeight(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadsheetInvalidRowException extends SpreadSheetException {
        public SpreadsheetInvalidRowException(Object... arguments) {
            super(arguments);
        }
    }

    public static class SpreadsheetInvalidWidth extends SpreadSheetException {
        public SpreadsheetInvalidWidth(Object... arguments) {
            super(arguments);
        }
    }

    public static class UnSupportedPictureTypeException extends SpreadSheetException {
        public UnSupportedPictureTypeException(Object... arguments) {
            super(arguments);
        }
    }
}
