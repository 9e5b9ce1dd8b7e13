// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * A quoted phrase that a value must contain.
 */
public class PhraseSearchExpression implements SearchExpression {
    private final String field;
    private final String phrase;

    /**
     * @param field the tag name, null for the full text tags
     * @param phrase the phrase
     */
    PhraseSearchExpression( String field, String phrase ) {
        this.field = field;
        this.phrase = phrase;
    }

    /**
     * @return the tag name, null for the full text tags
     */
    public String getLeftOperand() {
        return field;
    }

    /**
     * @return the phrase
     */
    public String getPhrase() {
        return phrase;
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Phrase;
    }
}
