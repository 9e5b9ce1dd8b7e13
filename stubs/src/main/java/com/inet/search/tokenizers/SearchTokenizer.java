// Stands in for the host platform (com.inet.search.tokenizers); written from the project's calls, see README.
package com.inet.search.tokenizers;

/**
 * Says how the values of a search tag are split; the index reads the kind from the class.
 */
public interface SearchTokenizer {

}
