// Stands in for the host platform (com.inet.file); written from the project's calls, see README.
package com.inet.file;

/**
 * Stand-in for the host platform type CombinedFileDescription.
 */
public class CombinedFileDescription {
    public CombinedFileDescription( String module, String key, FileCombiner.CombinedFile file ) {
    }

    public CombinedFileDescription( String module, int priority, String key, FileCombiner.CombinedFile file ) {
    }
}
