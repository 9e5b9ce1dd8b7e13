/*
 * Creates a meeting room for a user holding the meeting rooms permission. The name is checked and
 * trimmed, and a channel of the meeting rooms team is built with the current user as its only
 * member. That user's id is stored as the moderator property, and the channel is saved and
 * returned. Later moderator-only calls compare the current user against that property.
 */
package com.inet.cowork.meetingrooms.server.handler;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID;
import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.PERMISSION_COWORK_MEETINGROOMS;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

/**
 * Creates a meeting room ("cowork.meetingrooms.create"): a channel of the meeting rooms team whose member and moderator is the current user, who
 * must hold the permission for meeting rooms. Input: the name; output: the room.
 */
public class a extends CoWorkHandler<MeetingRoomRequest, CoWorkChannel>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.create";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // The permission is checked first, so a user without it is refused even when the name is
        // empty.
        if( !SystemPermissionChecker.checkAccess( PERMISSION_COWORK_MEETINGROOMS ) )
        {
            throw new AccessForbiddenException( PERMISSION_COWORK_MEETINGROOMS );
        }
        // A null input counts as no name. MeetingRooms.name rejects a null or blank name with a
        // ClientMessageException and trims the rest, so "  Daily  " becomes "Daily".
        String name = MeetingRooms.name( input == null ? null : input.getName() );
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        CoWorkChannel room = CoWorkChannel.create( null, MEETINGROOMS_TEAM_ID, name, null, Set.of( userId ), null );
        // The moderator is stored as the id's string, the form that getModeratedRoom compares
        // against.
        room.getProperties().put( MeetingRooms.MODERATOR, userId.toString() );
        CoWorkManager.getInstance().saveChannel( room );
        return room;
    }
}
