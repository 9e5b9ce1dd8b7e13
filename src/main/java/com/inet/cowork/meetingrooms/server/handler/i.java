package com.inet.cowork.meetingrooms.server.handler;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Removes a user from a meeting room ("cowork.meetingrooms.removemember"); only its moderator may. A guest's temporary account goes with
 * it. Input: the room and the user; output: the room.
 */
public class i extends CoWorkHandler<MeetingRoomRequest, CoWorkChannel>
{
    /**
     * The method name is the key clients call.
     */
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.removemember";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        CoWorkChannel room = MeetingRooms.getModeratedRoom( input == null ? null : input.getRoomId() );
        // Unlike addmember, the user is not checked to exist before removal.
        MeetingRooms.removeMember( room, input.getUserId() );
        return room;
    }
}
