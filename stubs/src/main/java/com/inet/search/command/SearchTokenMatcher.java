// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * A search field that the index answers by other means than its own values.
 * @param <T> the id type
 */
public interface SearchTokenMatcher<T> {

}
