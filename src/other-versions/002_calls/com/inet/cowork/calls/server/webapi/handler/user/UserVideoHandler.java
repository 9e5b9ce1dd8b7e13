/*
 * Switches video on or off in the current user's calls through a POST-only endpoint, then returns
 * the state of the calls it touched. handle passes the request to updateVideo, which rejects other
 * verbs and missing bodies and then looks up the user's connections, filtered by the clients list
 * from the body. For each call state under each connection it sends a video-state message with the
 * requested on/off value. Afterwards it fetches the calls for the same clients list and converts
 * them to the response.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
import com.inet.cowork.calls.server.webapi.data.VideoCallsRequestData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for controlling the video state of user's calls through the API.
 *
 */
@Tag( name = "User Calls", description = "Operations for managing user's active calls" )
public class UserVideoHandler extends RequestHandler<VideoCallsRequestData, UserCallsResponseData>
{

    /**
     * Creates a new instance of {@link UserVideoHandler}.
     */
    public UserVideoHandler()
    {
        super( "video" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.user.calls.video";
    }

    /**
     * Updates the video state for the specified user client connections.
     *
     */
    @Operation(
            summary = "Control video settings for user's calls",
            description = "Enable or disable video for specified client connections in the user's active calls",
            responses = {
                    @ApiResponse( responseCode = "200", description = "Video settings updated successfully",
                            content = @Content( schema = @Schema( implementation = UserCallsResponseData.class ) ) ),
                    @ApiResponse( responseCode = "400",
                            description = "Invalid request data, no matching client connections found, or user not in any calls" )
            } )
    public UserCallsResponseData updateVideo( @Nonnull HttpServletRequest request,
                                              @Nonnull HttpServletResponse response,
                                              @Nullable VideoCallsRequestData data,
                                              boolean onlySwaggerDocumentationGeneration ) throws IOException
    {
        // Only allow POST method
        if( !isMethodAllowedForData( request ) )
        {
            // GET is rejected too, because this endpoint has no read-only form.
            throw CallHandlerUtils.badRequest( response, "Only POST is supported for updating user call video settings." );
        }

        if( data == null )
        {
            throw CallHandlerUtils.badRequest( response, "No data given or data not readable." );
        }

        // Get the call sender
        CallActionSender callSender = CallActionSender.getInstance();

        // The same clients value, which may be null, is used both to pick the connections to
        // update and to collect the calls returned afterwards.
        List<String> clients = data.getClients();
        // Find connections where the current user is in a call
        Map<GUID, Set<CallState>> connections;
        try
        {
            connections = UserCallsListHandler.findConnectionsForUpdate( clients );
        }
        catch( ClientMessageException e )
        {
            // A lookup failure is reported as a 400 carrying the exception, before anything is
            // sent.
            throw CallHandlerUtils.badRequest( response, e );
        }

        // An empty result means no client matched, so the request fails without sending any video
        // update.
        if( connections.isEmpty() )
        {
            throw CallHandlerUtils.badRequest( response,
                    "There is no connection available that should be updated. Check the `clients` field." );
        }

        // During documentation generation nothing is sent, but the affected calls are still looked
        // up and returned.
        if( !onlySwaggerDocumentationGeneration )
        {
            // Send the video state update for every call of the affected connections
            connections.forEach( ( connectionId, callStates ) -> {
                callStates.forEach( state -> {
                    // Sends one message per call state, not one per connection; a connection with
                    // two calls gets two messages, each with that call's own client id and stream
                    // id.
                    callSender.sendVideoState( state.getClientId(), state.getStreamId(), connectionId, data.hasVideo() );
                } );
            } );
        }

        // After updating, get the current state of all affected client connections
        List<CallState> affectedCalls = UserCallsListHandler.findCallsForClients( clients );

        // Return updated call information
        return UserCallsResponseData.from( affectedCalls );
    }

    /**
     * Determines whether the given method is allowed for the request.
     *
     * @param request the HTTP servlet request
     * @return {@code true} if the method is allowed, {@code false} otherwise
     */
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        // Only POST passes, compared without regard to case.
        return "POST".equalsIgnoreCase( request.getMethod() );
    }

    /**
     * Repeats updateVideo's Operation annotation on the overriding method so the documented
     * operation sits on the entry point that RequestHandler calls.
     */
    @Override
    @Operation(
            summary = "Control video settings for user's calls",
            description = "Enable or disable video for specified client connections in the user's active calls",
            responses = {
                    @ApiResponse( responseCode = "200", description = "Video settings updated successfully",
                            content = @Content( schema = @Schema( implementation = UserCallsResponseData.class ) ) ),
                    @ApiResponse( responseCode = "400",
                            description = "Invalid request data, no matching client connections found, or user not in any calls" )
            } )
    public UserCallsResponseData handle( @Nonnull HttpServletRequest request,
                                         @Nonnull HttpServletResponse response,
                                         @Nullable VideoCallsRequestData data,
                                         boolean onlySwaggerDocumentationGeneration ) throws IOException
    {
        return updateVideo( request, response, data, onlySwaggerDocumentationGeneration );
    }
}
