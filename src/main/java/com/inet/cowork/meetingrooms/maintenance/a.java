/*
 * Lists every channel of the meeting rooms team for the maintenance section, under the method name
 * its page calls, and takes no input.
 */
package com.inet.cowork.meetingrooms.maintenance;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.maintenance.api.MaintenanceHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Lists all meeting rooms for the maintenance section ("cowork.meetingrooms.maintenance.list").
 */
public class a extends MaintenanceHandler<Void, List<CoWorkChannel>>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.maintenance.list";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CoWorkChannel> invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException
    {
        // No permission or moderator test is made here, so the list holds every room whoever
        // moderates it, as the CoWork manager returns them.
        return CoWorkManager.getInstance().getAllChannelsInTeam( MEETINGROOMS_TEAM_ID );
    }
}
