/*
 * Stand-in for the host server's Executor: the shared pool that runs a
 * page's asynchronous work.
 */
package coldfusion.runtime.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Executor {

    private static final Executor INSTANCE = new Executor();

    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "page-async");
        thread.setDaemon(true);
        return thread;
    });

    public static Executor getInstance() {
        return INSTANCE;
    }

    public <T> java.util.concurrent.Future<T> submit(Callable<T> task) {
        return pool.submit(task);
    }
}
