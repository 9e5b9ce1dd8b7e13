// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

/**
 * Stand-in for the host platform type MarkDownParserOptions.
 */
public class MarkDownParserOptions {
    public MarkDownParserOptions() {
    }

    public void setExtension( MarkDownExtension extension ) {
    }
}
