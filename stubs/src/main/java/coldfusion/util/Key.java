/*
 * Stand-in for the host server's Key: a struct key name; a Struct matches it without
 * regard to case.
 */
package coldfusion.util;

public final class Key {

    private final String name;

    private Key(String name) {
        this.name = name;
    }

    public static Key getInstance(String name) {
        return new Key(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
