/*
 * Stand-in for the host server's Struct: the page language's struct, a map
 * whose keys are matched without regard to case.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.Iterator;

public class Struct extends CaseInsensitiveMap<Object> {

    public Object put(Key key, Object value) {
        return put(key.toString(), value);
    }

    public Iterator<Object> valuesIterator() {
        return values().iterator();
    }
}
