/*
 * Serves the call test page as an Angular application at /calltest. Every request first gets an
 * HTTP session and is then passed on to the base servlet. handleGet describes the page as module
 * metadata (the calltest.html template, a localized title, PWA turned off and three scripts) and
 * hands it to the Angular content service.
 */
package com.inet.cowork.calls.server;

import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * {@link AngularApplicationServlet Servlet} for the CoWork call test app.
 * <p>
 * The servlet path is /calltest
 */
public class CallTestServlet extends AngularApplicationServlet
{
    /**
     * Create new servlet for the path /calltest.
     */
    public CallTestServlet()
    {
        super( "/calltest" );
    }

    @Override
    public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException
    {
        // getSession() creates a session when the request has none, so one exists before the base
        // servlet processes the request.
        request.getSession();
        super.service( request, response );
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> parameters ) throws IOException
    {
        ModuleMetaData metaData = new ModuleMetaData( getPath(),
                                                      getClass().getResource( "/com/inet/cowork/calls/client/calltest.html" ) );
        metaData.setName( CoWorkCallsServerPlugin.MSG.getMsg( "cowork.calls.calltest.title" ) );
        metaData.setPWAEnabled( false );
        metaData.setShowPwaPrompt( false );
        metaData.addJsPath( "cowork.js" );
        // These two script names match combined files the plugin registers for "remotegui": the
        // extensions bundle with its messages, and the call test script.
        metaData.addJsPath( "cowork.extensions.js" );
        metaData.addJsPath( "cowork.calls.calltest.js" );

        AngularContentService.serveTemplate( req, resp, null, metaData );
    }
}
