// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * Stand-in for the host platform type ConfigCategory.
 */
public class ConfigCategory {
    public ConfigCategory( int sortOrder, String key, String displayName, String iconKey ) {
    }

    public String getKey() {
        return null;
    }
}
