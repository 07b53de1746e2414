package com.calnevia.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads: a pool for work off the caller's thread, and delayed tasks that can be
 * cancelled by key. A task scheduled under a key replaces the one still waiting under that key.
 */
public final class TaskExecutor {

    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private static final Map<String, Future<?>> keyedTasks = new ConcurrentHashMap<>();

    private TaskExecutor() {
    }

    public static void executeOnPool(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Runs the task on the pool after delayMs, then calls onDone with true. A null key makes a
     * task that cannot be cancelled.
     */
    public static void scheduleOnce(final String key, final Runnable runnable, long delayMs, final ResultCallback onDone) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (onDone != null) {
                    onDone.onResult(true);
                }
            }
        };
        Future<?> future = timer.schedule(new Runnable() {
            @Override
            public void run() {
                pool.execute(task);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        if (key != null) {
            Future<?> earlier = keyedTasks.put(key, future);
            if (earlier != null) {
                earlier.cancel(false);
            }
        }
    }

    /**
     * Runs a task that may take long, such as a scan, and calls onDone with true when it returns.
     */
    public static void submitLongTaskWithCallback(String key, Runnable runnable, ResultCallback onDone) {
        scheduleOnce(key, runnable, 0, onDone);
    }

    /**
     * Cancels the task waiting under key. A task already running is left to finish.
     */
    public static void cancelRepeatingTask(String key) {
        Future<?> future = keyedTasks.remove(key);
        if (future != null) {
            future.cancel(false);
        }
    }
}
