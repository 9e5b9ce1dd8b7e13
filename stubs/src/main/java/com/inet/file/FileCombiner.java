// Stands in for the host platform (com.inet.file); written from the project's calls, see README.
package com.inet.file;

import com.inet.classloader.I18nMessages;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Stand-in for the host platform type FileCombiner.
 */
public class FileCombiner {
    /**
     * Stand-in for the host platform type FileCombiner.CombinedFile.
     */
    public static class CombinedFile {
        public CombinedFile( String name ) {
        }

        public CombinedFile( String name, URL... files ) {
        }

        public void add( Class<?> owner, String resourcePath ) {
        }

        public void addMessages( I18nMessages messages ) {
        }

        public void addRuntimeData( FileCombiner.RuntimeData data ) {
        }

        public byte[] getData( Locale locale ) {
            return null;
        }
    }

    /**
     * Stand-in for the host platform type FileCombiner.RuntimeData.
     */
    public static abstract class RuntimeData {
        public InputStream getDataStream() {
            return null;
        }
    }
}
