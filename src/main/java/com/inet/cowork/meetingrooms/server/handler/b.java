/*
 * Renames a room that the current user moderates. It builds a new channel with the old id, team,
 * description, member users, member groups, properties and icon but the checked new name, then
 * saves it under the same id.
 */
package com.inet.cowork.meetingrooms.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Renames a meeting room ("cowork.meetingrooms.rename"); only its moderator may. Input: the room and the new name; output: the renamed room.
 */
public class b extends CoWorkHandler<MeetingRoomRequest, CoWorkChannel>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.rename";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // getModeratedRoom checks, in order, that the room exists, that the user holds the meeting
        // rooms permission and that the user is the moderator, all before the name is read.
        CoWorkChannel room = MeetingRooms.getModeratedRoom( input == null ? null : input.getRoomId() );
        CoWorkChannel renamed = CoWorkChannel.create( room.getId(), room.getTeamId(), MeetingRooms.name( input.getName() ), room.getDescription(), room.getMemberUserIds(), room.getMemberGroupIds() );
        // Copying the properties keeps the moderator entry; without it, no one would pass the
        // moderator check for the renamed room.
        renamed.getProperties().putAll( room.getProperties() );
        renamed.setIcon( room.getIcon() );
        CoWorkManager.getInstance().saveChannel( renamed );
        return renamed;
    }
}
