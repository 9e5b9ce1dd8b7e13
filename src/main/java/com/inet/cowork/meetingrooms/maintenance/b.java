package com.inet.cowork.meetingrooms.maintenance;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Joins a meeting room from the maintenance section ("cowork.meetingrooms.maintenance.join"): the current user becomes a member of any room.
 * Input: the id of the room; output: the room.
 */
public class b extends MaintenanceHandler<GUID, CoWorkChannel>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.maintenance.join";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel invoke( HttpServletRequest request, HttpServletResponse response, GUID roomId ) throws IOException
    {
        // getRoom throws for an unknown ID or for a channel of another team, so only meeting rooms
        // can be joined.
        CoWorkChannel room = MeetingRooms.getRoom( roomId );
        // This joins as a plain member. There is no moderator check, and an existing member only
        // causes the channel to be saved again.
        MeetingRooms.addMember( room, UserManager.getInstance().getCurrentUserAccountID() );
        return room;
    }
}
