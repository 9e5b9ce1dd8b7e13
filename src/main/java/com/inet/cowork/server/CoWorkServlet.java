/*
 * Serves the CoWork single-page application under "/cowork". Each GET builds module metadata from
 * the bundled cowork.html template, sets the localized module name, enables the progressive web
 * app mode and its install prompt, and adds three script files. Rendering is then handed to the
 * shared Angular content service.
 */
package com.inet.cowork.server;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet that delivers the CoWork web application
 *
 */
public class CoWorkServlet extends AngularApplicationServlet
{

    /**
     * Create a new instance
     */
    public CoWorkServlet()
    {
        super("/cowork");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( final HttpServletRequest req,
                           final HttpServletResponse resp,
                           final String pathInfo,
                           final HashMap<String, String> replace ) throws IOException
    {
        ModuleMetaData moduleData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/cowork/client/cowork.html" ) );
        moduleData.setName( CoWorkI18n.MSG_PLUGIN.getMsg( "module.id" ) );
        moduleData.setPWAEnabled( true );
        moduleData.setShowPwaPrompt( true );

        moduleData.addJsPath( "cowork.js" );
        moduleData.addJsPath( "cowork.extensions.js" );
        moduleData.addJsPath( "emojidata.js" );
        AngularContentService.serveTemplate( req, resp, null, moduleData );
    }
}
