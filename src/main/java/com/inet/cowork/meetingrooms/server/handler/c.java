package com.inet.cowork.meetingrooms.server.handler;

import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Closes a meeting room ("cowork.meetingrooms.close"); only its moderator may. Its channel goes with the messages, and so do the temporary
 * accounts of its guests. Input: the room.
 */
public class c extends CoWorkHandler<MeetingRoomRequest, Void>
{
    /**
     * The method name is the key clients call.
     */
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.close";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // close only ever receives a room that has passed the moderator check.
        MeetingRooms.close( MeetingRooms.getModeratedRoom( input == null ? null : input.getRoomId() ) );
        return null;
    }
}
