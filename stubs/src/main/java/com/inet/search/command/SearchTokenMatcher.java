// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Stand-in for the host platform type SearchTokenMatcher.
 */
public interface SearchTokenMatcher<T> {

}
