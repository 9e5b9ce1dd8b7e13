// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

/**
 * Stand-in for the host platform type IdType.
 */
public class IdType<T> {
    public static <T> IdType<T> series( Class<T> type ) {
        return null;
    }
}
