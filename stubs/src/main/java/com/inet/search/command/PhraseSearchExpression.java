// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Stand-in for the host platform type PhraseSearchExpression.
 */
public class PhraseSearchExpression implements SearchExpression {
    public String getLeftOperand() {
        return null;
    }

    public String getPhrase() {
        return null;
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Phrase;
    }
}
