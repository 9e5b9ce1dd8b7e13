// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

/**
 * Data types of search tags: Date values are times in milliseconds; StringMap values are keys whose display texts
 * come from {@link SearchTag#getMapData()}.
 */
public enum SearchDataType {
    Date, StringMap;
}
