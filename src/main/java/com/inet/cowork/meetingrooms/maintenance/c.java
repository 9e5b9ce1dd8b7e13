package com.inet.cowork.meetingrooms.maintenance;

import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Closes any meeting room from the maintenance section ("cowork.meetingrooms.maintenance.close"), with the temporary accounts of its guests.
 * Input: the id of the room.
 */
public class c extends MaintenanceHandler<GUID, Void>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.maintenance.close";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, GUID roomId ) throws IOException
    {
        // The room is looked up first, so an unknown ID fails before anything is deleted. Unlike
        // getModeratedRoom, no moderator check applies.
        MeetingRooms.close( MeetingRooms.getRoom( roomId ) );
        return null;
    }
}
