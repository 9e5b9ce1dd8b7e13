// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.Date;

/**
 * Stand-in for the host platform type SearchDataType.
 */
public enum SearchDataType {
    Date, StringMap;
}
