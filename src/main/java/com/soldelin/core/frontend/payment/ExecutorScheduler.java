/*
 * Implements Scheduler with one lazily created daemon thread that runs delayed tasks, and a
 * monotonic millisecond clock.
 */
package com.soldelin.core.frontend.payment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ExecutorScheduler implements Scheduler {
    private ScheduledExecutorService executor;

    @Override
    public synchronized Cancellable schedule(Runnable r, long inMs) {
        // The executor is created on the first schedule call, and synchronized keeps concurrent
        // first calls from making two executors.
        if (null == executor) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "PaymentScheduler");
                // Daemon, so pending tasks do not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            });
        }
        final ScheduledFuture<?> future = executor.schedule(r, inMs, TimeUnit.MILLISECONDS);
        // cancel(false) stops a task that has not started but does not interrupt one that is
        // already running.
        return () -> future.cancel(false);
    }

    @Override
    public long nowInMs() {
        // nanoTime has no fixed origin, so only differences are meaningful; for example,
        // 1,500,000,000 ns gives 1500 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
