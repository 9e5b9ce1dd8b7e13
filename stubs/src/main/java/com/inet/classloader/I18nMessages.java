// Stands in for the host platform (com.inet.classloader); written from the project's calls, see README.
package com.inet.classloader;

import java.util.Locale;

/**
 * Stand-in for the host platform type I18nMessages.
 */
public class I18nMessages {
    public I18nMessages( String bundleName, Class<?> owner ) {
    }

    public String getMsg( String key, Object... args ) {
        return null;
    }

    public String getMsg( Locale locale, String key, Object... args ) {
        return null;
    }
}
