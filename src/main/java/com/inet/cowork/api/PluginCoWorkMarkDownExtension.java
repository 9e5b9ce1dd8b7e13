package com.inet.cowork.api;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownToken;

import java.util.function.Consumer;

/**
 * Extension point for other plugins to add their own syntax to the markdown of CoWork messages.
 */
public interface PluginCoWorkMarkDownExtension
{
    /**
     * Reads a token of this extension.
     *
     * @param firstChar the last read character
     * @param reader the input
     * @param tokenTarget receives the found token
     * @param insideHyperlink true if a hyperlink is read
     * @return true if the input was consumed
     */
    boolean read( int firstChar, FastStringReader reader, Consumer<MarkDownToken> tokenTarget, boolean insideHyperlink );
}
