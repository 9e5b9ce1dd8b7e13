// Stands in for the host platform (com.inet.lib.ui); written from the project's calls, see README.
package com.inet.lib.ui;

/**
 * Stand-in for the host platform type UIBuilder.
 */
public class UIBuilder {
    public UIGroup group( String name ) {
        return null;
    }

    public void defaultValue( String key, Object value ) {
    }
}
