package com.inet.cowork.meetingrooms.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The input of the meeting room service methods; each reads the fields it needs.
 */
@JsonData
public class MeetingRoomRequest
{
    /**
     * Null when the JSON leaves it out; the handlers pass a missing room id on to the lookup as
     * null.
     */
    private GUID   roomId;

    /**
     * Always passed through MeetingRooms.name before it is used.
     */
    private String name;

    /**
     * Read by the addmember and removemember handlers.
     */
    private GUID   userId;

    /**
     * @return the id of the room
     */
    public GUID getRoomId()
    {
        return roomId;
    }

    /**
     * @return the name of a new or renamed room, or the name a guest gives
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the user to add or remove
     */
    public GUID getUserId()
    {
        return userId;
    }
}
