// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * A category of the configuration, within a group.
 */
public class ConfigCategory {

    private final String key;

    public ConfigCategory( int sortOrder, String key, String displayName, String iconKey ) {
        this.key = key;
    }

    /**
     * Returns the key.
     * @return the key, e.g. "category.emoji"
     */
    public String getKey() {
        return key;
    }
}
