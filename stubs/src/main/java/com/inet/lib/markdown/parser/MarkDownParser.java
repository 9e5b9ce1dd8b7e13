// Stands in for the host platform (com.inet.lib.markdown.parser); written from the project's calls, see README.
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import java.util.List;

/**
 * Stand-in for the host platform type MarkDownParser.
 */
public class MarkDownParser {
    public MarkDownParser( String text, MarkDownParserOptions options ) {
    }

    public List<MarkDownToken> tokenize() {
        return null;
    }
}
