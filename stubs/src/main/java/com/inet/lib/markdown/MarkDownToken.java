// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

/**
 * A token of a parsed markdown text; toString() gives its text.
 */
public interface MarkDownToken {
    /**
     * @return the kind of token
     */
    MarkDownTokenType getType();

    /**
     * @return the text that stands for the token in the source: the text, the link address, the list marker, the
     *         code language or the extension's replacement
     */
    String getReplaceText();
}
