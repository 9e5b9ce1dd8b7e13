/*
 * Puts a member into the "incall" group when the calls manager lists a call of that user in the
 * given channel. The display names come from the plugin's language resources, and the priority is
 * a fixed 10000.
 */
package com.inet.cowork.calls.server;

import com.inet.annotations.InternalApi;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 *  Grouping Extension that groups the users who are in a call
 */

@InternalApi
public class InCallMembersGrouping implements MembersGrouping {

    /**
     * the group name of the grouping extension
     */
    public static final String INCALL_GROUPING_NAME = "incall";

    @Override
    @Nonnull
    public String getExtensionName() {
        return INCALL_GROUPING_NAME;
    }

    @Override
    public String getDisplayName() {
        return CoWorkCallsServerPlugin.MSG.getMsg("cowork.calls.status.incall");
    }

    @Override
    public String getShortDisplayName() {
        return CoWorkCallsServerPlugin.MSG.getMsg("cowork.calls.status.incall.short");
    }

    @Override
    public int getPriority() {
        return 10000;
    }

    @Override
    public boolean matchesGrouping(UserStatus userStatus, GUID channelId) {
        GUID id = userStatus.getId();
        // The map from getUserCalls is looked up by channel id, so a user whose calls are all in
        // other channels does not match here.
        return CoWorkCallsManager.getInstance().getUserCalls(id).containsKey(channelId);
    }
}
