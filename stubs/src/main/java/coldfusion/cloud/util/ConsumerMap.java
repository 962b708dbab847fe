/*
 * Stand-in for the host server's ConsumerMap: the options that a config
 * object takes, by key, in the order they are filled.
 */
package coldfusion.cloud.util;

import java.util.LinkedHashMap;

public class ConsumerMap<T> extends LinkedHashMap<String, ConsumerValidator<T>> {
}
