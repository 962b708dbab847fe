/*
 * Registers the keys a streaming process call accepts: sheetName, async and
 * randomAccessWindowSize. Each key gets a consumer that casts the raw value and sets it on a
 * StreamingProcessConfig. Callers take the map from the shared instance through getConsumerMap and
 * fill a config from it. The config's own defaults are a window of 100 and async false.
 */
package coldfusion.excel.datavalidation;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.IntegerRangeValidator;

import java.util.Collections;

public class StreamingSpreadsheetProcessMetadata {
	static volatile StreamingSpreadsheetProcessMetadata instance = null;
	FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	ConsumerMap<StreamingProcessConfig> consumerMap = new ConsumerMap<>();

	public static StreamingSpreadsheetProcessMetadata getInstance() {
		if (instance == null) {
			synchronized (StreamingSpreadsheetProcessMetadata.class) {
				instance = new StreamingSpreadsheetProcessMetadata();
			}
		}
		return instance;
	}

	private StreamingSpreadsheetProcessMetadata() {
		consumerMap.put("sheetName", new ConsumerValidator<StreamingProcessConfig>((StreamingProcessConfig processConfig, Object value) -> processConfig.setSheetName(cast.getStringProperty(value)), null));
		consumerMap.put("async", new ConsumerValidator<StreamingProcessConfig>((StreamingProcessConfig processConfig, Object value) -> processConfig.setAsync(cast.getBooleanProperty(value)), null));
		// The window size must lie between 1 and Integer.MAX_VALUE, so IntegerRangeValidator
		// rejects zero or any negative size.
		consumerMap.put("randomAccessWindowSize", new ConsumerValidator<StreamingProcessConfig>((StreamingProcessConfig processConfig, Object value) -> processConfig.setRandomAccessWindowSize(cast.getIntegerProperty(value)),
				Collections.singletonList(new IntegerRangeValidator("randomAccessWindowSize", 1, Integer.MAX_VALUE))));
	}

	public ConsumerMap<StreamingProcessConfig> getConsumerMap() {
		return this.consumerMap;
	}
}
