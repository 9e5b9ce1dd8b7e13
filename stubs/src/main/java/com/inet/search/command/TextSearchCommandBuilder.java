// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

/**
 * Builds a search command from typed text: words (searched by prefix in the full text tags), "quoted phrases" and
 * field:value or field:"quoted value" terms, where field is a tag or field name or display name of the index.
 */
public class TextSearchCommandBuilder {
    private final IndexSearchEngine<?> engine;
    private final String               text;

    /**
     * @param engine the index whose field names are known, may be null
     * @param text the typed text, may be null
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String text ) {
        this.engine = engine;
        this.text = text == null ? "" : text;
    }

    /**
     * @return the command with one expression per term
     */
    public SearchCommand build() {
        AndSearchExpression and = new AndSearchExpression();
        int len = text.length();
        int pos = 0;
        while( pos < len ) {
            if( Character.isWhitespace( text.charAt( pos ) ) ) {
                pos++;
                continue;
            }
            if( text.charAt( pos ) == '"' ) {
                int end = text.indexOf( '"', pos + 1 );
                end = end < 0 ? len : end;
                String phrase = text.substring( pos + 1, end ).trim();
                if( !phrase.isEmpty() ) {
                    and.add( new PhraseSearchExpression( null, phrase ) );
                }
                pos = end + 1;
                continue;
            }
            int colon = text.indexOf( ':', pos );
            String field = colon > pos && engine != null ? engine.getFieldName( text.substring( pos, colon ).trim() ) : null;
            if( field != null ) {
                pos = colon + 1;
                int end;
                String value;
                if( pos < len && text.charAt( pos ) == '"' ) {
                    end = text.indexOf( '"', pos + 1 );
                    end = end < 0 ? len : end;
                    value = text.substring( pos + 1, end );
                    end++;
                } else {
                    end = wordEnd( pos );
                    value = text.substring( pos, end );
                }
                and.add( new SearchCondition( field, SearchCondition.SearchTermOperator.StartsWith, value ) );
                pos = end;
                continue;
            }
            int end = wordEnd( pos );
            String word = trimPunctuation( text.substring( pos, end ) );
            if( !word.isEmpty() ) {
                and.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, word ) );
            }
            pos = end;
        }
        return new SearchCommand( and );
    }

    /**
     * Returns the end of the word that starts at the position.
     */
    private int wordEnd( int pos ) {
        while( pos < text.length() && !Character.isWhitespace( text.charAt( pos ) ) ) {
            pos++;
        }
        return pos;
    }

    /**
     * Removes leading and trailing characters that are no letters or digits.
     */
    private static String trimPunctuation( String word ) {
        int start = 0;
        int end = word.length();
        while( start < end && !Character.isLetterOrDigit( word.charAt( start ) ) ) {
            start++;
        }
        while( end > start && !Character.isLetterOrDigit( word.charAt( end - 1 ) ) ) {
            end--;
        }
        return word.substring( start, end );
    }
}
