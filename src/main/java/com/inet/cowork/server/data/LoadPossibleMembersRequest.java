package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Request for a chunk of the users and groups that can become members of a team or channel.
 */
@JsonData
public class LoadPossibleMembersRequest {

    /**
     * The member groups of the team (or channel); may be null.
     */
    private Set<GUID> teamMemberGroupIds;

    /**
     * The member users, like the group ids possibly null; a client omitting the field leaves it
     * null.
     */
    private Set<GUID> teamMemberUserIds;

    /**
     * The name filter; null if the client omits it.
     */
    private String filter;

    /**
     * Pages the list with currentSize: with currentSize 20 and chunkSize 10 the client asks for
     * entries 20 to 29.
     */
    private int chunkSize;

    /**
     * The number of entries the client already has.
     */
    private int currentSize;

    /**
     * True if the members are for a channel, which takes them from the team's members.
     */
    private boolean channel;

    private LoadPossibleMembersRequest() {
        // for de-serialization
    }

    /**
     * @return the member group ids, can be null
     */
    @Nullable
    public Set<GUID> getTeamMemberGroupIds() {
        return teamMemberGroupIds;
    }

    /**
     * @return the member user ids, can be null
     */
    @Nullable
    public Set<GUID> getTeamMemberUserIds() {
        return teamMemberUserIds;
    }

    /**
     * @return the filter for the names
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the number of entries to load
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * @return the number of entries already loaded
     */
    public int getCurrentSize() {
        return currentSize;
    }

    /**
     * @return true if the members are for a channel
     */
    public boolean isChannel() {
        return channel;
    }
}
