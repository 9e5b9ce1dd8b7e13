package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.cowork.calls.server.webapi.data.JoinCallsRequestData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Teams API handler for joining into a channel audio or video call.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamsJoinHandler extends RequestHandler<JoinCallsRequestData, CallsResponseData> {

    /**
     * Creates a new instance of the handler.
     */
    public TeamsJoinHandler() {
        // The token "join" becomes this handler's path segment below the calls handler.
        super( "join" );
    }

    @SuppressWarnings("javadoc")
    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls.join";
    }
    
    /**
     * Joins a call in a channel with the specified client
     * 
     * @param request HTTP request containing channel ID in the URL path
     * @param response HTTP response
     * @param data join call request data containing client ID to use
     * @param noop if true, only validate the input without performing the action
     * @return response containing the calls of the used client
     * @throws IOException on errors
     */
    @Operation(
            summary = "Join a call in a channel", 
            description = "Join an audio or video call in the specified channel with a given client connection",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "Successfully joined the call",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(
                            responseCode = "400", 
                            description = "Invalid request data or client ID"
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public CallsResponseData joinCall( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       @Nullable JoinCallsRequestData data,
                                       boolean noop ) throws IOException
    {
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }

        GUID channelId = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelId );

        if( channel == null || !channel.isAvailable() )
        {
            throw new ClientMessageException( "Calls are not available." );
        }

        // do the real update
        CallActionSender actionSender = CallActionSender.getInstance();
        // An empty client id means the user's preferred client is chosen; a given id must belong
        // to the current user.
        String clientId = data.getClientId();
        if( StringFunctions.isEmpty( clientId ) )
        {
            // The channel id makes a client already in this channel preferred.
            clientId = TeamsCallsHandler.findUserClient( channelId ).getClientId();
        }
        else if( !isClientOfCurrentUser( clientId ) )
        {
            throw new ClientMessageException( "The given client is not a connection of the current user." );
        }

        // With noop set, the client is still resolved and checked, but no join is sent.
        if( !noop )
        {
            actionSender.sendJoin( clientId, channelId, data.getJoinType() );
        }
        // The response covers only the joined client, across all its media. It is read right after
        // sending the join, so it may not show the join yet: a user in no call yet gets no calls.
        try
        {
            return CallsResponseData.from( channelId, TeamsCallsHandler.findClientCalls( channelId, Arrays.asList( CallsRequestDataWithClients.Client.from( clientId, null ) ) ) );
        }
        catch( ClientMessageException e )
        {
            return CallsResponseData.from( channelId, null );
        }
    }

    /**
     * Checks whether the given client id is one of the connected clients of the current user.
     *
     * @param clientId the client id
     * @return true if the client belongs to the current user
     */
    private static boolean isClientOfCurrentUser( @Nonnull String clientId )
    {
        // With nobody logged in, no client is accepted.
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        if( userId == null )
        {
            return false;
        }
        // Client ids are compared exactly against the current user's live connections.
        return CoWorkManager.getInstance().getClientsOfUser( userId ).stream().anyMatch( c -> clientId.equals( c.getClientId() ) );
    }

    @Override
    @Operation(
            summary = "Join a call in a channel", 
            description = "Join an audio or video call in the specified channel with a given client connection",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "Successfully joined the call",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(
                            responseCode = "400", 
                            description = "Invalid request data or client ID"
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                     @Nullable JoinCallsRequestData data,
                                     boolean noop ) throws IOException
    {
        return joinCall( request, response, data, noop );
    }
}
