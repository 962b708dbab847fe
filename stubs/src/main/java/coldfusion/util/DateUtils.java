/*
 * Stand-in for the host server's DateUtils: recognises and parses the usual date
 * and date-time texts (ISO, US numeric, and month names) and does date arithmetic.
 */
package coldfusion.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd hh:mm:ss a", "yyyy-MM-dd",
        "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy hh:mm a", "MM/dd/yyyy",
        "MMMM d, yyyy", "MMM d, yyyy", "d MMMM yyyy", "d MMM yyyy", "MMMM d, yyyy HH:mm:ss", "MMM d, yyyy HH:mm:ss"
    };

    private DateUtils() {
    }

    /** The date that the whole text gives, or null. */
    public static Date parseDateTime(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (pattern.endsWith("'T'HH:mm:ss")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) return date;
        }
        return null;
    }

    public static boolean isDate(String text) {
        return parseDateTime(text) != null;
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** 1 for January. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    /** Adds amount of a part ("yyyy", "m", "d", "h", "n", "s") to the date. */
    public static Date addDate(String part, int amount, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int field = switch (part.toLowerCase(Locale.ROOT)) {
            case "yyyy" -> Calendar.YEAR;
            case "m" -> Calendar.MONTH;
            case "d" -> Calendar.DAY_OF_MONTH;
            case "h" -> Calendar.HOUR_OF_DAY;
            case "n" -> Calendar.MINUTE;
            case "s" -> Calendar.SECOND;
            default -> throw new IllegalArgumentException("Unknown date part " + part);
        };
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
