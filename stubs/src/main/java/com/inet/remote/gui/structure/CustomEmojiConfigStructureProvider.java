// Stands in for the host platform (com.inet.remote.gui.structure); written from the project's calls, see README.
package com.inet.remote.gui.structure;

import com.inet.config.structure.provider.AbstractStructureProvider;

/**
 * Stand-in for the host platform type CustomEmojiConfigStructureProvider.
 */
public class CustomEmojiConfigStructureProvider extends AbstractStructureProvider {
    public static CustomEmojiConfigStructureProvider INSTANCE;
}
