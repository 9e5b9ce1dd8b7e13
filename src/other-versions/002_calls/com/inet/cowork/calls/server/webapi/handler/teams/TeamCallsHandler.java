/*
 * Serves the calls endpoint of a team channel: a GET lists every call state of the channel, and
 * the constructor hangs the audio, leave, join, video, reaction and raise-hand sub-handlers below
 * it. Two static helpers are shared with those sub-handlers. selectCallStates narrows the
 * channel's call states to the current user's connections and, optionally, to named clients and
 * media, failing with a client message when nothing is left. findLatestClient ranks the current
 * user's browser clients across all channels to pick the one an action should target.
 */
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
 * Request handler for team call operations (list ongoing calls, update settings).
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamCallsHandler extends RequestHandler.WithParentPathToken<Void, CallsResponseData, GUID> {
    /**
     * Each child handler adds its own path segment below "calls".
     */
    public TeamCallsHandler() {
        super("calls");
        registerRequestHandler(new TeamAudioHandler());
        registerRequestHandler(new LeaveCallsHandler());
        registerRequestHandler(new JoinCallsHandler());
        registerRequestHandler(new VideoCallsHandler());
        registerRequestHandler(new TeamReactionHandler());
        registerRequestHandler(new RaiseHandHandler());
    }

    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls";
    }

    /**
     * Lists all ongoing calls in the specified channel.
     */
    @Operation(method = "GET", summary = "Get ongoing calls in a channel",
            description = "Returns a list of all ongoing calls in the specified channel, including details about each participant's state",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of ongoing calls retrieved successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
            })
    public CallsResponseData listOngoingCalls(
            HttpServletRequest request,
            HttpServletResponse response,
            @Nullable Void parentPathToken,
            @Nullable GUID channelGUID,
            boolean isValidationOnly) throws IOException {
        // Only GET is accepted here; changes to a call go through the child handlers.
        if(!"GET".equalsIgnoreCase(request.getMethod())) {
            throw new ClientMessageException("Only GET is supported for listing ongoing calls.");
        }
        // A null channel and an unavailable one both end in the same message.
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelGUID);
        if (channel == null || !channel.isAvailable()) {
            throw new ClientMessageException("Calls are not available.");
        }

        CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
        // Lists every participant's states, not only the current user's as selectCallStates does.
        return CallsResponseData.from(channelGUID, callsManager.getCallStates(channel.getId()));

    }

    /**
     * Returns a new mutable HashSet, so callers may remove entries without touching the manager's
     * set; a null set from the manager counts as empty and fails with the first message.
     */
    public static Set<CallState> selectCallStates(GUID channelGUID, List<CallsRequestDataWithClients.Client> clients) {
        CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        Set<CallState> currentConnections = callsManager.getCallStates(channelGUID);
        Set<CallState> callStates = new HashSet<>(currentConnections != null ? currentConnections : Collections.emptyList());
        if (callStates.isEmpty()) {
            throw new ClientMessageException("There is no user in a call.");
        }
        // Only the current user's own connections remain, so another user's states can never be
        // selected for an update.
        callStates.removeIf(conn -> !conn.getUserId().equals(currentUserId));
        if (callStates.isEmpty()) {
            throw new ClientMessageException("Your user is not currently in a call.");
        }

        // Without a clients list, all of the user's connections are returned unchanged.
        if (clients != null && !clients.isEmpty()) {
            // Snapshot of the user's connections, taken before removal, used only to number screen
            // shares.
            Set<CallState> rankedStates = new HashSet<>( callStates );
            // keep only connections that match at least one of the requested clients
            callStates.removeIf(conn ->
                    clients.stream()
                            .allMatch(requestedClient -> {
                                // allMatch is true when the connection fails every requested
                                // client, so removeIf drops it; matching any one requested client
                                // keeps it. Media is "camera" for a non-screen connection and
                                // "screenN" for a screen share.
                                String media = "camera";
                                if( conn.isScreen() ) {
                                    // The rank is computed from a copy taken before removeIf runs, so
                                    // screen shares already removed do not change the numbering of
                                    // later ones.
                                    List<CallState> screenConnections = rankedStates.stream().filter( CallState::isScreen )
                                      .sorted( ( a, b ) -> Long.compare( a.getCallStartTime(), b.getCallStartTime() ) )
                                      .collect( Collectors.toList() );
                                    // N is the 1-based position among the user's screen shares
                                    // sorted by start time, e.g. shares started at 100 and 200 are
                                    // screen1 and screen2, and a request for media "screen2" keeps
                                    // only the later one.
                                    media = "screen" + ( screenConnections.indexOf( conn ) + 1 );
                                }
                                // Client ids must match exactly; only the media name is compared
                                // ignoring case.
                                if (!conn.getClientId().equals(requestedClient.getClientId())) {
                                    return true;
                                }
                                String requestedMedia = requestedClient.getMedia();
                                // A requested client with no media matches every connection of
                                // that client, camera and screens alike.
                                return requestedMedia != null && !media.equalsIgnoreCase( requestedMedia );
                            })
            );
        }
        return callStates;
    }

    /**
     * Finds the latest visible client of the current user across all channels.
     * Priority: client in the given channel > non-idle client > newest visible timestamp.
     *
     * @param channelId optional channel id to prioritize
     * @return the selected latest visible client
     */
    public static ClientInChannelState findLatestClient(@Nullable GUID channelId) {
        CoWorkManager coworkManager = CoWorkManager.getInstance();

        // Fails early when no user is logged in, before the manager is asked for that user's
        // clients.
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        if (currentUserId == null) {
            throw new ClientMessageException("No user is currently logged in.");
        }

        // Get all clients for this user across all channels
        List<ClientInChannelState> userClients = new ArrayList<>(coworkManager.getClientsOfUser(currentUserId));

        // Sort to find the latest connected client
        userClients.sort((a, b) -> {
            // Sort order: clients in channelId first, then non-idle before idle, then the largest
            // lastVisible first. E.g. an idle client in the target channel at lastVisible 100
            // outranks an active client elsewhere at 500.
            boolean aIsIdle = a.isIdle();
            boolean bIsIdle = b.isIdle();

            // A null channelId skips the channel rule, leaving only idleness and lastVisible to
            // decide.
            if (channelId != null) {
                boolean aIsTargetChannel = channelId.equals(a.getChannelId());
                boolean bIsTargetChannel = channelId.equals(b.getChannelId());
                if (aIsTargetChannel != bIsTargetChannel) {
                    return aIsTargetChannel ? -1 : 1;
                }
            }

            if (aIsIdle != bIsIdle) {
                return aIsIdle ? 1 : -1;
            }

            // Arguments are reversed so that larger, more recent timestamps sort first.
            return Long.compare(b.getLastVisible(), a.getLastVisible());
        });

        // The empty check after sorting is harmless, since sorting an empty list does nothing.
        if (userClients.isEmpty()) {
            throw new ClientMessageException("The user is not yet connected with a browser.");
        }
        return userClients.get(0);
    }

    @Operation(method = "GET", summary = "Get ongoing calls in a channel",
            description = "Returns a list of all ongoing calls in the specified channel, including details about each participant's state",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of ongoing calls retrieved successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
            })
    @Override
    public Object handle(HttpServletRequest req, HttpServletResponse response, @Nullable Object parenPathtToken, @Nullable Object guid, boolean isValidationOnly) throws IOException {
        // The parent token is typed Void and so is always null here; the path token is the channel
        // GUID.
        return listOngoingCalls(req, response, (Void) parenPathtToken, (GUID) guid, isValidationOnly);
    }
}
