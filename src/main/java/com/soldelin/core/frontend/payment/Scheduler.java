/*
 * Contract for running a task after a millisecond delay, with a cancel handle and a clock.
 */
package com.soldelin.core.frontend.payment;

@SuppressWarnings("unused")
public interface Scheduler {
    Cancellable schedule(Runnable r, long inMs);

    long nowInMs();

    interface Cancellable {
        void cancel();
    }
}
