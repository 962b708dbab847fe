/*
 * Stand-in for the host server's Cast: converts page values (strings, numbers,
 * booleans, dates, arrays and structs) to Java types, refusing what does not convert.
 */
package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public final class Cast {

    private Cast() {
    }

    private static ApplicationException cannot(Object value, String type) {
        return new ApplicationException("The value " + value + " cannot be converted to " + type + ".");
    }

    public static String _String(Object value) {
        if (value == null) return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return Long.toString((long) d);
        }
        return value.toString();
    }

    /** Null when the value is not a number, or the number it holds. */
    private static Double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return ((Boolean) value) ? 1d : 0d;
        if (value == null) return null;
        String text = value.toString().trim();
        if (text.isEmpty() || !text.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return null;
        return Double.valueOf(text);
    }

    public static double _double(Object value) {
        Double d = toDouble(value);
        if (d == null) throw cannot(value, "a number");
        return d;
    }

    /** The number that the value holds, or null when it holds none. */
    public static Double _double(Object value, boolean strict, boolean allowBoolean, boolean allowDate) {
        if (!allowBoolean && value instanceof Boolean) return null;
        return toDouble(value);
    }

    public static float _float(Object value, boolean strict) {
        return (float) _double(value);
    }

    public static int _int(Object value) {
        return (int) _double(value);
    }

    public static int _int(Object value, boolean strict) {
        return _int(value);
    }

    public static short _short(Object value) {
        return (short) _double(value);
    }

    public static short _short(Object value, boolean strict) {
        return _short(value);
    }

    public static boolean _boolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value != null) {
            String text = value.toString().trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) return true;
            if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) return false;
            Double d = toDouble(text);
            if (d != null) return d != 0;
        }
        throw cannot(value, "a boolean");
    }

    /** The boolean that the value holds, or defaultValue when it holds none. */
    public static boolean _boolean(Object value, boolean defaultValue) {
        try {
            return _boolean(value);
        } catch (ApplicationException e) {
            return defaultValue;
        }
    }

    public static Date _Date(Object value) {
        if (value instanceof Date) return (Date) value;
        Date date = value == null ? null : DateUtils.parseDateTime(value.toString());
        if (date == null) throw cannot(value, "a date");
        return date;
    }

    public static Array _Array(Object value) {
        if (value instanceof Array) return (Array) value;
        Array array = new Array();
        if (value instanceof Collection) {
            array.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            array.addAll(java.util.Arrays.asList((Object[]) value));
        } else {
            throw new NonArrayException(value);
        }
        return array;
    }

    public static Map _Map(Object value) {
        if (value instanceof Map) return (Map) value;
        throw cannot(value, "a struct");
    }
}
