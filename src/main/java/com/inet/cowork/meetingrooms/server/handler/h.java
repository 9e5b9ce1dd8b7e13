/*
 * Lets the moderator of a room add another existing user account to its members, and returns the
 * updated room.
 */
package com.inet.cowork.meetingrooms.server.handler;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MSG_INAPP;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Adds a user to a meeting room ("cowork.meetingrooms.addmember"); only its moderator may. Input: the room and the user; output: the room.
 */
public class h extends CoWorkHandler<MeetingRoomRequest, CoWorkChannel>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.addmember";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // The room, the meeting rooms permission and the moderator are all checked before the user
        // is looked up.
        CoWorkChannel room = MeetingRooms.getModeratedRoom( input == null ? null : input.getRoomId() );
        // Only an id the user manager knows is added; an unknown id fails with a
        // ClientMessageException and leaves the room unchanged.
        if( UserManager.getInstance().getUserAccount( input.getUserId() ) == null )
        {
            throw new ClientMessageException( MSG_INAPP.getMsg( "cowork.meetingrooms.unknownuser" ) );
        }
        // Adding a user who is already a member leaves the member set as it is, but the channel is
        // still saved.
        MeetingRooms.addMember( room, input.getUserId() );
        return room;
    }
}
