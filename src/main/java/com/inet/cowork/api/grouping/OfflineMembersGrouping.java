package com.inet.cowork.api.grouping;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;

/**
 * The members that are offline. As the grouping of the lowest priority it takes every member not yet grouped.
 */
public class OfflineMembersGrouping implements MembersGrouping
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "offline";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return CoWorkI18n.MSG_CLIENT.getMsg( "cowork.status.offline" );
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
        // 1000 is below the 2000 of the online grouping, so a member is checked for online first
        // and reaches this grouping after that.
        return 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesGrouping( UserStatus status, GUID channelId )
    {
        // Matches every status, so each member that no grouping of higher priority has taken ends
        // up here.
        return true;
    }
}
