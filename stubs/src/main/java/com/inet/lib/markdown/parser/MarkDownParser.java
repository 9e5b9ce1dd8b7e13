// Stands in for the host platform (com.inet.lib.markdown.parser); written from the project's calls, see README.
package com.inet.lib.markdown.parser;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownExtension;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a markdown text into tokens. Blocks: fenced code (```), headings (# … ######), list items (-, *, + or 1.)
 * and lines; every line end outside these blocks gives a SoftBreak (a HardBreak after two spaces or a backslash).
 * Inline: `code`, **bold**, __bold__, *italic*, _italic_, ~~strike~~, [text](url), bare http(s)/ftp/www addresses and
 * backslash escapes; at every other character the extension is asked first.
 */
public class MarkDownParser {
    private static final Pattern HEADING = Pattern.compile( "(#{1,6})[ \\t]+(.*?)[ \\t]*" );
    private static final Pattern LIST    = Pattern.compile( "[ \\t]*([-*+]|\\d{1,9}[.)])[ \\t]+(.*)" );
    private static final Pattern URL     = Pattern.compile( "(?i)(?:https?://|ftp://|www\\.)[^\\s<>\"]+" );

    private final String            text;
    private final MarkDownExtension extension;
    private List<MarkDownToken>     tokens;

    /**
     * @param text the markdown text, may be null
     * @param options the options with the extension, may be null
     */
    public MarkDownParser( String text, MarkDownParserOptions options ) {
        this.text = text == null ? "" : text.replace( "\r\n", "\n" ).replace( '\r', '\n' );
        this.extension = options == null ? null : options.getExtension();
    }

    /**
     * @return the tokens of the text (a new mutable list)
     */
    public List<MarkDownToken> tokenize() {
        tokens = new ArrayList<>();
        String[] lines = text.split( "\n", -1 );
        for( int i = 0; i < lines.length; i++ ) {
            String line = lines[i];
            if( line.stripLeading().startsWith( "```" ) ) {
                i = codeBlock( lines, i );
                continue;
            }
            Matcher m = HEADING.matcher( line );
            if( m.matches() ) {
                MarkDownTokenType open = MarkDownTokenType.values()[MarkDownTokenType.Heading1.ordinal() + m.group( 1 ).length() - 1];
                tokens.add( new Token( open, m.group( 1 ) ) );
                inline( m.group( 2 ), false );
                tokens.add( new Token( MarkDownTokenType.values()[MarkDownTokenType.Heading1Close.ordinal() + m.group( 1 ).length() - 1], "" ) );
                continue;
            }
            m = LIST.matcher( line );
            if( m.matches() ) {
                tokens.add( new Token( MarkDownTokenType.ListItem, m.group( 1 ) ) );
                inline( m.group( 2 ), false );
                tokens.add( new Token( MarkDownTokenType.ListItemClose, "" ) );
                continue;
            }
            boolean hard = i < lines.length - 1 && ( line.endsWith( "  " ) || line.endsWith( "\\" ) );
            inline( hard ? line.substring( 0, line.endsWith( "\\" ) ? line.length() - 1 : line.length() ).stripTrailing() : line, false );
            if( i < lines.length - 1 ) {
                tokens.add( new Token( hard ? MarkDownTokenType.HardBreak : MarkDownTokenType.SoftBreak, "\n" ) );
            }
        }
        return tokens;
    }

    /**
     * Reads a fenced code block that starts on the line; text after the closing fence is parsed as a line of its own.
     * @return the index of the last line read
     */
    private int codeBlock( String[] lines, int i ) {
        String line = lines[i].stripLeading().substring( 3 );
        String language = "";
        List<String> code = new ArrayList<>();
        int j = i;
        int close = line.indexOf( "```" );
        if( close < 0 ) {
            if( line.trim().matches( "[\\w.+#-]*" ) ) {
                language = line.trim();
            } else {
                code.add( line );
            }
            for( j = i + 1; j < lines.length; j++ ) {
                close = lines[j].indexOf( "```" );
                if( close >= 0 ) {
                    line = lines[j];
                    break;
                }
                code.add( lines[j] );
            }
        }
        if( close > 0 && !line.substring( 0, close ).isBlank() ) {
            code.add( line.substring( 0, close ) );
        }
        tokens.add( new Token( MarkDownTokenType.PreCode, language ) );
        tokens.add( new TextMarkDownToken( String.join( "\n", code ) ) );
        tokens.add( new Token( MarkDownTokenType.PreCodeClose, "" ) );
        if( close < 0 ) {
            return lines.length - 1;
        }
        String rest = line.substring( close + 3 );
        if( !rest.isBlank() ) {
            lines[j] = rest;
            return j - 1;
        }
        return j;
    }

    /**
     * Adds the inline tokens of a text.
     */
    private void inline( String s, boolean insideLink ) {
        StringBuilder buf = new StringBuilder();
        Consumer<MarkDownToken> target = token -> {
            flush( buf );
            tokens.add( token );
        };
        FastStringReader reader = new FastStringReader( s );
        while( true ) {
            int pos = reader.getIndexPosition();
            int c = reader.read();
            if( c < 0 ) {
                break;
            }
            int end = -1;
            if( c == '\\' && pos + 1 < s.length() && "\\`*_~[]()#+-.!<>{}|:@\"'".indexOf( s.charAt( pos + 1 ) ) >= 0 ) {
                buf.append( s.charAt( pos + 1 ) );
                end = pos + 2;
            } else if( c == '`' ) {
                end = codeSpan( s, pos, buf );
            } else if( extension != null && extension.read( c, reader, target, insideLink ) ) {
                continue;
            } else if( c == '[' && !insideLink ) {
                end = link( s, pos, buf );
            } else if( !insideLink && "hHfFwW".indexOf( c ) >= 0 && ( pos == 0 || !Character.isLetterOrDigit( s.charAt( pos - 1 ) ) ) ) {
                end = bareUrl( s, pos, buf );
            } else if( c == '*' || c == '_' || c == '~' ) {
                end = emphasis( s, pos, buf, insideLink );
            }
            if( end > 0 ) {
                reader.setIndexPosition( end );
            } else {
                reader.setIndexPosition( pos + 1 );
                buf.append( (char)c );
            }
        }
        flush( buf );
    }

    private void flush( StringBuilder buf ) {
        if( buf.length() > 0 ) {
            tokens.add( new TextMarkDownToken( buf.toString() ) );
            buf.setLength( 0 );
        }
    }

    /**
     * `code` with a run of backticks closed by the same run.
     * @return the end, or -1
     */
    private int codeSpan( String s, int pos, StringBuilder buf ) {
        int n = pos;
        while( n < s.length() && s.charAt( n ) == '`' ) {
            n++;
        }
        String run = s.substring( pos, n );
        int close = s.indexOf( run, n );
        if( close < 0 ) {
            buf.append( run );
            return n;
        }
        String code = s.substring( n, close );
        if( code.length() > 1 && code.startsWith( " " ) && code.endsWith( " " ) ) {
            code = code.substring( 1, code.length() - 1 );
        }
        flush( buf );
        tokens.add( new Token( MarkDownTokenType.Code, "`" ) );
        tokens.add( new TextMarkDownToken( code ) );
        tokens.add( new Token( MarkDownTokenType.CodeClose, "`" ) );
        return close + run.length();
    }

    /**
     * [text](url) with an http(s), ftp, mailto or relative address.
     * @return the end, or -1
     */
    private int link( String s, int pos, StringBuilder buf ) {
        int close = s.indexOf( ']', pos + 1 );
        if( close < 0 || close + 1 >= s.length() || s.charAt( close + 1 ) != '(' ) {
            return -1;
        }
        int depth = 0;
        int end = close + 2;
        for( ; end < s.length(); end++ ) {
            char ch = s.charAt( end );
            if( ch == '(' ) {
                depth++;
            } else if( ch == ')' && depth-- == 0 ) {
                break;
            }
        }
        if( end >= s.length() ) {
            return -1;
        }
        String url = s.substring( close + 2, end ).trim();
        int space = url.indexOf( ' ' );
        url = space > 0 ? url.substring( 0, space ) : url;
        String lower = url.toLowerCase( Locale.ROOT );
        int colon = lower.indexOf( ':' );
        boolean safe = lower.startsWith( "http://" ) || lower.startsWith( "https://" ) || lower.startsWith( "ftp://" ) || lower.startsWith( "mailto:" )
            || colon < 0 || lower.substring( 0, colon ).matches( ".*[/?#].*" );
        if( url.isEmpty() || !safe ) {
            return -1;
        }
        String label = s.substring( pos + 1, close );
        flush( buf );
        tokens.add( new Token( MarkDownTokenType.Hyperlink, url ) );
        inline( label.isEmpty() ? url : label, true );
        tokens.add( new Token( MarkDownTokenType.HyperlinkClose, url ) );
        return end + 1;
    }

    /**
     * A bare http(s), ftp or www. address; closing punctuation is left out.
     * @return the end, or -1
     */
    private int bareUrl( String s, int pos, StringBuilder buf ) {
        Matcher m = URL.matcher( s ).region( pos, s.length() );
        if( !m.lookingAt() ) {
            return -1;
        }
        String url = m.group();
        while( true ) {
            char last = url.charAt( url.length() - 1 );
            boolean openParen = url.chars().filter( ch -> ch == '(' ).count() >= url.chars().filter( ch -> ch == ')' ).count();
            if( ".,;:!?'*_~".indexOf( last ) >= 0 || ( last == ')' && !openParen ) ) {
                url = url.substring( 0, url.length() - 1 );
            } else {
                break;
            }
        }
        if( url.endsWith( "//" ) || url.equalsIgnoreCase( "www." ) ) {
            return -1;
        }
        String href = url.regionMatches( true, 0, "www.", 0, 4 ) ? "http://" + url : url;
        flush( buf );
        tokens.add( new Token( MarkDownTokenType.Hyperlink, href ) );
        tokens.add( new TextMarkDownToken( url ) );
        tokens.add( new Token( MarkDownTokenType.HyperlinkClose, href ) );
        return pos + url.length();
    }

    /**
     * **bold**, __bold__, *italic*, _italic_ (not inside words) and ~~strike~~.
     * @return the end, or -1
     */
    private int emphasis( String s, int pos, StringBuilder buf, boolean insideLink ) {
        char c = s.charAt( pos );
        String delim = pos + 1 < s.length() && s.charAt( pos + 1 ) == c ? "" + c + c : "" + c;
        int start = pos + delim.length();
        if( ( c == '~' && delim.length() == 1 ) || start >= s.length() || Character.isWhitespace( s.charAt( start ) )
            || ( c == '_' && pos > 0 && Character.isLetterOrDigit( s.charAt( pos - 1 ) ) ) ) {
            return -1;
        }
        int close = -1;
        for( int j = start + 1; j + delim.length() <= s.length(); j++ ) {
            if( !s.startsWith( delim, j ) || Character.isWhitespace( s.charAt( j - 1 ) ) ) {
                continue;
            }
            int after = j + delim.length();
            if( delim.length() == 1 && after < s.length() && s.charAt( after ) == c ) {
                j++; // part of a double delimiter
                continue;
            }
            if( delim.length() == 2 && after < s.length() && s.charAt( after ) == c ) {
                j++; // ***: the inner one closes an italic
                after++;
            }
            if( c == '_' && after < s.length() && Character.isLetterOrDigit( s.charAt( after ) ) ) {
                continue;
            }
            close = j;
            break;
        }
        if( close < 0 ) {
            return -1;
        }
        MarkDownTokenType type = c == '~' ? MarkDownTokenType.Strike : delim.length() == 2 ? MarkDownTokenType.Bold : MarkDownTokenType.Italic;
        flush( buf );
        tokens.add( new Token( type, delim ) );
        inline( s.substring( start, close ), insideLink );
        tokens.add( new Token( MarkDownTokenType.values()[type.ordinal() + 1], delim ) );
        return close + delim.length();
    }

    /**
     * A token of a kind other than text.
     */
    private static class Token implements MarkDownToken {
        private final MarkDownTokenType type;
        private final String            text;

        Token( MarkDownTokenType type, String text ) {
            this.type = type;
            this.text = text;
        }

        @Override
        public MarkDownTokenType getType() {
            return type;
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
}
