package com.inet.cowork.api.grouping;

import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;

/**
 * Extension point for a group in the member list of a channel. Each member goes into the first grouping, by descending
 * priority, that matches it.
 */
public interface MembersGrouping
{
    /**
     * @return the key of the grouping
     */
    String getExtensionName();

    /**
     * @return the name of the group shown in the member list
     */
    String getDisplayName();

    /**
     * @return a short name of the group
     */
    String getShortDisplayName();

    /**
     * @return the priority; higher priorities are checked and listed first
     */
    int getPriority();

    /**
     * Whether a member belongs to this group.
     *
     * @param status the status of the member
     * @param channelId the channel
     * @return true if the member belongs to this group
     */
    boolean matchesGrouping( UserStatus status, GUID channelId );
}
