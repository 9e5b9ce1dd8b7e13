package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Teams API handler for actions in a channel audio or video call.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamsCallsHandler extends RequestHandler.WithParentPathToken<Void, CallsResponseData, GUID> {

    /**
     * Creates a new instance of the handler.
     */
    public TeamsCallsHandler() {
        super( "calls" );

        // Each sub-handler answers a further path segment below "calls" for the same channel.
        registerRequestHandler( new TeamsAudioHandler() );
        registerRequestHandler( new TeamsLeaveHandler() );
        registerRequestHandler( new TeamsJoinHandler() );
        registerRequestHandler( new VideoCallHandler() );
        registerRequestHandler( new TeamsReactionHandler() );
        registerRequestHandler( new RaiseHandCallHandler() );
    }

    @SuppressWarnings("javadoc")
    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls";
    }

    /**
     * Retrieves information about ongoing calls in a channel
     * 
     * @param request HTTP request containing channel ID in the URL path
     * @param response HTTP response
     * @param data unused request data
     * @param parentPathToken the channel GUID parsed from the URL
     * @param noop not used by this request
     * @return response containing the list of ongoing calls
     * @throws IOException on errors
     */
    @Operation(
            summary = "Get ongoing calls in a channel", 
            description = "Returns a list of all ongoing calls in the specified channel, including details about each participant's state",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "List of ongoing calls retrieved successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public CallsResponseData getOngoingCalls( HttpServletRequest request, HttpServletResponse response,
                                               @Nullable Void data, 
                                               @Nullable GUID parentPathToken,
                                               boolean noop ) throws IOException {

        // The parent path token is the channel GUID, so this handler does not parse the path
        // itself.
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, parentPathToken );

        if( channel == null || !channel.isAvailable() )
        {
            throw new ClientMessageException( "Calls are not available." );
        }

        CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
        // This lists the calls of every user in the channel, not only the current user's.
        Set<CallState> calls = manager.getCallStates( channel.getId() );
        return CallsResponseData.from( parentPathToken, calls );
    }

    /**
     * Finds the call states of the current user that correspond to the given client IDs and media.
     *
     * @param channelId the id of the channel
     * @param clients   if not null this list defines the clients on which the action should run
     * @return the set of all {@link CallState} for the given ids
     */
    public static Set<CallState> findClientCalls( GUID channelId, List<CallsRequestDataWithClients.Client> clients )
    {
        CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        Set<CallState> callStates = manager.getCallStates( channelId );
        // The states are copied into a new set so the removals below do not change the manager's
        // set; a null result is treated as empty.
        Set<CallState> calls = new HashSet<>( callStates != null ? callStates : Collections.<CallState>emptyList() );
        // An empty channel and a user absent from the call give different messages so the caller
        // can tell them apart.
        if( calls.isEmpty() )
        {
            throw new ClientMessageException( "There is no user in a call." );
        }
        // Only the current user's states are kept, so a request can never act on another user's
        // connections.
        calls.removeIf( state -> !state.getUserId().equals( userId ) );
        if( calls.isEmpty() )
        {
            throw new ClientMessageException( "Your user is not currently in a call." );
        }

        // A null or empty client list keeps all of the user's states.
        if( clients != null && !clients.isEmpty() )
        {
            // screen shares are numbered by their start time, taken before any state is removed
            List<CallState> screenClients = calls.stream() //
                                                 .filter( CallState::isScreen ) //
                                                 .sorted( ( c, e ) -> Long.compare( c.getCallStartTime(), e.getCallStartTime() ) ) //
                                                 .collect( Collectors.toList() );
            // A state survives if some requested client has its client id and either no media or a
            // matching media name.
            calls.removeIf( state -> {
                return clients.stream().noneMatch( client -> {
                    // Any state that is not a screen counts as "camera".
                    String clientMedia = "camera";
                    if( state.isScreen() )
                    {
                        clientMedia = "screen" + (screenClients.indexOf( state ) + 1);
                    }
                    // Media names are compared ignoring case; a null media matches camera and
                    // screens alike.
                    return state.getClientId().equals( client.getClientId() ) && (client.getMedia() == null || clientMedia.equalsIgnoreCase( client.getMedia() ));
                } );
            } );
        }
        // The returned set is a fresh mutable copy, and callers may remove from it.
        return calls;
    }

    /**
     * Finds the preferred client of the current user: clients in the given channel first,
     * then clients that are not idle, then the most recently visible one.
     *
     * @param channelId optional channelID to order list also by it
     * @return client of current user, never null
     */
    public static ClientInChannelState findUserClient( @Nullable GUID channelId )
    {
        CoWorkManager manager = CoWorkManager.getInstance();
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        if( userId == null )
        {
            throw new ClientMessageException( "No user is currently logged in." );
        }
        List<ClientInChannelState> clients = new ArrayList<>( manager.getClientsOfUser( userId ) );

        // Sort keys, in order: clients in the given channel first, then clients that are not idle,
        // then the most recently visible. For example, an idle client in the channel ranks above
        // an active client elsewhere.
        clients.sort( ( c1, c2 ) -> {
            boolean oneIdle = c1.isIdle();
            boolean twoIdle = c2.isIdle();
            if( channelId != null )
            {
                boolean oneSame = channelId.equals( c1.getChannelId() );
                if( oneSame != channelId.equals( c2.getChannelId() ) )
                {
                    return oneSame ? -1 : 1;
                }
            }
            // prefer not idle
            if( oneIdle != twoIdle )
            {
                return oneIdle ? 1 : -1;
            }
            // prefer most recent
            return Long.compare( c2.getLastVisible(), c1.getLastVisible() );
        } );

        // This check runs after the sort, which is harmless on an empty list.
        if( clients.isEmpty() )
        {
            throw new ClientMessageException( "The user is not yet connected with a browser." );
        }
        return clients.get( 0 );
    }

    @Override
    @Operation(
            summary = "Get ongoing calls in a channel", 
            description = "Returns a list of all ongoing calls in the specified channel, including details about each participant's state",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "List of ongoing calls retrieved successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public CallsResponseData handle( HttpServletRequest request, HttpServletResponse response,
                                     @Nullable Void data, 
                                     @Nullable GUID parentPathToken,
                                     boolean noop ) throws IOException {
        return getOngoingCalls( request, response, data, parentPathToken, noop );
    }
}
