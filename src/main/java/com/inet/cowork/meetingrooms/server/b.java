package com.inet.cowork.meetingrooms.server;

import com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * The end-of-meeting page, <code>/endofmeeting</code>, shown after leaving a meeting room, also to a guest whose sign-in has ended.
 */
public class b extends AngularApplicationServlet
{
    /**
     * Creates the servlet.
     */
    public b()
    {
        // No room id or sign-in is checked for this page.
        super( "/endofmeeting" );
    }

    /**
     * Serves the end-of-meeting page.
     */
    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String pathInfo, HashMap<String, String> replace ) throws IOException
    {
        // With no room or account check, a guest whose session has ended can still be served this
        // page.
        ModuleMetaData moduleData = new ModuleMetaData( getPath(), null );
        moduleData.setName( CoWorkMeetingRoomsServerPlugin.MSG_JOIN.getMsg( "cowork.meetingroom.endofmeeting.title" ) );
        moduleData.addJsPath( "cowork.meetingroom.endofmeeting.js" );
        AngularContentService.serveTemplate( req, resp, null, moduleData );
    }
}
