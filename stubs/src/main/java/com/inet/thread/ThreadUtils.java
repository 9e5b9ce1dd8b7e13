// Stands in for the host platform (com.inet.thread); written from the project's calls, see README.
package com.inet.thread;

/**
 * Stand-in for the host platform type ThreadUtils.
 */
public class ThreadUtils {
    public static ServerLock getReadLock( Object key ) {
        return null;
    }

    public static ServerLock getWriteLock( Object key ) {
        return null;
    }
}
