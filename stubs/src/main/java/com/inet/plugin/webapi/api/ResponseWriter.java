// Stands in for the host platform (com.inet.plugin.webapi.api); written from the project's calls, see README.
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Stand-in for the host platform type ResponseWriter.
 */
public class ResponseWriter {
    public static void json( HttpServletResponse response, Object data ) throws IOException {
    }

    public static void notFound( HttpServletResponse response, String message ) {
    }

    public static void forbidden( HttpServletResponse response, String message ) {
    }

    public static void forbidden( HttpServletResponse response, Permission missing ) {
    }
}
