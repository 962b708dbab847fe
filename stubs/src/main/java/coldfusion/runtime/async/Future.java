/*
 * Stand-in for the host server's Future: the page language's future,
 * wrapping a java.util.concurrent.Future and giving its result.
 */
package coldfusion.runtime.async;

import java.util.concurrent.ExecutionException;

public class Future {

    private final java.util.concurrent.Future<?> future;

    public Future(java.util.concurrent.Future<?> future) {
        this.future = future;
    }

    public Object get() throws InterruptedException, ExecutionException {
        return future.get();
    }
}
