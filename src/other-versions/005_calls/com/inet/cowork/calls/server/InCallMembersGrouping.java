/*
 * Groups the channel members who are in a call of that channel, given a high priority value. A
 * user matches when the call states that the calls manager holds for that user, keyed by channel
 * id, contain this channel.
 */
package com.inet.cowork.calls.server;

import com.inet.annotations.InternalApi;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Special grouping which contains all members that are in a call of the channel.
 */
@InternalApi
public class InCallMembersGrouping implements MembersGrouping
{
    /**
     * The name of the incall grouping.
     */
    public static final String INCALL_GROUPING_NAME = "incall";

    @Override
    public @Nonnull String getExtensionName()
    {
        return INCALL_GROUPING_NAME;
    }

    @Override
    public String getDisplayName()
    {
        return CoWorkCallsServerPlugin.MSG.getMsg( "cowork.calls.status.incall" );
    }

    @Override
    public String getShortDisplayName()
    {
        return CoWorkCallsServerPlugin.MSG.getMsg( "cowork.calls.status.incall.short" );
    }

    @Override
    public int getPriority()
    {
        return 10000;
    }

    @Override
    public boolean matchesGrouping( UserStatus userStatus, GUID channelId )
    {
        GUID userId = userStatus.getId();
        // For example, a user whose only call state is keyed by channel A matches for channel A
        // and not for any other channel.
        return CoWorkCallsManager.getInstance().getCallStatesByUser( userId ).containsKey( channelId );
    }
}
