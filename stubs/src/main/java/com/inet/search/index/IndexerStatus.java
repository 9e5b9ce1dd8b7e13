// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

/**
 * The state of the indexer of a search index.
 */
public class IndexerStatus {
    private final boolean running;
    private final long    indexed;
    private final long    toBeIndexed;
    private final String  statistics;

    IndexerStatus( boolean running, long indexed, long toBeIndexed, String statistics ) {
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
        this.statistics = statistics;
    }

    /**
     * @return true while a reindex runs
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return the count of entries indexed by the running or last reindex
     */
    public long getIndexed() {
        return indexed;
    }

    /**
     * @return the count of entries still to index; not known in advance, so 0
     */
    public long getToBeIndexed() {
        return toBeIndexed;
    }

    /**
     * @return a short text about the index
     */
    public String getStatistics() {
        return statistics;
    }
}
