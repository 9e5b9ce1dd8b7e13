package com.inet.cowork.meetingrooms.server.handler;

import com.inet.authentication.base.LoginManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Leaves a meeting room ("cowork.meetingrooms.leave"): the current user is no longer a member. A guest's sign-in ends with it and its
 * temporary account goes. Input: the room.
 */
public class g extends CoWorkHandler<MeetingRoomRequest, Void>
{
    /**
     * The method name is the key clients call.
     */
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.leave";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // getRoom is used, so any member can leave without being the moderator.
        CoWorkChannel room = MeetingRooms.getRoom( input == null ? null : input.getRoomId() );
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Only temporary accounts are signed out; a regular user keeps the session.
        if( user.getAccountType() == UserAccountType.Temp )
        {
            // The sign-out happens before removeMember, so the session is not left signed in as a
            // guest account that leaving takes away.
            LoginManager.logout( request.getSession( false ) );
        }
        MeetingRooms.removeMember( room, user.getID() );
        return null;
    }
}
