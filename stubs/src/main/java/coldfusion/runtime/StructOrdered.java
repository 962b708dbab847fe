/*
 * Stand-in for the host server's StructOrdered: a struct that keeps its keys
 * in insertion order.
 */
package coldfusion.runtime;

public class StructOrdered extends Struct {
}
