/*
 * Wraps a parsed CSV record source as a one-pass sequence of string Arrays, one per record, for
 * runtime code that iterates a CSVIterable. An inner iterator converts each CSVRecord, and the
 * outer hasNext and next delegate to it. The FileReader behind the records is closed either by
 * close or by the first hasNext that finds no more records. The size is reported as unknown.
 */
package coldfusion.excel.iterable;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.CSVIterable;
import coldfusion.util.RB;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVRecord;

public class CSVRecordIterable implements CSVIterable<Array>, Iterator {

	Iterable<CSVRecord> csvRecordIterable;
	Array returnValue = null;
	Iterator<CSVRecord> csvIterator = null;
	Iterator<Array> iterator = null;
	FileReader fileReader = null;

	/**
	 * isEmptyRecord decides which records come back as an empty Array instead of their field
	 * values.
	 */
	public CSVRecordIterable(Iterable<CSVRecord> csvIterable, Array value, FileReader fileReader, Predicate<CSVRecord> isEmptyRecord) {
		this.csvRecordIterable = csvIterable;
		this.csvIterator = csvIterable.iterator();
		this.returnValue = value;
		this.fileReader = fileReader;
		// The iterator is built once, so iterator() returns the same cursor on every call and the
		// records can be walked only once.
		iterator = new Iterator<Array>() {

			@Override
			public boolean hasNext() {
				return csvIterator.hasNext();
			}

			@Override
			public Array next() {
				// A fresh Array is made for each record, so a caller may keep every returned row.
				Array array = new Array(1, "STRING");
				CSVRecord record = csvIterator.next();
				if (isEmptyRecord.test(record)) {
					return array;
				}
				array.addAll(Arrays.asList(record.values()));

				return array;
			}
		};
	}

	public Iterator<Array> iterator() {
		return iterator;
	}

	public boolean canGetSize() {
		return false;
	}

	public Object getObject() {
		return returnValue;
	}

	/**
	 * A size of -1, together with canGetSize returning false, signals that the record count is not
	 * known in advance.
	 */
	public int size() {
		return -1;
	}

	@Override
	public boolean hasNext() {
		boolean hasNext = iterator.hasNext();
		// release the reader once the records are exhausted
		if (!hasNext) {
			try {
				fileReader.close();
			} catch (IOException e) {
				CFLogs.APPLICATION_LOG.warn(RB.getString(CSVRecordIterable.class, "FILE_READER_CLOSING_ERROR"), e);
			}
		}
		return hasNext;
	}

	@Override
	public Array next() {
		return iterator.next();
	}

	/**
	 * Returns false, after logging a warning, when closing the reader throws an IOException.
	 */
	public boolean close() {
		try {
			fileReader.close();
			return true;
		} catch (IOException e) {
			CFLogs.APPLICATION_LOG.warn(RB.getString(CSVRecordIterable.class, "FILE_READER_CLOSING_ERROR"), e);
			return false;
		}
	}
}
