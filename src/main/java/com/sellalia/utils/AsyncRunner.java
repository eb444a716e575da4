package com.sellalia.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a worker thread (network sends must not run on the main thread).
 */
public class AsyncRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncRunner");
        t.setDaemon(true);
        return t;
    });

    public interface TaskCallback {
        void run();
    }

    public static void execute(final TaskCallback task) {
        EXECUTOR.execute(task::run);
    }
}
