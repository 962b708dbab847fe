/*
 * Stand-in for the host server's coldfusion.runtime.Scope: a variable scope, a struct of names.
 */
package coldfusion.runtime;

public class Scope extends Struct {
}
