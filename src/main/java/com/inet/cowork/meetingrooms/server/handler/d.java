package com.inet.cowork.meetingrooms.server.handler;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.cowork.meetingrooms.server.a;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Gives the invitation link of a meeting room ("cowork.meetingrooms.invitationlink"): the URL of its join page on this server, which guests
 * open without an account. Only its moderator may ask. Input: the room; output: the link.
 */
public class d extends CoWorkHandler<MeetingRoomRequest, String>
{
    /**
     * The method name is the key clients call.
     */
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.invitationlink";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // The moderator check comes first; only the moderator gets a link.
        CoWorkChannel room = MeetingRooms.getModeratedRoom( input == null ? null : input.getRoomId() );
        // The link is built from the host and port the moderator used, so guests reach the same
        // address.
        String url = request.getRequestURL().toString();
        // Removing the URI from the end of the URL leaves scheme, host and port. For example,
        // "<scheme>://h:8080/ctx/svc" minus "/ctx/svc" gives "<scheme>://h:8080", and the context
        // path "/ctx" is then appended.
        String server = url.substring( 0, url.length() - request.getRequestURI().length() ) + request.getContextPath();
        // a.PATH ties the link to the join page servlet.
        return server + a.PATH + "?room=" + room.getId();
    }
}
