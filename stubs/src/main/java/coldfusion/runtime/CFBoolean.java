/*
 * Stand-in for the host server's CFBoolean, a page boolean. The code only tests
 * whether a value is one, and nothing here creates one.
 */
package coldfusion.runtime;

public final class CFBoolean {
}
