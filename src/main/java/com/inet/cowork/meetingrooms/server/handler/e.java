/*
 * Makes the signed-in user a member of any existing meeting room and returns that room. Unlike the
 * moderator-only handlers, it checks only that the room exists, with no permission or moderator
 * test.
 */
package com.inet.cowork.meetingrooms.server.handler;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.meetingrooms.server.MeetingRooms;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Joins a meeting room as the signed-in user ("cowork.meetingrooms.join"), who becomes a member. Input: the room; output: the room.
 */
public class e extends CoWorkHandler<MeetingRoomRequest, CoWorkChannel>
{
    @Override
    public String getMethodName()
    {
        return "cowork.meetingrooms.join";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoWorkChannel handle( HttpServletRequest request, HttpServletResponse response, MeetingRoomRequest input ) throws IOException
    {
        CoWorkChannel room = MeetingRooms.getRoom( input == null ? null : input.getRoomId() );
        // addMember adds the id to the member set and saves the channel. Because the members are a
        // set, a user who is already a member stays in it once.
        MeetingRooms.addMember( room, UserManager.getInstance().getCurrentUserAccountID() );
        return room;
    }
}
