// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

/**
 * Stand-in for the host platform type IndexerStatus.
 */
public class IndexerStatus {
    public boolean isRunning() {
        return false;
    }

    public long getIndexed() {
        return 0;
    }

    public long getToBeIndexed() {
        return 0;
    }

    public String getStatistics() {
        return null;
    }
}
