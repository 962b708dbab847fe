/*
 * Stand-in for the host server's OrderedCaseSensitiveStruct: a struct whose
 * keys keep insertion order and are matched with their case.
 */
package coldfusion.runtime;

import java.util.LinkedHashMap;

public class OrderedCaseSensitiveStruct extends LinkedHashMap<String, Object> {
}
