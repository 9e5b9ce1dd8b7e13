/*
 * Answers the "cowork.meetingrooms.list" call by handing back the channel list that the CoWork
 * manager holds for the meeting rooms team id.
 */
package com.inet.cowork.meetingrooms.server.handler;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Lists the meeting rooms the current user is a member of ("cowork.meetingrooms.list").
 */
public class j extends CoWorkHandler<Void, List<CoWorkChannel>>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.list";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CoWorkChannel> handle( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException
    {
        // The input is Void, so no request data is read, and the result depends only on what
        // getChannels returns for the meeting rooms team.
        return CoWorkManager.getInstance().getChannels( MEETINGROOMS_TEAM_ID );
    }
}
