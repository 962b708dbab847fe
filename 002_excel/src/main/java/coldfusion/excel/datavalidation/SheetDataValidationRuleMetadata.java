/*
 * Maps each key of a data-validation rule struct to a ConsumerValidator that converts the raw
 * value with FieldTypecastUtil and stores it on a SheetDataValidationRule, sometimes behind a list
 * of validators. A single shared instance builds the map once in its constructor. Callers fetch
 * the map with getConsumerMap and pass it, with a target rule and an input map, to a filler such
 * as ValidatorFiller. Text and bound keys are stored as strings. The type and operator keys are
 * translated from names into POI constraint enums, and regions are expanded through the CellRange
 * metadata into zero-based POI cell ranges.
 */
package coldfusion.excel.datavalidation;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.NonArrayException;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.util.CellRangeAddress;

public class SheetDataValidationRuleMetadata {

	/**
	 * Volatile so that a thread that reads a non-null reference in getInstance sees a fully
	 * constructed object without taking the lock.
	 */
	static volatile SheetDataValidationRuleMetadata instance = null;

	FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	ConsumerMap<SheetDataValidationRule> consumerMap = new ConsumerMap<>();

	/**
	 * Names accepted for validationType. Each one has a matching case in fillRuleType, where
	 * DOUBLE maps to POI's DECIMAL rather than a same-named constant.
	 */
	Set<String> allowedValidationTypes = Set.of("LIST", "INTEGER", "DOUBLE", "TEXT_LENGTH", "DATE");

	/**
	 * Operator names that fillOperatorType checks before its switch. The match is exact, so a
	 * lowercase name such as between is rejected.
	 */
	Set<String> allowedOperatorTypes = Set.of("BETWEEN",
			"EQUAL",
			"GREATER_OR_EQUAL",
			"GREATER_THAN",
			"LESS_OR_EQUAL",
			"LESS_THAN",
			"NOT_BETWEEN",
			"NOT_EQUAL");

	/**
	 * Double-checked locking: the second null test inside the synchronized block stops two threads
	 * that both saw null from each building an instance.
	 */
	public static SheetDataValidationRuleMetadata getInstance() {
		if (instance == null) {
			synchronized (SheetDataValidationRuleMetadata.class) {
				if (instance == null) {
					instance = new SheetDataValidationRuleMetadata();
				}
			}
		}
		return instance;
	}

	private SheetDataValidationRuleMetadata() {
		// validationType carries NotNullValidator and an EnumValidator over
		// allowedValidationTypes. The operator key below has no validators and relies on the check
		// inside fillOperatorType.
		consumerMap.put("validationType", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> fillRuleType(rule, value),
				Arrays.asList(new Validator[] { NotNullValidator.INSTANCE,
						new EnumValidator(allowedValidationTypes, "validationType") })));

		consumerMap.put("operator", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> fillOperatorType(rule, value), null));

		consumerMap.put("alertText", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setErrorBoxText(cast.getStringProperty(value)),
				null));

		consumerMap.put("alertTitle", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setErrorBoxTitle(cast.getStringProperty(value)),
				null));

		consumerMap.put("cellSelectText", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setPromptBoxText(cast.getStringProperty(value)),
				null));

		consumerMap.put("cellSelectTitle", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setPromptBoxTitle(cast.getStringProperty(value)),
				null));

		// minValue, maxValue and value are kept as strings whatever their input type, so no
		// numeric or date parsing happens at this stage.
		consumerMap.put("minValue", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setMinValue(cast.getStringProperty(value)), null));

		consumerMap.put("maxValue", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setMaxValue(cast.getStringProperty(value)), null));

		consumerMap.put("value", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setValue(cast.getStringProperty(value)), null));

		// allowedValues must be an array. A non-array input surfaces as
		// DataValidationNonListValueException, and a null or zero-length array as
		// EmptyListNotAllowedException, so a rule never receives an empty list.
		consumerMap.put("allowedValues", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> {
					String[] valuesArray = null;
					try {
						valuesArray = cast.getStringArrayProperty(value);
					} catch (NonArrayException e) {
						throw new SpreadSheetTag.DataValidationNonListValueException(value);
					}

					if (valuesArray == null || valuesArray.length == 0) {
						throw new SpreadSheetTag.EmptyListNotAllowedException("allowedValues");
					}

					rule.setAllowedValues(valuesArray);
				}, null));

		// regions is required to be non-null by its validator, and fillRegions also rejects an
		// empty list with DataValidationInvalidRegionException.
		consumerMap.put("regions", new ConsumerValidator<SheetDataValidationRule>(
				(SheetDataValidationRule rule, Object value) -> rule.setRegions(fillRegions(rule, value)),
				Arrays.asList(new Validator[] { NotNullValidator.INSTANCE })));
	}

	/**
	 * Each list element is cast to a map, filled into a fresh CellRange with CellRangeMetadata's
	 * consumers, then shifted down by one. For example, start row 1, end row 3, start column 2 and
	 * end column 2 become CellRangeAddress(0, 2, 1, 1). Regions are returned in input order.
	 */
	private List<CellRangeAddress> fillRegions(SheetDataValidationRule rule, Object value) {

		List cellRanges = cast.getListProperty(value);
		if (cellRanges.isEmpty())
			throw new SpreadSheetTag.DataValidationInvalidRegionException("regions");

		List<CellRangeAddress> regions = new ArrayList<>();
		cellRanges.forEach(range -> {

			Map map = cast.getMapProperty(range);
			CellRange cellRangeObject	= new CellRange();
			ValidatorFiller.INSTANCE.fillObject(cellRangeObject, map, CellRangeMetadata.getInstance().getConsumerMap());

			// user-facing rows and columns are 1-based, POI's are 0-based
			regions.add(new CellRangeAddress(cellRangeObject.getStartRow() - 1, cellRangeObject.getEndRow() - 1,
					cellRangeObject.getStartColumn() - 1, cellRangeObject.getEndColumn() - 1));
		});

		return regions;
	}

	/**
	 * Converts the operator name into POI's OperatorType. An unlisted name throws
	 * DataValidationIncorrectOperatorException first, and every listed name has its own case, so
	 * the switch always sets an operator.
	 */
	private void fillOperatorType(SheetDataValidationRule rule, Object value) {
		String operatorType = cast.getStringProperty(value);

		if (!allowedOperatorTypes.contains(operatorType))
			throw new SpreadSheetTag.DataValidationIncorrectOperatorException(operatorType);

		switch (operatorType) {
		case "BETWEEN":
			rule.setOperatorType(DataValidationConstraint.OperatorType.BETWEEN);
			break;
		case "EQUAL":
			rule.setOperatorType(DataValidationConstraint.OperatorType.EQUAL);
			break;
		case "GREATER_OR_EQUAL":
			rule.setOperatorType(DataValidationConstraint.OperatorType.GREATER_OR_EQUAL);
			break;
		case "GREATER_THAN":
			rule.setOperatorType(DataValidationConstraint.OperatorType.GREATER_THAN);
			break;
		case "LESS_OR_EQUAL":
			rule.setOperatorType(DataValidationConstraint.OperatorType.LESS_OR_EQUAL);
			break;
		case "LESS_THAN":
			rule.setOperatorType(DataValidationConstraint.OperatorType.LESS_THAN);
			break;
		case "NOT_EQUAL":
			rule.setOperatorType(DataValidationConstraint.OperatorType.NOT_EQUAL);
			break;
		case "NOT_BETWEEN":
			rule.setOperatorType(DataValidationConstraint.OperatorType.NOT_BETWEEN);
			break;
		}
	}

	/**
	 * Translates the validationType name into POI's ValidationType. A name that matches none of
	 * the five cases sets nothing on the rule.
	 */
	private void fillRuleType(SheetDataValidationRule rule, Object value) {

		switch (cast.getStringProperty(value)) {
		case "LIST":
			rule.setValidationType(DataValidationConstraint.ValidationType.LIST);
			break;
		case "INTEGER":
			rule.setValidationType(DataValidationConstraint.ValidationType.INTEGER);
			break;
		case "DOUBLE":
			rule.setValidationType(DataValidationConstraint.ValidationType.DECIMAL);
			break;
		case "TEXT_LENGTH":
			rule.setValidationType(DataValidationConstraint.ValidationType.TEXT_LENGTH);
			break;
		case "DATE":
			rule.setValidationType(DataValidationConstraint.ValidationType.DATE);
			break;
		}
	}

	/**
	 * Returns the shared map itself, not a copy, so a change made by one caller is seen by every
	 * later fill.
	 */
	public ConsumerMap<SheetDataValidationRule> getConsumerMap() {
		return this.consumerMap;
	}

}
