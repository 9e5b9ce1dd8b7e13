// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

import java.util.List;

/**
 * Stand-in for the host platform type SelectConfigProperty.
 */
public class SelectConfigProperty extends ConfigProperty {
    public SelectConfigProperty( int sortOrder, String key, String type, String displayName, String value, String tooltip, List<? extends LocalizedKey> options ) {
        super( sortOrder, key, type, displayName, value, tooltip, null );
    }
}
