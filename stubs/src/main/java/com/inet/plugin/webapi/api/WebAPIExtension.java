// Stands in for the host platform (com.inet.plugin.webapi.api); written from the project's calls, see README.
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import jakarta.servlet.http.HttpServletRequest;
import java.net.URL;
import java.util.List;

/**
 * A web API extension, registered as extension: answers below <code>/api/&lt;extension name&gt;/</code> with the tree of its request
 * handlers.
 */
public abstract class WebAPIExtension {

    private final Root root = new Root();

    /**
     * Returns the name, the first path token below the web API root.
     * @return the name
     */
    public String getExtensionName() {
        return null;
    }

    /**
     * Returns the name shown to users.
     * @return the display name
     */
    public String extensionDisplayName() {
        return getExtensionName();
    }

    /**
     * Returns the description shown to users.
     * @return the description or null
     */
    public String extensionDescription() {
        return null;
    }

    /**
     * Returns the key of the help page.
     * @return the key or null
     */
    public String getHelpPageKey() {
        return null;
    }

    /**
     * Returns the icon.
     * @return the icon or null
     */
    public URL getIconURL() {
        return null;
    }

    /**
     * Returns the permission a request needs.
     * @param request the request
     * @param pathTokens the path tokens below the extension name
     * @return the permission, null for none
     */
    public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens ) {
        return null;
    }

    /**
     * Adds a handler for the first path token below the extension name, named by the handler's path.
     * @param handler the handler
     */
    protected void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
        root.add( handler );
    }

    /**
     * Returns the handler registered for a first path token.
     * @param pathToken the token
     * @return the handler or null
     */
    public RequestHandlerBase<?, ?> getHandler( String pathToken ) {
        return root.getHandler( pathToken );
    }

    /**
     * The node holding the first level of handlers.
     */
    private static class Root extends RequestHandlerBase<Void, Void> {
        void add( RequestHandlerBase<?, ?> handler ) {
            registerRequestHandler( handler );
        }
    }
}
