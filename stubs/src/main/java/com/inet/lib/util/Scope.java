// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

/**
 * Something set for a while that {@link #close()} undoes.
 */
public interface Scope extends AutoCloseable {
    /**
     * Ends the scope.
     */
    @Override
    void close();
}
