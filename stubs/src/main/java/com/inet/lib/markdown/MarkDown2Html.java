// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

import com.inet.lib.markdown.parser.MarkDownParser;
import java.util.List;

/**
 * Converts markdown to HTML: the text is split into tokens by {@link MarkDownParser}, and every token is first offered
 * to the extension's format, else written by default. Text is HTML escaped. No paragraph tags are written: line ends
 * become &lt;br&gt; (with hardbreak) and blank lines are kept as such (with emptyLine; without it, runs of blank lines
 * shrink to one).
 */
public class MarkDown2Html {
    private boolean           blankTarget;
    private boolean           hardbreak;
    private boolean           emptyLine;
    private MarkDownExtension extension;

    /**
     * Creates a converter without options and extension.
     */
    public MarkDown2Html() {
    }

    /**
     * @param on true: links open in a new window (target="_blank")
     * @return this
     */
    public MarkDown2Html blankTarget( boolean on ) {
        blankTarget = on;
        return this;
    }

    /**
     * @param on true: every line end becomes a &lt;br&gt;
     * @return this
     */
    public MarkDown2Html hardbreak( boolean on ) {
        hardbreak = on;
        return this;
    }

    /**
     * @param on true: every blank line is kept as an empty line
     * @return this
     */
    public MarkDown2Html emptyLine( boolean on ) {
        emptyLine = on;
        return this;
    }

    /**
     * @param extension reads and formats custom tokens
     * @return this
     */
    public MarkDown2Html extension( MarkDownExtension extension ) {
        this.extension = extension;
        return this;
    }

    /**
     * @param markdown the markdown text, may be null
     * @return the HTML
     */
    public String convert( String markdown ) {
        MarkDownParserOptions options = new MarkDownParserOptions();
        options.setExtension( extension );
        return convert( new MarkDownParser( markdown, options ).tokenize() );
    }

    /**
     * @param tokens the tokens of a parsed text
     * @return the HTML
     */
    public String convert( List<MarkDownToken> tokens ) {
        StringBuilder html = new StringBuilder();
        String list = null;
        boolean item = false;
        for( int i = 0; i < tokens.size(); i++ ) {
            MarkDownToken token = tokens.get( i );
            MarkDownTokenType type = token.getType();
            if( list != null && !item && type != MarkDownTokenType.ListItem ) {
                html.append( "</" ).append( list ).append( '>' );
                list = null;
            }
            if( extension != null && extension.format( token, html ) ) {
                continue;
            }
            switch( type ) {
                case Hyperlink:
                    html.append( "<a href=\"" ).append( escape( token.getReplaceText() ) ).append( '"' );
                    html.append( blankTarget ? " target=\"_blank\" rel=\"noopener noreferrer\">" : ">" );
                    break;
                case HyperlinkClose:
                    html.append( "</a>" );
                    break;
                case ListItem:
                    String marker = token.getReplaceText();
                    String kind = marker != null && !marker.isEmpty() && Character.isDigit( marker.charAt( 0 ) ) ? "ol" : "ul";
                    if( !kind.equals( list ) ) {
                        html.append( list == null ? "" : "</" + list + '>' ).append( '<' ).append( kind ).append( '>' );
                        list = kind;
                    }
                    html.append( "<li>" );
                    item = true;
                    break;
                case ListItemClose:
                    html.append( item ? "</li>" : "" );
                    item = false;
                    break;
                case Heading1: case Heading2: case Heading3: case Heading4: case Heading5: case Heading6:
                    html.append( "<h" ).append( type.ordinal() - MarkDownTokenType.Heading1.ordinal() + 1 ).append( '>' );
                    break;
                case Heading1Close: case Heading2Close: case Heading3Close: case Heading4Close: case Heading5Close: case Heading6Close:
                    html.append( "</h" ).append( type.ordinal() - MarkDownTokenType.Heading1Close.ordinal() + 1 ).append( '>' );
                    break;
                case PreCode:
                    html.append( "<pre><code>" );
                    break;
                case PreCodeClose:
                    html.append( "</code></pre>" );
                    break;
                case SoftBreak:
                case HardBreak:
                    html.append( lineBreak( tokens, i ) );
                    break;
                case Bold: case Italic: case Strike: case Code:
                    html.append( '<' ).append( tag( type ) ).append( '>' );
                    break;
                case BoldClose: case ItalicClose: case StrikeClose: case CodeClose:
                    html.append( "</" ).append( tag( MarkDownTokenType.values()[type.ordinal() - 1] ) ).append( '>' );
                    break;
                default: // Text and unformatted extension tokens
                    html.append( escape( token.toString() ) );
            }
        }
        html.append( item ? "</li>" : "" ).append( list == null ? "" : "</" + list + '>' );
        return html.toString();
    }

    /**
     * The HTML of the line break at the index: breaks at the end are left out, and so is the last break before a
     * block (heading, list item, code); without emptyLine only two breaks of a run are kept.
     */
    private String lineBreak( List<MarkDownToken> tokens, int i ) {
        int start = i;
        while( start > 0 && isBreak( tokens.get( start - 1 ) ) ) {
            start--;
        }
        int end = i + 1;
        while( end < tokens.size() && isBreak( tokens.get( end ) ) ) {
            end++;
        }
        if( end == tokens.size() ) {
            return "";
        }
        int count = end - start;
        MarkDownTokenType next = tokens.get( end ).getType();
        if( next == MarkDownTokenType.ListItem || next == MarkDownTokenType.PreCode
            || ( next.ordinal() >= MarkDownTokenType.Heading1.ordinal() && next.ordinal() <= MarkDownTokenType.Heading6.ordinal() ) ) {
            count--;
        }
        int index = i - start;
        if( index >= count || ( !emptyLine && index >= 2 ) ) {
            return "";
        }
        return count == 1 && !hardbreak && tokens.get( i ).getType() == MarkDownTokenType.SoftBreak ? "\n" : "<br>";
    }

    private static boolean isBreak( MarkDownToken token ) {
        return token.getType() == MarkDownTokenType.SoftBreak || token.getType() == MarkDownTokenType.HardBreak;
    }

    private static String tag( MarkDownTokenType type ) {
        switch( type ) {
            case Bold:
                return "strong";
            case Italic:
                return "em";
            case Strike:
                return "del";
            default:
                return "code";
        }
    }

    /**
     * Escapes the HTML special characters.
     */
    private static String escape( String text ) {
        if( text == null ) {
            return "";
        }
        StringBuilder buf = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&':
                    buf.append( "&amp;" );
                    break;
                case '<':
                    buf.append( "&lt;" );
                    break;
                case '>':
                    buf.append( "&gt;" );
                    break;
                case '"':
                    buf.append( "&quot;" );
                    break;
                case '\'':
                    buf.append( "&#39;" );
                    break;
                default:
                    buf.append( c );
            }
        }
        return buf.toString();
    }
}
