package com.inet.cowork.server;

import com.inet.lib.markdown.MarkDown2Html;

/**
 * Converters of message texts to HTML.
 */
public final class TextConverters
{
    /**
     * Converts a message text to HTML with emojis as plain characters, e.g. for a quoted message.
     */
    public static final MarkDown2Html plainTextConverter = CoWorkMarkDownExtension.plainEmojiConverter;

    /**
     * Private so the class only holds the shared converter instance.
     */
    private TextConverters()
    {
        // constants only
    }
}
