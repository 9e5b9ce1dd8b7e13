// Stands in for the host platform (com.inet.search.tokenizers); written from the project's calls, see README.
package com.inet.search.tokenizers;

/**
 * Stand-in for the host platform type CollectionSearchTokenizer.
 */
public class CollectionSearchTokenizer implements SearchTokenizer {
    public CollectionSearchTokenizer() {
    }
}
