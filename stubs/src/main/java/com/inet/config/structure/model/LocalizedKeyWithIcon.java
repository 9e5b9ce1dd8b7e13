// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * Stand-in for the host platform type LocalizedKeyWithIcon.
 */
public class LocalizedKeyWithIcon extends LocalizedKey {
    public LocalizedKeyWithIcon( String key, String displayName, String iconUrl ) {
        super( key, displayName );
    }
}
