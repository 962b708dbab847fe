package coldfusion.excel.datavalidation;

/**
 * Shared settings for streaming spreadsheet access; subclasses add their own options.
 */
public abstract class StreamingConfig {

	/**
	 * Defaults to 100 unless a caller sets it; the metadata maps only accept values of 1 or more.
	 */
	int randomAccessWindowSize = 100;

	/**
	 * @return the randomAccessWindowSize
	 */
	public int getRandomAccessWindowSize() {
		return randomAccessWindowSize;
	}

	/**
	 * @param randomAccessWindowSize the randomAccessWindowSize to set
	 */
	public void setRandomAccessWindowSize(int randomAccessWindowSize) {
		this.randomAccessWindowSize = randomAccessWindowSize;
	}
}
