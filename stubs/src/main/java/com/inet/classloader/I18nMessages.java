// Stands in for the host platform (com.inet.classloader); written from the project's calls, see README.
package com.inet.classloader;

import com.inet.http.servlet.ClientLocale;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one resource bundle, e.g. {@code com/inet/…/LanguageResources.properties}, loaded
 * with the class loader of the owner class. Messages with arguments are formatted with
 * {@link MessageFormat} (so a quote is written as two quotes there); messages without arguments are
 * returned as written. A missing bundle or key gives the key itself.
 */
public class I18nMessages {
    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages.
     * @param bundleName the fully qualified bundle name
     * @param owner a class whose class loader sees the bundle
     */
    public I18nMessages( String bundleName, Class<?> owner ) {
        this.bundleName = bundleName;
        this.loader = owner != null && owner.getClassLoader() != null ? owner.getClassLoader() : I18nMessages.class.getClassLoader();
    }

    /**
     * Returns a message in the locale of the current client (else the default locale).
     * @param key the key
     * @param args the arguments
     * @return the message, or the key if there is none
     */
    public String getMsg( String key, Object... args ) {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    /**
     * Returns a message in a locale.
     * @param locale the locale, null for the default
     * @param key the key
     * @param args the arguments
     * @return the message, or the key if there is none
     */
    public String getMsg( Locale locale, String key, Object... args ) {
        String text;
        try {
            text = getBundle( locale ).getString( key );
        } catch( MissingResourceException | NullPointerException e ) {
            return key;
        }
        if( args == null || args.length == 0 ) {
            return text;
        }
        return new MessageFormat( text, locale != null ? locale : Locale.getDefault() ).format( args );
    }

    /**
     * Returns the bundle (host-internal, used by the file combiner).
     * @param locale the locale, null for the default
     * @return the bundle
     * @throws MissingResourceException if there is no bundle
     */
    public ResourceBundle getBundle( Locale locale ) {
        return ResourceBundle.getBundle( bundleName, locale != null ? locale : Locale.getDefault(), loader );
    }
}
