// Stands in for the host platform (com.inet.thread); written from the project's calls, see README.
package com.inet.thread;

/**
 * Stand-in for the host platform type ServerLock.
 */
public interface ServerLock extends AutoCloseable {
    void close();
}
