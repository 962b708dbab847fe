/*
 * Stand-in for the host server's ConsumerValidator: the setter that puts one
 * option into a config object, with the validators that its value must pass first.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

public class ConsumerValidator<T> {

    private final BiConsumer<T, Object> consumer;
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, Object> consumer, List<? extends Validator> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    /** Runs the validators on the value, then, when there is one, the setter. */
    public void accept(T target, String key, Object value) {
        if (validators != null) {
            for (Validator validator : validators) validator.validate(key, value);
        }
        if (value != null) consumer.accept(target, value);
    }
}
