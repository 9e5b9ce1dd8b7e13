// Stands in for the host platform (com.inet.thread.timer); written from the project's calls, see README.
package com.inet.thread.timer;

import java.util.concurrent.Future;

/**
 * A task for the {@link DefaultTimer}.
 */
public abstract class DefaultTimerTask {
    private volatile Future<?> future;

    private volatile boolean   cancelled;

    /**
     * Does the work of the task.
     * @throws Throwable any error; it is logged
     */
    public void runImpl() throws Throwable {
    }

    /**
     * Cancels the task: it does not run again.
     * @return true if it was not cancelled before
     */
    public boolean cancel() {
        boolean was = cancelled;
        cancelled = true;
        Future<?> f = future;
        if( f != null ) {
            f.cancel( false );
        }
        return !was;
    }

    /**
     * Binds the task to its schedule.
     * @param future the scheduled run
     */
    void setFuture( Future<?> future ) {
        this.future = future;
        if( cancelled ) {
            future.cancel( false );
        }
    }

    /**
     * Runs the task unless it is cancelled.
     */
    void run() {
        if( cancelled ) {
            return;
        }
        try {
            runImpl();
        } catch( Throwable t ) {
            System.err.println( "Timer task " + getClass().getName() + " failed:" );
            t.printStackTrace();
        }
    }
}
