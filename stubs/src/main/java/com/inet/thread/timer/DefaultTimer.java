// Stands in for the host platform (com.inet.thread.timer); written from the project's calls, see README.
package com.inet.thread.timer;

/**
 * Stand-in for the host platform type DefaultTimer.
 */
public class DefaultTimer {
    public static DefaultTimer getInstance() {
        return null;
    }

    public void schedule( DefaultTimerTask task, long delay, long period ) {
    }

    public void schedule( DefaultTimerTask task, long delay ) {
    }
}
