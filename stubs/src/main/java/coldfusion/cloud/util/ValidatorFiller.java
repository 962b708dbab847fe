/*
 * Stand-in for the host server's ValidatorFiller: fills a config object
 * from an options map through its ConsumerMap; every known key is validated, given or not.
 */
package coldfusion.cloud.util;

import java.util.Map;

public final class ValidatorFiller {

    public static final ValidatorFiller INSTANCE = new ValidatorFiller();

    private ValidatorFiller() {
    }

    public <T> T fillObject(T target, Map options, ConsumerMap<T> consumers) {
        for (Map.Entry<String, ConsumerValidator<T>> entry : consumers.entrySet()) {
            Object value = options == null ? null : options.get(entry.getKey());
            entry.getValue().accept(target, entry.getKey(), value);
        }
        return target;
    }
}
