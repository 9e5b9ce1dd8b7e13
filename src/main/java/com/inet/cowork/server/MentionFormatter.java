package com.inet.cowork.server;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Finds and formats the mentions (@user:, @group:, @channel:) in message texts.
 */
public final class MentionFormatter
{
    private MentionFormatter()
    {
        // static only
    }

    /**
     * Finds the mentions in a text.
     *
     * @param text the message text
     * @return the mention tokens as used in the text, e.g. "@user:&lt;id&gt;", mapped to their display text
     */
    public static @Nonnull Map<String, String> findMentions( String text )
    {
        return CoWorkMarkDownHelper.extractMentionTokens( text );
    }

    /**
     * Converts a text with mentions to HTML in which the mentions show the names.
     *
     * @param text the message text
     * @return the HTML, or the same text instance if the text has no mention
     */
    public static String formatMentions( String text )
    {
        // A text without mentions skips the conversion and is returned as plain text, not HTML.
        if( findMentions( text ).isEmpty() )
        {
            return text;
        }
        // Converts the whole text, not only the mentions, so its markdown also becomes HTML.
        return TextConverters.plainTextConverter.convert( text );
    }
}
