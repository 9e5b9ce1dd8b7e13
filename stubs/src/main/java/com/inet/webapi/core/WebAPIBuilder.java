// Stands in for the host platform (com.inet.webapi.core); written from the project's calls, see README.
package com.inet.webapi.core;

import com.inet.permissions.Permission;
import jakarta.servlet.http.HttpServletRequest;
import java.util.Map;

/**
 * Stand-in for the host platform type WebAPIBuilder.
 */
public class WebAPIBuilder<T> {
    public static <T> WebAPIBuilder<T> create( Class<T> resultType, String path, WebAPIBuilder.Handler<T> handler ) {
        return null;
    }

    public void setPermission( Permission permission ) {
    }

    public void register() {
    }

    /**
     * Stand-in for the host platform type WebAPIBuilder.Handler.
     */
    public interface Handler<T> {
        T handle( String pathData, String oneTimeToken, Map<String, String> parameters, HttpServletRequest request );
    }
}
