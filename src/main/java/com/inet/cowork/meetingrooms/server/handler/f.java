package com.inet.cowork.meetingrooms.server.handler;

import com.inet.authentication.base.LoginManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

/**
 * Joins a meeting room as a guest ("cowork.meetingrooms.joinasguest"), called from the join page without an account: a temporary account
 * with the given name is created, becomes a member of the room with the permission to use CoWork, and the session is signed in as it.
 * Input: the room and the guest's name; output: the room.
 */
public class f extends ServiceMethod<MeetingRoomRequest, CoWorkChannel>
{
    /**
     * Unlike the other meeting room methods, this extends ServiceMethod, not CoWorkHandler,
     * because the caller has no account yet.
     */
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.joinasguest";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel invoke( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        // The room is looked up before the account is created, so an unknown room creates no
        // temporary account.
        CoWorkChannel room = MeetingRooms.getRoom( input == null ? null : input.getRoomId() );
        // The guest gets the CoWork permission only, not the meeting rooms permission, so it
        // cannot create rooms.
        UserAccount guest = UserManager.getInstance().addUserAccount( MeetingRooms.name( input.getName() ), UserAccountType.Temp, Set.of( CoWorkPermissions.PERMISSION_COWORK ) );
        // Membership is added before the sign-in, so the session starts out as a member of the
        // room.
        MeetingRooms.addMember( room, guest.getID() );
        // getSession(true) creates a session when the join page has none yet.
        LoginManager.login( request.getSession( true ), guest );
        return room;
    }
}
