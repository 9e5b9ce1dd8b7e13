// Stands in for the host platform (com.inet.search.tokenizers); written from the project's calls, see README.
package com.inet.search.tokenizers;

/**
 * Marks a tag whose values are ids, matched as a whole.
 */
public class GuidTokenizer implements SearchTokenizer {
    /**
     * The shared instance.
     */
    public static final GuidTokenizer INSTANCE = new GuidTokenizer();
}
