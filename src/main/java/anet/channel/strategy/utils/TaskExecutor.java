package anet.channel.strategy.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in submission order, on a background daemon thread.
 */
public final class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "strategy-task");
        thread.setDaemon(true);
        return thread;
    });

    public static void submit(Runnable task) {
        EXECUTOR.execute(task);
    }
}
