/*
 * Collects the string keys and fixed values that the spreadsheet and CSV code shares. These
 * include option names used as consumer-map keys, the allowed enum values checked by
 * EnumValidators, cell style attribute names, data validation types and operators, and the sheet
 * size limits. Keys are mostly camelCase or lower case, while allowed enum values are upper case.
 * A key here must match the text callers supply, so renaming a value changes which input is
 * recognised.
 */
package coldfusion.excel.datavalidation;

public class Constants {
    /**
     * Format names; CSV also serves as the default delimiter context through COMMA below.
     */
    public static final String HTML = "html";
    public static final String CSV = "csv";
    public static final String QUERY = "query";
    public static final String MAX_THREADS = "maxThreads";
    public static final String PARALLEL = "parallel";
    public static final String ASYNC = "async";
    public static final String EXCLUDE_HEADER_ROW = "excludeHeaderRow";
    public static final String SHEET_NAME = "sheetName";
    public static final String ROWS = "rows";
    public static final String COLUMNS = "columns";
    public static final String COLUMN_NAMES = "columnNames";
    public static final String HEADER_ROW = "headerRow";
    public static final String BUFFER_SIZE = "bufferSize";
    public static final String FORMAT = "format";
    public static final String PASSWORD = "password";
    public static final String RANDOM_ACCESS_WINDOW_SIZE = "randomAccessWindowSize";
    public static final String DESTINATION_FILE_PATH = "destinationFilePath";
    /**
     * The default delimiter that CSVFormatConfig uses.
     */
    public static final String COMMA = ",";
    /**
     * Lower-case names for the shapes that CSV data can take as input or output, from a whole CSV
     * string to arrays, structs and record iterables.
     */
    public static final String CSV_STRING = "csvstring";
    public static final String ARRAY_OF_CF_ARRAYS = "arrayofcfarray";
    public static final String ARRAY_OF_JAVA_ARRAYS = "arrayofjavaarray";
    public static final String ARRAY_OF_STRUCT = "arrayofstruct";
    public static final String CSV_RECORD_ITERABLE = "csvrecorditerable";
    public static final String CF_ARRAY = "cfarray";
    public static final String JAVA_ARRAY = "javaarray";
    public static final String STRUCT = "struct";
    /**
     * Workbook output kinds; the streaming variant is named separately from plain xlsx.
     */
    public static final String XLSX = "xlsx";
    public static final String STREAMING_XLSX = "streamingxlsx";
    public static final String OUTPUT_FORMAT = "outputFormat";
    public static final String INPUT_FORMAT = "inputFormat";
    /**
     * Sheet name used when none is given.
     */
    public static final String DEFAULT_SHEET_NAME = "Sheet1";
    /**
     * Holds one double-quote character; the backslash exists only in the Java source.
     */
    public static final String ESCAPED_DOUBLE_QUOTE = "\"";
    /**
     * The three duplicate header modes that CSVFormatConfigMetadata puts in its allowed set;
     * ALLOW_ALL is the config default.
     */
    public static final String ALLOW_ALL = "ALLOW_ALL";
    public static final String ALLOW_EMPTY = "ALLOW_EMPTY";
    public static final String DISALLOW = "DISALLOW";
    /**
     * Option keys for the CSV format consumer map, each matching one CSVFormatConfig setter.
     */
    public static final String HEADER = "header";
    public static final String DUPLICATE_HEADER_MODE = "duplicateHeaderMode";
    public static final String QUOTE_MODE = "quoteMode";
    public static final String DELIMITER = "delimiter";
    public static final String TRAILING_DELIMITER = "trailingDelimiter";
    public static final String RECORD_SEPARATOR = "recordSeparator";
    public static final String NULL_STRING = "nullString";
    public static final String QUOTE_CHARACTER = "quoteCharacter";
    public static final String ESCAPE_CHARACTER = "escapeCharacter";
    public static final String COMMENT_MARKER = "commentMarker";
    public static final String HEADER_COMMENTS = "headerComments";
    /**
     * The five quote modes allowed for the quoteMode option; NONE is the config default.
     */
    public static final String ALL = "ALL";
    public static final String ALL_NON_NULL = "ALL_NON_NULL";
    public static final String MINIMAL = "MINIMAL";
    public static final String NON_NUMERIC = "NON_NUMERIC";
    public static final String NONE = "NONE";
    /**
     * Hyperlink types; HyperlinkMetadata upper-cases the input type before storing it, so these
     * stay upper case.
     */
    public static final String URL = "URL";
    public static final String EMAIL = "EMAIL";
    public static final String DOCUMENT = "DOCUMENT";
    public static final String FILE = "FILE";
    /**
     * Carriage return plus line feed, the default record separator.
     */
    public static final String CRLF = "\r\n";
    /**
     * Keys for the boolean CSV options, all registered in CSVFormatConfigMetadata.
     */
    public static final String ALLOW_MISSING_COLUMN_NAMES = "allowMissingColumnNames";
    public static final String AUTO_FLUSH = "autoFlush";
    public static final String TRIM = "trim";
    public static final String SKIP_HEADER_RECORD = "skipHeaderRecord";
    public static final String IGNORE_HEADER_CASE = "ignoreHeaderCase";
    public static final String IGNORE_EMPTY_LINES = "ignoreEmptyLines";
    public static final String CSV_READ_CONFIG = "readCSVConfig";
    public static final String ROW_FILTER = "rowFilter";
    public static final String NULL_REPLACEMENT_STRING = "";
    /**
     * Two separate constants whose values differ only in letter case.
     */
    public static final String string = "string";
    public static final String STRING = "STRING";
    public static final short BLACK = 8;
    /**
     * Zero-length arrays, so no element can be written through these shared instances.
     */
    public static final short[] DEFAULT_SHORT_TRIPLET = new short[]{};
    public static final int[] DEFAULT_INT_TRIPLET = new int[]{};
    /**
     * Lower-case keys for cell style attributes such as font, borders, colours, alignment and
     * wrapping.
     */
    public static final String ALIGNMENT = "alignment";
    public static final String BOLD = "bold";
    public static final String BOTTOM_BORDER = "bottomborder";
    public static final String BOTTOM_BORDER_COLOR = "bottombordercolor";
    public static final String COLOR = "color";
    public static final String DATAFORMAT = "dataformat";
    public static final String FGCOLOR = "fgcolor";
    public static final String BGCOLOR = "bgcolor";
    public static final String FILL_PATTERN = "fillpattern";
    public static final String FONT = "font";
    public static final String FONTSIZE = "fontsize";
    public static final String INDENT = "indent";
    public static final String ITALIC = "italic";
    public static final String LEFT_BORDER = "leftborder";
    public static final String LEFT_BORDER_COLOR = "leftbordercolor";
    public static final String RIGHT_BORDER = "rightborder";
    public static final String RIGHT_BORDER_COLOR = "rightbordercolor";
    public static final String TOP_BORDER = "topborder";
    public static final String TOP_BORDER_COLOR = "topbordercolor";
    public static final String HIDDEN = "hidden";
    public static final String ROTATION = "rotation";
    public static final String STRIKE_OUT = "strikeout";
    public static final String TEXT_WRAP = "textwrap";
    public static final String VERTICAL_ALIGNMENT = "verticalalignment";
    public static final String UNDERLINE = "underline";
    /**
     * Keys for the hyperlink fields in HyperlinkMetadata: row, column, address and type.
     */
    public static final String ROW = "row";
    public static final String COLUMN = "column";
    public static final String ADDRESS = "address";
    public static final String TYPE = "type";
    public static final String GENERAL = "General";
    public static final String CSV_READ = "csvRead";
    public static final String CSV_WRITE = "csvWrite";
    public static final String CSV_PROCESS = "csvProcess";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String CENTER = "center";
    public static final String BOTTOM = "bottom";
    /**
     * Keys for the prompt and error-alert text and the rule fields of a data validation rule.
     */
    public static final String ALERT_TITLE = "alertTitle";
    public static final String ALERT_TEXT = "alertText";
    public static final String CELL_SELECT_TEXT = "cellSelectText";
    public static final String CELL_SELECT_TITLE = "cellSelectTitle";
    public static final String VALIDATION_TYPE = "validationType";
    public static final String OPERATOR = "operator";
    public static final String REGIONS = "regions";
    /**
     * Validation types, followed by the comparison operators that a rule can use.
     */
    public static final String INTEGER = "INTEGER";
    public static final String DOUBLE = "DOUBLE";
    public static final String LIST = "LIST";
    public static final String TEXT_LENGTH = "TEXT_LENGTH";
    public static final String DATE = "DATE";
    public static final String BETWEEN = "BETWEEN";
    public static final String EQUAL = "EQUAL";
    public static final String GREATER_OR_EQUAL = "GREATER_OR_EQUAL";
    public static final String GREATER_THAN = "GREATER_THAN";
    public static final String LESS_OR_EQUAL = "LESS_OR_EQUAL";
    public static final String LESS_THAN = "LESS_THAN";
    public static final String NOT_BETWEEN = "NOT_BETWEEN";
    public static final String NOT_EQUAL = "NOT_EQUAL";
    /**
     * Keys for the cell range corners registered in CellRangeMetadata.
     */
    public static final String START_ROW = "startRow";
    public static final String END_ROW = "endRow";
    public static final String START_COLUMN = "startColumn";
    public static final String END_COLUMN = "endColumn";
    public static final String MIN_VALUE = "minValue";
    public static final String MAX_VALUE = "maxValue";
    public static final String VALUE = "value";
    public static final String ALLOWED_VALUES = "allowedValues";
    public static final String ADD_DATA_VALIDATION_RULE = "addDataValidationRule";
    /**
     * Print orientation values; PORTRAIT_LANDSCAPE is a single text that lists both, separated by
     * a comma and a space.
     */
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT_LANDSCAPE = "portrait, landscape";
    public static final String PRINT_ORIENTATION = "printOrientation";
    public static final String ENGLISH_US = "English (US)";
    public static final String YYYY_MM_DD = "yyyy-mm-dd";
    public static final String HEADER_IMAGE = "header_image";
    public static final String FOOTER_IMAGE = "footer_image";
    public static final String PNG = "PNG";
    public static final String JPG = "JPG";
    public static final String JPEG = "JPEG";
    public static final String DIB = "DIB";
    public static final String STREAMING_SPREADSHEET_READ = "streamingSpreadsheetRead";
    /**
     * Unlike the other CSV option keys, this one is upper case; it is the key under which
     * CSVFormatConfigMetadata registers the encoding setter.
     */
    public static final String ENCODING = "ENCODING";
    /**
     * Default charset name held by CSVFormatConfig.
     */
    public static final String UTF_8 = "UTF-8";
    /**
     * Written as 2 to the 14th power; CellRangeMetadata uses it as the upper bound for start and
     * end columns.
     */
    public static final int MAX_COLUMNS_ALLOWED = 1 << 14; // 16384 
    /**
     * Written as 2 to the 20th power; CellRangeMetadata uses it as the upper bound for start and
     * end rows.
     */
    public static final int MAX_ROWS_ALLOWED = 1 << 20; // 1048576 
}
