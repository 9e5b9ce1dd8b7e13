// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import com.inet.file.FileCombiner;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the host platform type AngularContentService.
 */
public class AngularContentService {
    public static FileCombiner.CombinedFile getCombinedFile( String name ) {
        return null;
    }

    public static void serveTemplate( HttpServletRequest req, HttpServletResponse resp, Object arg, ModuleMetaData meta ) throws IOException {
    }

    public static void serveIcon( HttpServletRequest req, HttpServletResponse resp, byte[] image ) throws IOException {
    }

    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, InputStream data, long lastModified, String mimeType, boolean inline ) throws IOException {
    }

    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, InputStream data, long lastModified, String mimeType, long maxAgeMillis ) throws IOException {
    }

    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, URL resource, String mimeType, boolean inline ) throws IOException {
    }
}
