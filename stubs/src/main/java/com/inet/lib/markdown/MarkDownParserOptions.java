// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

/**
 * The options of the markdown parser: the extension that reads custom tokens.
 */
public class MarkDownParserOptions {
    private MarkDownExtension extension;

    /**
     * Creates options without extension.
     */
    public MarkDownParserOptions() {
    }

    /**
     * @param extension the extension, asked first at every character of the text
     */
    public void setExtension( MarkDownExtension extension ) {
        this.extension = extension;
    }

    /**
     * Returns the extension (stand-in internal, read by the parser).
     * @return the extension or null
     */
    public MarkDownExtension getExtension() {
        return extension;
    }
}
