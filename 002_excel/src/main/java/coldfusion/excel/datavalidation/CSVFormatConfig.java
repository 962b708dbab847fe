/*
 * Holds the settings for reading or writing CSV as mutable fields that start with working
 * defaults, such as a comma delimiter, CRLF record separator, UTF-8 encoding and no quoting.
 * CSVFormatConfigMetadata fills an instance by option name: each of its setter lambdas casts a raw
 * value and calls one setter here. The setters store values as given and check nothing, so any
 * restriction on allowed values lives in the validators that the metadata class attaches. Fields
 * left unset keep the defaults below, and reference fields without an initializer stay null.
 */
package coldfusion.excel.datavalidation;

public class CSVFormatConfig {

    /**
     * Defaults to true, so a header with blank column names is accepted unless a caller sets
     * false.
     */
    boolean allowMissingColumnNames = true;
    boolean autoFlush = true;
    boolean trim = true;
    /**
     * The delimiter is held as a String, not a char, so the setter accepts any length of text,
     * including more than one character.
     */
    String delimiter = Constants.COMMA;
    /**
     * Null means no comment marker is configured until setCommentMarker is called.
     */
    String commentMarker = null;
    boolean trailingDelimiter = false;
    /**
     * Starts as ALLOW_ALL, one of the three modes that the EnumValidator in
     * CSVFormatConfigMetadata accepts for this option.
     */
    String duplicateHeaderMode = Constants.ALLOW_ALL;
    /**
     * Starts as NONE, one of the five quote modes that CSVFormatConfigMetadata lists as allowed.
     */
    String quoteMode = Constants.NONE;
    /**
     * Two characters, a carriage return followed by a line feed, taken from Constants.CRLF.
     */
    String recordSeparator = Constants.CRLF;
    /**
     * No initializer, so it is null until set, as is quoteCharacter below.
     */
    String escapeCharacter;
    /**
     * Null until a header is supplied; headerComments below follows the same rule.
     */
    String[] header = null;
    String[] headerComments = null;
    String quoteCharacter;
    boolean skipHeaderRecord = false;
    boolean ignoreHeaderCase = false;
    boolean ignoreSurroundingSpaces = false;
    boolean ignoreEmptyLines = true;
    String nullString = null;
    /**
     * Encoding is kept as a charset name string, not as a Charset object, so nothing here checks
     * that the name exists.
     */
    String encoding = Constants.UTF_8;

    public boolean isAllowMissingColumnNames() {
        return allowMissingColumnNames;
    }

    public void setAllowMissingColumnNames(boolean allowMissingColumnNames) {
        this.allowMissingColumnNames = allowMissingColumnNames;
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDuplicateHeaderMode() {
        return duplicateHeaderMode;
    }

    public void setDuplicateHeaderMode(String duplicateHeaderMode) {
        this.duplicateHeaderMode = duplicateHeaderMode;
    }

    public String getEscapeCharacter() {
        return escapeCharacter;
    }

    public void setEscapeCharacter(String escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    public String getNullString() {
        return nullString;
    }

    public void setNullString(String nullString) {
        this.nullString = nullString;
    }

    public String getQuoteCharacter() {
        return quoteCharacter;
    }

    public void setQuoteCharacter(String quoteCharacter) {
        this.quoteCharacter = quoteCharacter;
    }

    public String[] getHeader() {
        return header;
    }

    /**
     * Only the array reference is stored, so later writes to the caller's array show through this
     * config.
     */
    public void setHeader(String[] header) {
        this.header = header;
    }

    public String getQuoteMode() {
        return quoteMode;
    }

    public void setQuoteMode(String quoteMode) {
        this.quoteMode = quoteMode;
    }

    public boolean isTrailingDelimiter() {
        return trailingDelimiter;
    }

    public void setTrailingDelimiter(boolean trailingDelimiter) {
        this.trailingDelimiter = trailingDelimiter;
    }

    public boolean isSkipHeaderRecord() {
        return skipHeaderRecord;
    }

    public void setSkipHeaderRecord(boolean skipHeaderRecord) {
        this.skipHeaderRecord = skipHeaderRecord;
    }

    public boolean isIgnoreHeaderCase() {
        return ignoreHeaderCase;
    }

    public void setIgnoreHeaderCase(boolean ignoreHeaderCase) {
        this.ignoreHeaderCase = ignoreHeaderCase;
    }

    public String getRecordSeparator() {
        return recordSeparator;
    }

    public void setRecordSeparator(String recordSeparator) {
        this.recordSeparator = recordSeparator;
    }

    public boolean isIgnoreEmptyLines() {
        return ignoreEmptyLines;
    }

    public void setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        this.ignoreEmptyLines = ignoreEmptyLines;
    }

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    public String getCommentMarker() {
        return commentMarker;
    }

    public void setCommentMarker(String commentMarker) {
        this.commentMarker = commentMarker;
    }

    public String[] getHeaderComments() {
        return headerComments;
    }

    /**
     * Like setHeader, keeps the caller's array reference instead of a copy.
     */
    public void setHeaderComments(String[] headerComments) {
        this.headerComments = headerComments;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

}
