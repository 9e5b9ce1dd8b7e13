// Stands in for the host platform (com.inet.plugin.webapi.api); written from the project's calls, see README.
package com.inet.plugin.webapi.api;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import jakarta.servlet.http.HttpServletRequest;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for the host platform type WebAPIExtension.
 */
public abstract class WebAPIExtension {
    public static I18nMessages cm;

    public String getExtensionName() {
        return null;
    }

    public String extensionDisplayName() {
        return null;
    }

    public String extensionDescription() {
        return null;
    }

    public String getHelpPageKey() {
        return null;
    }

    public URL getIconURL() {
        return null;
    }

    public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens ) {
        return null;
    }

    protected void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
    }

    public RequestHandlerBase<?, ?> getHandler( String pathToken ) {
        return null;
    }
}
