/*
 * Renders markdown message text as HTML, with search matches wrapped in a searchhighlight span and
 * the output trimmed to the lines around the first match. The constructor parses the search string
 * against the message search engine, collects its text phrases recursively and compiles them into
 * one pattern that both helpers share. The converter first blanks tokens outside a window of lines
 * around the first match, or keeps the first three lines when there are no phrases. Its extension
 * wraps matches inside each Text token and renders hyperlinks as plain spans.
 */
package com.inet.cowork.server.search;

import com.inet.cowork.server.CoWorkMarkDown;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.markdown.MarkDownExtension;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.TextMarkDownToken;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Highlights search terms in text as HTML.
 */
public class SearchHighlighter
{
    /**
     * Case-insensitive alternation of the collected phrases; null when the search yields none,
     * which switches both helpers to their fallback behaviour.
     */
    private final Pattern highlightPattern;

    private final HighlightMarkDownExtension extension;

    private final MarkDown2Html converter;

    /**
     * Create a new highlighter for the specified search string.
     * 
     * @param searchText the search text
     */
    public SearchHighlighter( String searchText )
    {
        HashSet<String> phrases = new HashSet<>();
        collectPhrases( phrases,
                        new TextSearchCommandBuilder( CoWorkSearch.getInstance().getMessageSearchEngine(), searchText ).build().getSearchExpression() );
        // Each phrase is quoted so regex characters match literally, e.g. phrases foo and a.b give
        // \Qfoo\E|\Qa.b\E; the order follows HashSet iteration.
        if( phrases.size() > 0 )
        {
            StringBuilder pattern = new StringBuilder();
            for( String phrase : phrases )
            {
                if( pattern.length() > 0 )
                {
                    pattern.append( '|' );
                }
                pattern.append( Pattern.quote( phrase ) );
            }
            // a match must start at the beginning or after one of these boundary characters:
            // - line breaks, tab, space and non-breaking space
            // - any of /[-:\.!?_<>§$%&,#'´`^|+*~"\/\\()\[\]={};@]/
            String boundary = "[:\n\r\t\u00A0 \\.!?_<>§$%&,#'\u00B4`\\^|+*~\"/\\\\()\\[\\]={};@-]";
            // The lookbehind anchors only the start of a match, so foo is highlighted in "foobar"
            // but not in "barfoo"; without MULTILINE, ^ means only the input start, and later
            // lines rely on \n being a boundary character.
            highlightPattern = Pattern.compile( "(?<=^|" + boundary + ")(" + pattern + ")", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
        }
        else
        {
            highlightPattern = null;
        }
        // Both helpers get the same pattern, so Text tokens are highlighted with exactly the regex
        // that picks the line window.
        extension = new HighlightMarkDownExtension( highlightPattern );
        converter = new HighlightingHtmlConverter( highlightPattern ).blankTarget( true ).hardbreak( true ).emptyLine( true ).extension( extension );
    }

    /**
     * Extract all phrases from the given expression.
     * 
     * @param phrases container to record each phrase once
     * @param expressions the expressions to be scanned
     */
    private static void collectPhrases( @Nonnull HashSet<String> phrases, @Nonnull List<SearchExpression> expressions )
    {
        // And and Or expressions are cast to lists of subexpressions and walked recursively, so
        // phrases at any depth are collected.
        for( SearchExpression expression : expressions )
        {
            switch( expression.getType() )
            {
                case And :
                case Or :
                    collectPhrases( phrases, (List<SearchExpression>)expression );
                    break;
                case Phrase :
                    phrases.add( ((PhraseSearchExpression)expression).getPhrase() );
                    break;
                case Condition :
                    SearchCondition condition = (SearchCondition)expression;
                    String field = condition.getLeftOperand();
                    // Only conditions without a field or on the "text" field count; conditions on
                    // other fields act as filters and are never highlighted.
                    if( field == null || field.equals( "text" ) )
                    {
                        Object value = condition.getRightOperand();
                        if( value != null )
                        {
                            String text = value.toString();
                            if( !text.isBlank() )
                            {
                                phrases.add( text );
                            }
                        }
                    }
                default :
                    break;
            }
        }
    }

    /**
     * Converts given text to HTML.
     * 
     * @param text the string to convert
     * @return given text formated in HTML
     */
    public String highlight( String text )
    {
        // Uses the converter built for this search string, so one highlighter serves exactly one
        // search.
        return converter.convert( text );
    }

    /**
     * Markdown extension that delegates to {@link CoWorkMarkDown#EXTENSION} and adds the highlighting.
     */
    private static class HighlightMarkDownExtension implements MarkDownExtension
    {
        private final Pattern pattern;

        HighlightMarkDownExtension( Pattern pattern )
        {
            this.pattern = pattern;
        }

        /**
         * {@inheritDoc}
         * <p>
         * This implementation simply forwards to {@link CoWorkMarkDown#EXTENSION}.
         */
        public boolean read( int character, FastStringReader reader, Consumer<MarkDownToken> output,
                             boolean insideHyperlink )
        {
            // Parsing is left entirely to the CoWork extension; only formatting differs.
            return CoWorkMarkDown.EXTENSION.read( character, reader, output, insideHyperlink );
        }

        /**
         * {@inheritDoc}
         * <p>
         * This implementation renders links as plain spans and applies highlighting HTML
         * to every text token. All other tokens are formatted by {@link CoWorkMarkDown#EXTENSION}.
         */
        public boolean format( @Nonnull MarkDownToken t, @Nonnull StringBuilder buffer )
        {
            switch( t.getType() )
            {
                case Text :
                    // Without a pattern, text falls through to the CoWork extension's formatting
                    // at the end of the method.
                    if( pattern == null )
                    {
                        break;
                    }

                    String text = t.toString();
                    // Empty text writes nothing and is reported as handled; the converter below
                    // turns trimmed tokens into such empty texts.
                    if( text.length() == 0 )
                    {
                        return true;
                    }
                    int index = 0;
                    Matcher matcher = pattern.matcher( text );
                    // Each match is wrapped in a span, and the text between matches is
                    // HTML-encoded separately; e.g. "see foo here" becomes "see ", a span holding
                    // "foo", then " here".
                    while( matcher.find() )
                    {
                        int start = matcher.start();
                        int end = matcher.end();
                        buffer.append( StringFunctions.encodeHTML( text.substring( index, start ), false ) );
                        buffer.append( "<span class='searchhighlight'>" );
                        buffer.append( StringFunctions.encodeHTML( text.substring( start, end ), false ) );
                        buffer.append( "</span>" );
                        index = end;
                    }
                    buffer.append( StringFunctions.encodeHTML( text.substring( index ), false ) );
                    return true;
                case Hyperlink :
                    // Links render as a plain span that the HyperlinkClose case closes, so the
                    // output has no anchor element.
                    buffer.append( "<span class=\"link\">" );
                    return true;
                case HyperlinkClose :
                    buffer.append( "</span>" );
                    return true;
                default :
                    break;
            }
            // Every token not handled above, and Text when there is no pattern, is formatted by
            // the CoWork extension, whose return value is passed on.
            return CoWorkMarkDown.EXTENSION.format( t, buffer );
        }
    }

    /**
     * A markdown to HTML converter that trims parts not directly around the first match of the search pattern.
     */
    private static class HighlightingHtmlConverter extends MarkDown2Html
    {
        private final Pattern pattern;

        /**
         * Creates a new converter.
         * 
         * @param pattern The highlight pattern to match.
         *            If this pattern is {@code null} only the first lines will be returned
         */
        HighlightingHtmlConverter( @Nullable Pattern pattern )
        {
            this.pattern = pattern;
        }

        @Override
        public String convert( @Nonnull List<MarkDownToken> tokens )
        {
            // line counts finished lines; first and last bound the window of lines to keep, and
            // tokens on other lines are replaced by empty Text tokens. The list passed in is
            // changed in place, so it must be mutable.
            int line = 0;
            int first = 0;
            int last = 0;
            boolean isHighlightingStarted = false;
            boolean isPreCode = false;
            // With no pattern the window 0 to 2 is set up front, keeping three lines, and the
            // pattern is never used.
            if( pattern == null )
            {
                isHighlightingStarted = true;
                last = 2; // keep only the first lines
            }
            for( int pos = 0, count = tokens.size(); pos < count; pos++ )
            {
                MarkDownToken token = tokens.get( pos );
                switch( token.getType() )
                {
                    case Text :
                        if( !isHighlightingStarted )
                        {
                            String text = token.toString();
                            Matcher matcher = pattern.matcher( text );
                            if( matcher.find() )
                            {
                                isHighlightingStarted = true;
                                first = line - 1;
                                last = line + 1;
                                // Inside a code block a single Text token spans many lines, so the
                                // token itself is cut to the match line plus one line on each
                                // side, and the window is narrowed by each line kept inside the
                                // token. E.g. "a\nb\nfoo\nc\nd" with foo at 4 gives begin 2 and
                                // end 9, leaving "b\nfoo\nc".
                                if( isPreCode )
                                {
                                    // trim current block code using newlines before a match
                                    int begin = 0;
                                    int end = text.length();
                                    int mStart = matcher.start();
                                    int start = text.lastIndexOf( '\n', mStart );
                                    // A newline at index 0 is not counted as a preceding line.
                                    if( start > 0 )
                                    {
                                        first++;
                                        start = text.lastIndexOf( '\n', start - 1 );
                                        if( start > 0 )
                                        {
                                            begin = start + 1;
                                        }
                                    }
                                    start = text.indexOf( '\n', mStart );
                                    // The pre-increment steps past the newline itself; a newline
                                    // that ends the text adds no following line.
                                    if( start > 0 && ++start < end )
                                    {
                                        last--;
                                        end = text.indexOf( '\n', start );
                                        if( end <= 0 )
                                        {
                                            end = text.length();
                                        }
                                    }
                                    tokens.set( pos, new TextMarkDownToken( text.substring( begin, end ) ) );
                                }
                                // restart from the beginning to trim the lines around the match
                                pos = -1;
                                // pos -1 becomes 0 after the loop increment; in the second pass
                                // every Text token takes the else branch below.
                                line = 0;
                            }
                        }
                        else if( isHighlightingStarted && (line < first || last < line) )
                        {
                            tokens.set( pos, new TextMarkDownToken( "" ) );
                        }
                        break;
                    // Line-ending tokens are blanked like text when their line is outside the
                    // window, and they still advance the counter, so both passes number lines the
                    // same way.
                    case HardBreak :
                    case SoftBreak :
                    case ListItemClose :
                    case Heading1Close :
                    case Heading2Close :
                    case Heading3Close :
                    case Heading4Close :
                    case Heading5Close :
                    case Heading6Close :
                        if( isHighlightingStarted )
                        {
                            if( line < first || last < line )
                            {
                                tokens.set( pos, new TextMarkDownToken( "" ) );
                            }
                        }
                        // count all lines
                        line++;
                        break;
                    // Opening tokens and extension tokens are blanked outside the window but do
                    // not end a line.
                    case Extension1 :
                    case ListItem :
                    case Heading1 :
                    case Heading2 :
                    case Heading3 :
                    case Heading4 :
                    case Heading5 :
                    case Heading6 :
                        if( isHighlightingStarted )
                        {
                            if( line < first || last < line )
                            {
                                tokens.set( pos, new TextMarkDownToken( "" ) );
                            }
                        }
                        break;
                    case PreCode :
                        // Block boundaries count as lines; isPreCode tells a first-pass match to
                        // trim inside its own token.
                        isPreCode = true;
                        line++;
                        break;
                    case PreCodeClose :
                        isPreCode = false;
                        line++;
                        break;
                    default :
                        break;
                }
            }
            return super.convert( tokens );
        }
    }

}
