/*
 * Stand-in for the host server's FastArray: the page language's array, a list.
 */
package coldfusion.runtime;

import java.util.ArrayList;

public class FastArray extends ArrayList {

    public FastArray() {
    }

    public FastArray(int capacity) {
        super(capacity);
    }
}
