/*
 * Stand-in for the host server's CFPage: a compiled page, the place where page
 * functions run, and the page language's IsBoolean and IsNumeric tests.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

public class CFPage implements Cloneable {

    public NeoPageContext pageContext;

    public static boolean IsBoolean(Object value) {
        if (value instanceof Boolean || value instanceof Number) return true;
        if (!(value instanceof String)) return false;
        String text = ((String) value).trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("yes")
                || text.equalsIgnoreCase("no") || IsNumeric(text);
    }

    public static boolean IsNumeric(Object value) {
        if (value instanceof Number) return true;
        return value instanceof String && Cast._double(value, false, false, false) != null;
    }

    /** Runs a page function against the page, in the current request's context. */
    public static Object _invokeUDF(UDFMethod method, String name, CFPage page, Object[] args) {
        return method.invoke(null, name, page, args, FusionContext.getCurrent());
    }

    public Object _clone() throws CloneNotSupportedException {
        return clone();
    }
}
