/*
 * Stand-in for the host server's CFDateTimeParser: reads a date-time text into
 * a date-time value, refusing text that is not one.
 */
package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.util.Date;

public final class CFDateTimeParser {

    private CFDateTimeParser() {
    }

    public static OleDateTime parseDateTime(String text) {
        Date date = DateUtils.parseDateTime(text);
        if (date == null) throw new ApplicationException("The value " + text + " is not a valid date-time.");
        return new OleDateTime(date);
    }
}
