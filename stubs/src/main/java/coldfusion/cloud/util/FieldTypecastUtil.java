/*
 * Stand-in for the host server's FieldTypecastUtil: converts an option's
 * page value to the Java type of the config field that it fills.
 */
package coldfusion.cloud.util;

import coldfusion.runtime.Cast;

import java.util.List;
import java.util.Map;

public final class FieldTypecastUtil {

    public static final FieldTypecastUtil INSTANCE = new FieldTypecastUtil();

    private FieldTypecastUtil() {
    }

    public String getStringProperty(Object value) {
        return value == null ? null : Cast._String(value);
    }

    public Integer getIntegerProperty(Object value) {
        return value == null ? null : Cast._int(value);
    }

    public Boolean getBooleanProperty(Object value) {
        return value == null ? null : Cast._boolean(value);
    }

    public String[] getStringArrayProperty(Object value) {
        if (value == null) return null;
        return ((List<Object>) getListProperty(value)).stream().map(Cast::_String).toArray(String[]::new);
    }

    public List getListProperty(Object value) {
        return Cast._Array(value);
    }

    public Map getMapProperty(Object value) {
        return Cast._Map(value);
    }
}
