// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * Stand-in for the host platform type ConfigPropertyGroup.
 */
public class ConfigPropertyGroup {
    public ConfigPropertyGroup( int sortOrder, String key ) {
    }

    public ConfigPropertyGroup( int sortOrder, String key, String displayName ) {
    }

    public ConfigPropertyGroup( int sortOrder, String key, String displayName, ConfigAction action ) {
    }
}
