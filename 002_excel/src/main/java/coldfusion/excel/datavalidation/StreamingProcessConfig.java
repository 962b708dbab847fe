package coldfusion.excel.datavalidation;

/**
 * Options for streaming processing of one sheet. async is false unless set.
 */
public class StreamingProcessConfig extends StreamingConfig {
	String sheetName;
	boolean async = false;

	public StreamingProcessConfig() {
	}

	/**
	 * @return the sheetName
	 */
	public String getSheetName() {
		return sheetName;
	}

	/**
	 * @param sheetName the sheetName to set
	 */
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * @return the async
	 */
	public boolean isAsync() {
		return async;
	}

	/**
	 * @param async the async to set
	 */
	public void setAsync(boolean async) {
		this.async = async;
	}

}
