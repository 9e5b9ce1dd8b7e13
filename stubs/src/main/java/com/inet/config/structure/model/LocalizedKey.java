// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * Stand-in for the host platform type LocalizedKey.
 */
public class LocalizedKey {
    public LocalizedKey( String key, String displayName ) {
    }

    public String getKey() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }
}
