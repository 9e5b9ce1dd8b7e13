// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Names a search (for paging in the host); kept only.
 */
public class SearchID {
    private final String id;

    /**
     * @param id the id
     */
    public SearchID( String id ) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
