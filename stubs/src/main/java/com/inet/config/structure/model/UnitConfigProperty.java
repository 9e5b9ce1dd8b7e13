// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * Stand-in for the host platform type UnitConfigProperty.
 */
public class UnitConfigProperty extends ConfigProperty {
    /**
     * Creates the property.
     * @param sortOrder the position
     * @param key the key
     * @param displayName the label
     * @param value the value
     */
    public UnitConfigProperty( int sortOrder, String key, String displayName, String value ) {
        super( sortOrder, key, "unit", displayName, value, null, null );
    }

    /**
     * Stand-in for the host platform type UnitConfigProperty.Unit.
     */
    public static class Unit {
        public Unit( double factor, String label ) {
        }
    }
}
