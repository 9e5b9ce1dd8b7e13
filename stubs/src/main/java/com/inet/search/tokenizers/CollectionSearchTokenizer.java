// Stands in for the host platform (com.inet.search.tokenizers); written from the project's calls, see README.
package com.inet.search.tokenizers;

/**
 * Marks a tag whose value is a collection; each element is a value of its own.
 */
public class CollectionSearchTokenizer implements SearchTokenizer {
    /**
     * Creates the tokenizer.
     */
    public CollectionSearchTokenizer() {
    }
}
