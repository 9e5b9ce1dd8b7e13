// Stands in for the host platform (com.inet.thread); written from the project's calls, see README.
package com.inet.thread;

/**
 * A held lock; {@link #close()} releases it.
 */
public interface ServerLock extends AutoCloseable {
    /**
     * Releases the lock.
     */
    @Override
    void close();
}
