package net.alvotec.connection.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for connection work (queued sends, reconnect starts). A cached pool, because a
 * disconnect task keeps its thread in a Looper. release() shuts it down; the next getInstance()
 * makes a new one.
 */
public class BackgroundExecutor {

    private static BackgroundExecutor instance;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "background");
        t.setDaemon(true);
        return t;
    });

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) instance = new BackgroundExecutor();
        return instance;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void release() {
        synchronized (BackgroundExecutor.class) {
            if (instance == this) instance = null;
        }
        pool.shutdown();
    }
}
