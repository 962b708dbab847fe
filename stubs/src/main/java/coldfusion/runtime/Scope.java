/*
 * Stand-in for the host server's Scope: a variable scope, a struct of names.
 */
package coldfusion.runtime;

public class Scope extends Struct {
}
