// Stands in for the host platform (com.inet.search.tokenizers); written from the project's calls, see README.
package com.inet.search.tokenizers;

/**
 * Marks a tag whose values are texts, searched by word prefix.
 */
public class TextSearchTokenizer implements SearchTokenizer {
    /**
     * The shared instance.
     */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();
}
