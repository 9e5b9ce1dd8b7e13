// Stands in for the host platform (com.inet.thread.timer); written from the project's calls, see README.
package com.inet.thread.timer;

/**
 * Stand-in for the host platform type DefaultTimerTask.
 */
public abstract class DefaultTimerTask {
    public void runImpl() throws Throwable {
    }

    public boolean cancel() {
        return false;
    }
}
