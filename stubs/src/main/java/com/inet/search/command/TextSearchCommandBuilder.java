// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

/**
 * Stand-in for the host platform type TextSearchCommandBuilder.
 */
public class TextSearchCommandBuilder {
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String text ) {
    }

    public SearchCommand build() {
        return null;
    }
}
