package com.inet.cowork.meetingrooms.server;

import com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * The join page of a meeting room, <code>/meetingroom?room=&lt;id&gt;</code>, the target of the invitation link: a guest opens it without an
 * account and joins the room under a temporary account.
 */
public class a extends AngularApplicationServlet
{
    /**
     * The path of the join page.
     */
    public static final String PATH = "/meetingroom";

    /**
     * Creates the servlet.
     */
    public a()
    {
        // The same PATH constant builds the invitation link in handler d, so the link and this
        // servlet always point to the same page.
        super( PATH );
    }

    /**
     * Serves the join page of the room given by the parameter "room"; an unknown or closed room is answered 404.
     */
    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String pathInfo, HashMap<String, String> replace ) throws IOException
    {
        try
        {
            // Only the exception matters here; the returned room is not needed to serve the page.
            MeetingRooms.getRoom( GUID.valueOf( req.getParameter( "room" ) ) );
        }
        catch( ClientMessageException e )
        {
            // Any ClientMessageException from the lookup is answered 404, and no page is served.
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        // Reached only when the room lookup has succeeded.
        ModuleMetaData moduleData = new ModuleMetaData( getPath(), null );
        moduleData.setName( CoWorkMeetingRoomsServerPlugin.MSG_JOIN.getMsg( "cowork.meetingroom.join.title" ) );
        moduleData.addJsPath( "cowork.meetingroom.joinmeeting.js" );
        AngularContentService.serveTemplate( req, resp, null, moduleData );
    }
}
