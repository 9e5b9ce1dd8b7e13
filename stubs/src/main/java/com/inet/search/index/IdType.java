// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

/**
 * The id type of an index; kept only.
 * @param <T> the id type
 */
public class IdType<T> {
    private final Class<T> type;

    private IdType( Class<T> type ) {
        this.type = type;
    }

    /**
     * @param type the id class
     * @param <T> the id type
     * @return the id type
     */
    public static <T> IdType<T> series( Class<T> type ) {
        return new IdType<>( type );
    }
}
