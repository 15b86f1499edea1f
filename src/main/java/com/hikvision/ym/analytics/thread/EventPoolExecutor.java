/*
 * Process-wide singleton, created when the class loads, that hands runnables to a fixed pool of
 * two threads. Extra tasks wait in the pool's queue until a thread is free.
 */
package com.hikvision.ym.analytics.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The small thread pool the analytics tasks run on.
 */
public class EventPoolExecutor {
    private static final EventPoolExecutor INSTANCE = new EventPoolExecutor();
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    private EventPoolExecutor() {
    }

    public static EventPoolExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
