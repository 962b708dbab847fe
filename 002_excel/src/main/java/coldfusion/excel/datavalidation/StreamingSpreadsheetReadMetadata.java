/*
 * Registers the options a streaming spreadsheet read accepts, as consumers that cast each raw
 * value and store it on a StreamingReadConfig. rows, columns and columnNames are kept as raw
 * strings here. headerRow is cast to an integer and excludeHeaderRow to a boolean. Only format and
 * randomAccessWindowSize carry validators. Callers obtain the shared instance's map with
 * getConsumerMap and use it to fill a read config from their options.
 */
package coldfusion.excel.datavalidation;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.IntegerRangeValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StreamingSpreadsheetReadMetadata {

	static volatile StreamingSpreadsheetReadMetadata instance = null;
	FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	ConsumerMap<StreamingReadConfig> consumerMap = new ConsumerMap<>();
	/**
	 * Output formats a read may produce. The set built from this array is what the format key's
	 * EnumValidator checks against.
	 */
	String[] allowedFormatNames = { "html", "csv", "query" };
	Set<String> allowedReadFormats = new HashSet<String>(Arrays.asList(allowedFormatNames));

	public static StreamingSpreadsheetReadMetadata getInstance() {
		if (instance == null) {
			synchronized (StreamingSpreadsheetReadMetadata.class) {
				instance = new StreamingSpreadsheetReadMetadata();
			}
		}
		return instance;
	}

	private StreamingSpreadsheetReadMetadata() {
		consumerMap.put("sheetName", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig, Object value) -> readConfig.setSheetName(cast.getStringProperty(value)), null));
		consumerMap.put("rows", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setRows(cast.getStringProperty(value)), null));
		consumerMap.put("columns", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setColumns(cast.getStringProperty(value)), null));
		consumerMap.put("columnNames", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setColumnNames(cast.getStringProperty(value)), null));
		consumerMap.put("destinationFilePath", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setDestinationFilePath(cast.getStringProperty(value)), null));
		// headerRow is stored as an integer with no range check at this stage.
		consumerMap.put("headerRow", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setHeaderRow(cast.getIntegerProperty(value)), null));
		consumerMap.put("excludeHeaderRow", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setExcludeHeaderRow(cast.getBooleanProperty(value)), null));
		// The format is lowercased before it is stored, so an input of CSV ends up as csv,
		// matching the lowercase names in allowedFormatNames.
		consumerMap.put("format", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setFormat(cast.getStringProperty(value).toLowerCase()), Collections.singletonList(new EnumValidator(allowedReadFormats, "format"))));
		// As in the process metadata, the range validator rejects a window size below 1.
		consumerMap.put("randomAccessWindowSize", new ConsumerValidator<StreamingReadConfig>((StreamingReadConfig readConfig,  Object value) -> readConfig.setRandomAccessWindowSize(cast.getIntegerProperty(value)), Collections.singletonList(new IntegerRangeValidator("randomAccessWindowSize", 1, Integer.MAX_VALUE))));
	}

	public ConsumerMap<StreamingReadConfig> getConsumerMap() {
		return this.consumerMap;
	}
}
