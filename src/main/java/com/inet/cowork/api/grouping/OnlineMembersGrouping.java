/*
 * Puts every channel member whose status is anything but offline into the translated "online"
 * group of the member list, with a short name equal to the display name.
 */
package com.inet.cowork.api.grouping;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;

/**
 * The members that are not offline.
 */
public class OnlineMembersGrouping implements MembersGrouping
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "online";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return CoWorkI18n.MSG_CLIENT.getMsg( "cowork.status.online" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortDisplayName()
    {
        return getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        // Must stay above the 1000 of OfflineMembersGrouping, which matches every member; with a
        // lower priority, online members would land in the offline group.
        return 2000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesGrouping( UserStatus status, GUID channelId )
    {
        return status.getStatus() != OnlineStatus.offline;
    }
}
