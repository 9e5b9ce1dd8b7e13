/*
 * Ends the current user's call streams in a channel. After checking the body and the channel from
 * the request path, it selects streams with TeamsCallsHandler.findClientCalls and calls
 * CoWorkCallsManager.leaveCall for each one unless noop is set. handle only forwards to leaveCall,
 * and the response body is always null.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.LeaveCallsRequestData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Teams API handler for leaving a channel audio or video call.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamsLeaveHandler extends RequestHandler<LeaveCallsRequestData, Void> {

    /**
     * Creates a new instance of the handler.
     */
    public TeamsLeaveHandler() {
        // "leave" is the name this handler gets in the base class; TeamsCallsHandler registers it
        // as a child next to the other call actions.
        super( "leave" );
    }

    @SuppressWarnings("javadoc")
    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls.leave";
    }


    /**
     * Leaves a call in a channel for specified client IDs
     * 
     * @param request HTTP request containing channel ID in the URL path
     * @param response HTTP response
     * @param data leave call request data containing client IDs to remove from the call
     * @param noop if true, only validate the input without performing the action
     * @return always null
     * @throws IOException on errors
     */
    @Operation(
            summary = "Leave a call in a channel", 
            description = "End the call for specified client connections in a channel",
            responses = {
                    @ApiResponse(
                            responseCode = "204", 
                            description = "Successfully left the call"
                    ),
                    @ApiResponse(
                            responseCode = "400", 
                            description = "Invalid request data or no clients specified"
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public Void leaveCall( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                           @Nullable LeaveCallsRequestData data,
                           boolean noop ) throws IOException
    {
        // A body is required even to leave every stream, because its clients list is read below.
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }

        GUID channelId = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelId );

        // Unlike the audio and reaction handlers, this handler also checks for a null channel GUID
        // before using it.
        if( channelId == null || channel == null || !channel.isAvailable() )
        {
            throw new ClientMessageException( "Calls are not available." );
        }

        // do the real update
        CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
        // No screen filter applies here. A null or empty clients list selects all of the user's
        // streams in the channel, screen shares included, so all of them are ended.
        Set<CallState> states = TeamsCallsHandler.findClientCalls( channelId, data.getClients() );

        // findClientCalls already throws when the user has no stream, so this is reached only when
        // a clients list was given and none of its entries matched.
        if( states.isEmpty() )
        {
            throw new ClientMessageException( "There is no connection available that could be ended. Check the `clientIds` field." );
        }

        if( !noop )
        {
            // Each stream is left separately with its own stream id: a client with a camera stream
            // and one screen share gets two leaveCall calls.
            states.forEach( c -> manager.leaveCall( c.getClientId(), channelId, c.getStreamId() ) );
        }
        // Nothing is returned; the operation documents 204 for success.
        return null;
    }

    /**
     * Entry point used through the RequestHandler type; it passes noop through to leaveCall.
     */
    @Override
    @Operation(
            summary = "Leave a call in a channel", 
            description = "End the call for specified client connections in a channel",
            responses = {
                    @ApiResponse(
                            responseCode = "204", 
                            description = "Successfully left the call"
                    ),
                    @ApiResponse(
                            responseCode = "400", 
                            description = "Invalid request data or no clients specified"
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public Void handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nullable LeaveCallsRequestData data,
                        boolean noop ) throws IOException
    {
        return leaveCall( request, response, data, noop );
    }
}
