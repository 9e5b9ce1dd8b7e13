package com.inet.cowork.meetingrooms.server;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID;
import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MSG_INAPP;
import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.PERMISSION_COWORK_MEETINGROOMS;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The meeting rooms: channels of the predefined team {@link com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin#MEETINGROOMS_TEAM_ID} with
 * their own members. The user who created a room is its moderator; guests take part under temporary accounts, which go with the room.
 */
public class MeetingRooms
{
    /**
     * The channel property that holds the id of the moderator of a room.
     */
    public static final String MODERATOR = "moderator";

    /**
     * Returns a meeting room.
     *
     * @param roomId the id of the room
     * @return the room
     * @throws ClientMessageException if there is no such room
     */
    @Nonnull
    public static CoWorkChannel getRoom( @Nullable GUID roomId )
    {
        CoWorkChannel room = CoWorkManager.getInstance().getChannel( roomId );
        // A channel of another team is reported as an unknown room, just like a missing one, so
        // room IDs never reach other channels.
        if( room == null || !MEETINGROOMS_TEAM_ID.equals( room.getTeamId() ) )
        {
            throw new ClientMessageException( MSG_INAPP.getMsg( "cowork.meetingrooms.unknownroom" ) );
        }
        return room;
    }

    /**
     * Returns a meeting room that the current user moderates, holding the permission for meeting rooms.
     *
     * @param roomId the id of the room
     * @return the room
     * @throws ClientMessageException if there is no such room
     * @throws AccessForbiddenException if the current user lacks the permission or is not the moderator
     */
    @Nonnull
    public static CoWorkChannel getModeratedRoom( @Nullable GUID roomId )
    {
        CoWorkChannel room = getRoom( roomId );
        // The room is checked first, so an unknown room gives a ClientMessageException rather than
        // an access error.
        if( !SystemPermissionChecker.checkAccess( PERMISSION_COWORK_MEETINGROOMS ) )
        {
            throw new AccessForbiddenException( PERMISSION_COWORK_MEETINGROOMS );
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // The moderator is stored as the ID's string form. A room without the property, or a
        // request with no current user, is rejected.
        if( userId == null || !userId.toString().equals( room.getProperties().get( MODERATOR ) ) )
        {
            throw new AccessForbiddenException( MSG_INAPP.getMsg( "cowork.meetingrooms.notmoderator" ) );
        }
        return room;
    }

    /**
     * Returns a name given for a room or by a guest.
     *
     * @param name the name as given
     * @return the name without surrounding spaces
     * @throws ClientMessageException if the name is empty
     */
    @Nonnull
    public static String name( @Nullable String name )
    {
        // A name of only spaces counts as empty. For example, "  Team A " becomes "Team A".
        if( name == null || name.trim().isEmpty() )
        {
            throw new ClientMessageException( MSG_INAPP.getMsg( "cowork.meetingrooms.noname" ) );
        }
        return name.trim();
    }

    /**
     * Adds a user to the members of a room.
     *
     * @param room the room
     * @param userId the user
     */
    public static void addMember( @Nonnull CoWorkChannel room, @Nonnull GUID userId )
    {
        Set<GUID> members = room.getMemberUserIds();
        // Adding an existing member leaves the set unchanged, but the channel is still saved.
        members.add( userId );
        room.setMemberUserIds( members );
        CoWorkManager.getInstance().saveChannel( room );
    }

    /**
     * Removes a user from the members of a room; a temporary account goes with it, since it exists for the room only.
     *
     * @param room the room
     * @param userId the user
     */
    public static void removeMember( @Nonnull CoWorkChannel room, @Nonnull GUID userId )
    {
        Set<GUID> members = room.getMemberUserIds();
        // The channel is saved even when nothing was removed. An account is deleted only if the
        // user really was a member.
        boolean wasMember = members.remove( userId );
        room.setMemberUserIds( members );
        CoWorkManager.getInstance().saveChannel( room );
        if( wasMember )
        {
            removeIfTemporary( userId );
        }
    }

    /**
     * Closes a room: its channel is deleted with its messages, and the temporary accounts of its guests are removed.
     *
     * @param room the room
     */
    public static void close( @Nonnull CoWorkChannel room )
    {
        // The members are read from the room object after the channel is deleted, so this object
        // must still hold them.
        CoWorkManager.getInstance().deleteChannel( MEETINGROOMS_TEAM_ID, room.getId() );
        room.getMemberUserIds().forEach( MeetingRooms::removeIfTemporary );
    }

    /**
     * Removes a user account if it is a temporary one.
     */
    private static void removeIfTemporary( @Nonnull GUID userId )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userId );
        // Regular accounts are kept, and an ID with no account is ignored.
        if( account != null && account.getAccountType() == UserAccountType.Temp )
        {
            UserManager.getInstance().deleteUserAccount( userId );
        }
    }
}
