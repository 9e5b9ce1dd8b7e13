// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

/**
 * A plain text token.
 */
public class TextMarkDownToken implements MarkDownToken {
    private final String text;

    /**
     * Creates a text token.
     * @param text the plain text
     */
    public TextMarkDownToken( String text ) {
        this.text = text;
    }

    @Override
    public MarkDownTokenType getType() {
        return MarkDownTokenType.Text;
    }

    @Override
    public String getReplaceText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
