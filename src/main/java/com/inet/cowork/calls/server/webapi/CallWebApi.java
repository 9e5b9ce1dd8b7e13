package com.inet.cowork.calls.server.webapi;

import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.webapi.handler.teams.TeamsCallsHandler;
import com.inet.cowork.calls.server.webapi.handler.user.UserCallsHandler;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * The web API of the calls: adds the "calls" handlers below the CoWork web API's channel
 * (cowork/teams/{team}/channels/{channel}/calls) and user (cowork/user/calls) handlers.
 */
public class CallWebApi {

    /**
     * Registers the handlers; called when the plugin "webapi.core" is loaded.
     * @param spm the plugin manager, which holds the CoWork web API extension
     */
    public static void register( @Nonnull ServerPluginManager spm ) {
        // Nothing here checks for an earlier registration, so calling this twice registers a
        // second pair of handler instances.
        CoWorkWebAPIUtils.getChannelsHandler().registerRequestHandler( new TeamsCallsHandler() );
        CoWorkWebAPIUtils.getUserHandler().registerRequestHandler( new UserCallsHandler() );
    }
}
