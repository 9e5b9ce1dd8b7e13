package com.inet.cowork.server;

/**
 * The markdown extension used for the search of CoWork messages.
 */
public final class CoWorkMarkDown
{
    /**
     * The extension that reads and formats mentions, emojis and the syntax of plugins.
     */
    public static final CoWorkMarkDownExtension EXTENSION = CoWorkMarkDownExtension.defaultExtension;

    /**
     * The private constructor prevents instances; the class only holds the constant.
     */
    private CoWorkMarkDown()
    {
        // constants only
    }
}
