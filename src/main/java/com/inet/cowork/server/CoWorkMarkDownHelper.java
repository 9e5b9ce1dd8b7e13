package com.inet.cowork.server;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.lib.util.StringFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common helper functions for CoWork MarkDown parsers
 */
public class CoWorkMarkDownHelper
{
    /**
     * Highlight commands for proper displaying of it in the GUI
     *
     * @param text the text to be converted to HTML code
     * @return the command text as HTML inside a command span, or the unchanged text if it is not a command
     */
    public static String highlightCommand( String text )
    {
        // Null and empty text are returned unchanged.
        if( StringFunctions.isEmpty( text ) )
        {
            return text;
        }
        // Only text that starts with a slash is treated as a command; any other text is returned
        // unchanged without HTML encoding.
        if( text.startsWith( "/" ) )
        {
            StringBuilder result = new StringBuilder( "<span class=\"coworkcommand\">" );
            // A one-element array lets the lambda below update the end of the last written token.
            int[] lastPos = new int[1];
            FastStringReader reader = new FastStringReader( text );
            while( true )
            {
                // This position is taken before the read, so it marks where a token found by this
                // read begins.
                int indexPosition = reader.getIndexPosition();
                int ch = reader.read();
                if( ch < 0 )
                {
                    // close open tag
                    result.append( StringFunctions.encodeHTML( text.substring( lastPos[0] ) ) );
                    result.append( "</span>" );
                    return result.toString();
                }
                // Only the token extension is used, so plugin extensions never take part in
                // command highlighting. Text between tokens is HTML encoded before each token is
                // formatted.
                CoWorkMarkDownExtension.tokenExtension.read( ch, reader, token -> {
                    // insert unhandled text before processing the token
                    if( lastPos[0] < indexPosition )
                    {
                        result.append( StringFunctions.encodeHTML( text.substring( lastPos[0], indexPosition ) ) );
                    }
                    CoWorkMarkDownExtension.tokenExtension.format( token, result );
                    // calculate new last position
                    lastPos[0] = reader.getIndexPosition();
                }, false );
            }
        }

        return text;
    }

    /**
     * Generates a map of the mentions inside the given text.
     *
     * @param text the text to be checked
     * @return map with the mention text used in the message as key and the display text as value
     */
    public static Map<String, String> extractMentionTokens( String text )
    {
        // Keys are the replace texts, so a mention repeated in the text appears only once.
        Map<String, String> tokens = new HashMap<>();
        if( StringFunctions.isEmpty( text ) )
        {
            return tokens;
        }
        MarkDownParserOptions options = new MarkDownParserOptions();
        options.setExtension( CoWorkMarkDownExtension.defaultExtension );
        MarkDownParser parser = new MarkDownParser( text, options );

        for( MarkDownToken token : parser.tokenize() )
        {
            // Only mention tokens use Extension1; emoji tokens use Extension2 and are skipped.
            if( token.getType() == MarkDownTokenType.Extension1 )
            {
                tokens.put( token.getReplaceText(), token.toString() );
            }
        }
        return tokens;
    }
}
