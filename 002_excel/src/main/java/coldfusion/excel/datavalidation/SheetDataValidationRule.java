/*
 * Holds one data validation rule as plain fields with getters and setters, and runs no checks of
 * its own. The two int fields carry POI's validation and operator type codes, and which value
 * fields matter depends on them. The regions are POI CellRangeAddress objects, which POI indexes
 * from 0, unlike the 1-based CellRange.
 */
package coldfusion.excel.datavalidation;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A data validation rule for a sheet: the POI validation and operator types, the values it
 * allows, the texts of its error and prompt boxes, and the regions it covers.
 */
public class SheetDataValidationRule {

	int validationType;
	int operatorType;
	/**
	 * minValue and maxValue are the bounds of a between-style operator, while value is the single
	 * operand of the other operators. All three are kept as strings whatever the validation type.
	 */
	String minValue;
	String maxValue;
	String value;
	/**
	 * The choices of a list rule. The setter stores the array it is given without copying it.
	 */
	String[] allowedValues;
	/**
	 * The error box texts show when input is rejected, and the prompt box texts show when a
	 * covered cell is selected.
	 */
	String errorBoxTitle;
	String errorBoxText;
	String promptBoxTitle;
	String promptBoxText;
	/**
	 * The list reference is stored and returned as it is, so later changes a caller makes to the
	 * list show through the rule.
	 */
	List<CellRangeAddress> regions;

	public int getValidationType() {
		return validationType;
	}

	public void setValidationType(int validationType) {
		this.validationType = validationType;
	}

	public int getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(int operatorType) {
		this.operatorType = operatorType;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String[] getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(String[] allowedValues) {
		this.allowedValues = allowedValues;
	}

	public String getErrorBoxTitle() {
		return errorBoxTitle;
	}

	public void setErrorBoxTitle(String errorBoxTitle) {
		this.errorBoxTitle = errorBoxTitle;
	}

	public String getErrorBoxText() {
		return errorBoxText;
	}

	public void setErrorBoxText(String errorBoxText) {
		this.errorBoxText = errorBoxText;
	}

	public String getPromptBoxTitle() {
		return promptBoxTitle;
	}

	public void setPromptBoxTitle(String promptBoxTitle) {
		this.promptBoxTitle = promptBoxTitle;
	}

	public String getPromptBoxText() {
		return promptBoxText;
	}

	public void setPromptBoxText(String promptBoxText) {
		this.promptBoxText = promptBoxText;
	}

	public List<CellRangeAddress> getRegions() {
		return regions;
	}

	public void setRegions(List<CellRangeAddress> regions) {
		this.regions = regions;
	}
}
