// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

/**
 * Stand-in for the host platform type Scope.
 */
public interface Scope extends AutoCloseable {
    void close();
}
