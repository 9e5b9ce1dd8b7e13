// Stands in for the host platform (com.inet.file); written from the project's calls, see README.
package com.inet.file;

import com.google.gson.Gson;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Joins client files (scripts, styles, templates) that are served under one name.
 */
public class FileCombiner {

    /**
     * One served file made of resources, message bundles and data computed per request, in the order added.
     */
    public static class CombinedFile {

        private interface Part {
            byte[] read( Locale locale ) throws IOException;
        }

        private final String     mimeType;

        private final List<Part> parts = new ArrayList<>();

        /**
         * Creates an empty file.
         * @param mimeType the content type it is served with, e.g. "text/css"
         */
        public CombinedFile( String mimeType ) {
            this.mimeType = mimeType;
        }

        /**
         * Creates a file from resources.
         * @param mimeType the content type it is served with
         * @param files the resources
         */
        public CombinedFile( String mimeType, URL... files ) {
            this( mimeType );
            Arrays.stream( files ).forEach( this::add );
        }

        private void add( URL url ) {
            if( url != null ) {
                parts.add( locale -> {
                    try( InputStream in = url.openStream() ) {
                        return in.readAllBytes();
                    }
                } );
            }
        }

        /**
         * Adds a resource; a missing one adds nothing.
         * @param owner the class the path is relative to
         * @param resourcePath the path as for {@link Class#getResource(String)}
         */
        public void add( Class<?> owner, String resourcePath ) {
            add( owner.getResource( resourcePath ) );
        }

        /**
         * Adds the texts of a message bundle, in the client's language, as a script that merges them into
         * <code>window.i18n</code>; a missing bundle adds nothing.
         * @param messages the messages
         */
        public void addMessages( I18nMessages messages ) {
            parts.add( locale -> {
                ResourceBundle bundle;
                try {
                    bundle = messages.getBundle( locale );
                } catch( MissingResourceException e ) {
                    return new byte[0];
                }
                TreeMap<String, String> texts = new TreeMap<>();
                for( Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
                    String key = keys.nextElement();
                    texts.put( key, bundle.getString( key ) );
                }
                String script = "\nwindow.i18n = Object.assign( window.i18n || {}, " + new Gson().toJson( texts ) + " );\n";
                return script.getBytes( StandardCharsets.UTF_8 );
            } );
        }

        /**
         * Adds data computed each time the file is read.
         * @param data the data; its stream may be null for nothing
         */
        public void addRuntimeData( FileCombiner.RuntimeData data ) {
            parts.add( locale -> {
                try( InputStream in = data.getDataStream() ) {
                    return in == null ? new byte[0] : in.readAllBytes();
                }
            } );
        }

        /**
         * Returns the content type the file is served with (host-internal).
         * @return the content type
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * Returns the joined content.
         * @param locale the language of the messages; null for the client's
         * @return the bytes
         * @throws IOException if a part can't be read
         */
        public byte[] getData( Locale locale ) throws IOException {
            Locale lang = locale != null ? locale : ClientLocale.getThreadLocale();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try( Scope scope = ClientLocale.scope( lang ) ) {
                for( Part part : parts ) {
                    out.write( part.read( lang ) );
                }
            }
            return out.toByteArray();
        }
    }

    /**
     * A part of a combined file that is computed each time the file is read.
     */
    public static abstract class RuntimeData {

        /**
         * Returns the data.
         * @return the data, or null for nothing
         */
        public InputStream getDataStream() {
            return null;
        }
    }
}
