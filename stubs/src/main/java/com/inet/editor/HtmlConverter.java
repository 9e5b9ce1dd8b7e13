// Stands in for the host platform (com.inet.editor); written from the project's calls, see README.
package com.inet.editor;

/**
 * Stand-in for the host platform type HtmlConverter.
 */
public class HtmlConverter {
    public static String html2text( String html ) {
        return null;
    }
}
