/*
 * Stand-in for the host server's ArrayUtil: the page language's array
 * functions that the code calls.
 */
package coldfusion.runtime;

import java.util.List;
import java.util.stream.Collectors;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /** The elements joined into a list string with the delimiter. */
    public static String ArrayToList(List<?> array, String delimiter) {
        return array.stream().map(Cast::_String).collect(Collectors.joining(delimiter));
    }
}
