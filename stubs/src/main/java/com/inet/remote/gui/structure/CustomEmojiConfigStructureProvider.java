// Stands in for the host platform (com.inet.remote.gui.structure); written from the project's calls, see README.
package com.inet.remote.gui.structure;

import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * The host's settings of custom emojis; the project uses its texts.
 */
public class CustomEmojiConfigStructureProvider extends AbstractStructureProvider {

    /**
     * The instance.
     */
    public static CustomEmojiConfigStructureProvider INSTANCE = new CustomEmojiConfigStructureProvider();

    /**
     * Returns the text of a key of this provider.
     * @param settings the settings
     * @param key the key, e.g. "category.emoji"
     * @param args the arguments of the text
     * @return the text, or the key if it has none
     */
    @Override
    public String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return "category.emoji".equals( key ) ? "Emoji" : key;
    }
}
