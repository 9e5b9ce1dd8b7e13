// Stands in for the host platform (com.inet.thread.timer); written from the project's calls, see README.
package com.inet.thread.timer;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared timer: runs {@link DefaultTimerTask}s on daemon threads.
 */
public class DefaultTimer {
    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final ScheduledThreadPoolExecutor executor;

    private DefaultTimer() {
        executor = new ScheduledThreadPoolExecutor( 2, r -> {
            Thread thread = new Thread( r, "DefaultTimer" );
            thread.setDaemon( true );
            return thread;
        } );
        executor.setRemoveOnCancelPolicy( true );
    }

    /**
     * Returns the timer.
     * @return the only instance
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a task after a delay and then repeatedly.
     * @param task the task
     * @param delay the delay in milliseconds
     * @param period the time between runs in milliseconds
     */
    public void schedule( DefaultTimerTask task, long delay, long period ) {
        task.setFuture( executor.scheduleWithFixedDelay( task::run, Math.max( 0, delay ), period, TimeUnit.MILLISECONDS ) );
    }

    /**
     * Runs a task once after a delay.
     * @param task the task
     * @param delay the delay in milliseconds
     */
    public void schedule( DefaultTimerTask task, long delay ) {
        task.setFuture( executor.schedule( task::run, Math.max( 0, delay ), TimeUnit.MILLISECONDS ) );
    }
}
