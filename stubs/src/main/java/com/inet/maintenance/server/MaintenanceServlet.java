// Stands in for the host platform's maintenance application: its page lists the sections, its methods are the handlers.
package com.inet.maintenance.server;

import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashMap;

/**
 * The maintenance application at <code>/maintenance</code>, for users with the permission "maintenance": the page loads
 * "maintenance.js" and links the sections ({@link MaintenanceExtension}); <code>?method=&lt;name&gt;</code> calls a
 * {@link MaintenanceHandler} registered before the servlet was created.
 */
public class MaintenanceServlet extends AngularApplicationServlet {

    private static final Permission MAINTENANCE = Permission.valueOfExistingOrCreate( "maintenance" );

    /**
     * Creates the servlet with the handlers registered so far.
     */
    public MaintenanceServlet() {
        super( "/maintenance" );
        ServerPluginManager.getInstance().get( MaintenanceHandler.class ).forEach( this::addServiceMethod );
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        if( !SystemPermissionChecker.checkAccess( MAINTENANCE ) ) {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }
        super.service( req, resp );
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String pathInfo, HashMap<String, String> replace ) throws IOException {
        StringBuilder html = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><base href=\"" + req.getContextPath() + "/maintenance/\">" );
        html.append( "<title>Maintenance</title><script src=\"maintenance.js\"></script></head><body><ul>\n" );
        for( MaintenanceExtension section : ServerPluginManager.getInstance().get( MaintenanceExtension.class ) ) {
            html.append( "<li><a href=\"" ).append( section.getHtmlFileName() ).append( "\">" ).append( section.getDisplayName().replace( "<", "&lt;" ) ).append( "</a></li>\n" );
        }
        resp.setContentType( "text/html; charset=utf-8" );
        resp.getWriter().write( html.append( "</ul></body></html>\n" ).toString() );
    }
}
