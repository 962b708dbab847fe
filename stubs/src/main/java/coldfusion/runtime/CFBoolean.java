/*
 * Stand-in for the host server's CFBoolean: a page boolean that remembers the
 * text it was written as (true/false, yes/no).
 */
package coldfusion.runtime;

public final class CFBoolean {

    private final boolean value;
    private final String text;

    public CFBoolean(boolean value, String text) {
        this.value = value;
        this.text = text;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
