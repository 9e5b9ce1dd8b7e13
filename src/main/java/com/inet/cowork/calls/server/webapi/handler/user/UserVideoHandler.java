/*
 * Handles a web API request that turns video on or off for the current user's call connections.
 * setVideo checks the request body and gets the calls and client states to update from
 * UserCallsHandler. It rejects the request when nothing matches. Otherwise, unless it is a dry
 * run, it sends one video state per client state through CallActionSender. The response lists the
 * calls selected for the same clients, built after the sends, and handle only delegates to
 * setVideo.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients.Client;
import com.inet.cowork.calls.server.webapi.data.VideoCallsRequestData;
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

@Tag( name = "User Calls", description = "Operations for managing user's active calls" )
public class UserVideoHandler extends RequestHandler<VideoCallsRequestData, UserCallsResponseData>
{

    /**
     * Create a new {@link UserVideoHandler }
     */
    public UserVideoHandler()
    {
        // The base class receives the handler name video, just as the sibling handlers pass raise
        // and reaction.
        super( "video" );
    }

    @Override
    public String getHelpPageKey()
    {
        // Key under which the help page for this endpoint is looked up.
        return "webapi.cowork.user.calls.video";
    }

    /**
     * Set video settings for user's calls.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @param data Request data
     * @param dryRun Whether it is a dry run (no data is modified)
     * @return Response data containing information about responsible calls
     * @throws IOException if an error occurs during processing
     */
    @Operation( summary = "Control video settings for user's calls", description = "Enable or disable video for specified client connections in the user's active calls", responses = {
            @ApiResponse( responseCode = "200", description = "Video settings updated successfully", content = @Content( schema = @Schema( implementation = UserCallsResponseData.class ) ) ),
            @ApiResponse( responseCode = "400", description = "Invalid request data, no clients specified, or user not in any calls" )
    } )
    public UserCallsResponseData setVideo( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           @Nullable VideoCallsRequestData data, boolean dryRun ) throws IOException
    {
        // A null body is rejected before any lookup, whether or not the request is a dry run.
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }

        CallActionSender actionSender = CallActionSender.getInstance();
        List<Client> selectedClients = data.getClients();
        // Maps each call id to the client states of that call that match the requested clients.
        Map<GUID, Set<CallState>> calls = UserCallsHandler.selectCallsToUpdate( selectedClients );
        // This check runs before the dryRun test, so a dry run also fails when no connection
        // matches, and in that case nothing is sent.
        if( calls.isEmpty() )
        {
            throw new ClientMessageException(
                    "There is no connection available that should be updated. Check the `clients` field." );
        }

        if( !dryRun )
        {
            calls.forEach( ( callId, states ) -> {
                states.forEach( callState -> {
                    // Each client state gets its own message with its own client and stream id.
                    // With two states in one call, two messages go out, both carrying the same
                    // hasVideo value from the body.
                    actionSender.sendVideoState( callState.getClientId(), callState.getStreamId(), callId,
                            data.hasVideo() );
                } );
            } );
        }

        // Selected again after the sends, and also in a dry run, so the response lists the calls
        // for the requested clients whether or not any state was sent.
        return UserCallsResponseData.from( UserCallsHandler.selectCallsByClients( selectedClients ) );
    }

    /**
     * @see com.inet.cowork.calls.server.webapi.handler.user.UserVideoHandler#setVideo(HttpServletRequest,
     *      HttpServletResponse, VideoCallsRequestData, boolean)
     */
    @Override
    @Operation( summary = "Control video settings for user's calls", description = "Enable or disable video for specified client connections in the user's active calls", responses = {
            @ApiResponse( responseCode = "200", description = "Video settings updated successfully", content = @Content( schema = @Schema( implementation = UserCallsResponseData.class ) ) ),
            @ApiResponse( responseCode = "400", description = "Invalid request data, no clients specified, or user not in any calls" )
    } )
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable VideoCallsRequestData data, boolean dryRun ) throws IOException
    {
        // Entry point called through RequestHandler; all checks and sends happen in setVideo.
        return setVideo( request, response, data, dryRun );
    }

}
