// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

import com.inet.lib.json.FastStringReader;
import java.util.function.Consumer;

/**
 * Reads custom tokens while parsing and writes tokens as HTML while converting.
 */
public interface MarkDownExtension {
    /**
     * Asked at every character of inline text (outside code).
     * @param firstChar the character just read
     * @param reader the text, positioned after firstChar
     * @param tokenTarget receives the tokens read
     * @param insideHyperlink true inside the text of a link
     * @return true if input was consumed and tokens were given; the reader then stands after the input, else where
     *         it stood
     */
    boolean read( int firstChar, FastStringReader reader, Consumer<MarkDownToken> tokenTarget, boolean insideHyperlink );

    /**
     * Asked for every token before the default HTML is written.
     * @param token the token
     * @param buf the HTML
     * @return true if the token was written
     */
    boolean format( MarkDownToken token, StringBuilder buf );
}
