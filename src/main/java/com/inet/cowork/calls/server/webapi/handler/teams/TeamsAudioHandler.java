/*
 * Handles the audio action of a channel call. It checks the request body and the channel taken
 * from the request path, picks the current user's call streams through
 * TeamsCallsHandler.findClientCalls, and sends each stream a muted and silent state through
 * CallActionSender. The steps run in that order, and the send is skipped when noop is set. handle
 * only forwards to updateAudioSettings, and TeamsCallsHandler registers this handler as one of its
 * children.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.AudioCallsRequestData;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Teams API handler for audio-related actions in a channel audio or video call.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamsAudioHandler extends RequestHandler<AudioCallsRequestData, CallsResponseData> {

    /**
     * Creates a new instance of the handler.
     */
    public TeamsAudioHandler() {
        // "audio" is the name this handler is given in the base class; the leave, join and
        // reaction handlers pass their own names the same way.
        super( "audio" );
    }

    @SuppressWarnings("javadoc")
    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls.audio";
    }


    /**
     * Controls audio settings in a call - muting microphone or silencing others
     * 
     * @param request HTTP request containing channel ID in the URL path
     * @param response HTTP response
     * @param data audio settings data containing the requested action
     * @param noop if true, only validate the input without performing the action
     * @return response containing the calls of the given clients after the update
     * @throws IOException on errors
     */
    @Operation(
            summary = "Control audio settings in a call", 
            description = "Mute/unmute the user's microphone or silence/unsilence other participants in the call",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "Audio settings updated successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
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
    public CallsResponseData updateAudioSettings( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                  @Nullable @Parameter(description = "Audio control settings", required = true)
                                                  AudioCallsRequestData data,
                                                  boolean noop )
                                                                  throws IOException
    {

        // A missing or unreadable body is rejected before the path or the channel is looked at, so
        // bad input causes no lookup.
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }

        GUID channelId = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelId );

        // A missing channel and an unavailable channel fail with the same message, so the text
        // does not tell the two cases apart.
        if( channel == null || !channel.isAvailable() )
        {
            throw new ClientMessageException( "Calls are not available." );
        }

        // do the real update
        CallActionSender actionSender = CallActionSender.getInstance();
        List<CallsRequestDataWithClients.Client> clients = data.getClients();
        // findClientCalls itself throws when the channel has no call states or none belongs to the
        // current user. So states here holds the user's streams, possibly narrowed by clients.
        Set<CallState> states = TeamsCallsHandler.findClientCalls( channelId, clients );
        // Without a clients list, only non-screen streams are targeted: a user with a camera
        // stream and one screen share gets the mute state on the camera stream alone. With a list,
        // a screen share is kept when it is named, e.g. media "screen1".
        if( clients == null || clients.isEmpty() )
        {
            states.removeIf( CallState::isScreen );
        }

        // Empty only when no listed client matched, or when no list was given and all of the
        // user's streams were screen shares.
        if( states.isEmpty() )
        {
            throw new ClientMessageException( "There is no connection available that should be updated. Check the `clients` field." );
        }

        if( !noop )
        {
            states.forEach( state -> {
                // isMuted and isSilent are sent together for every stream, so one request sets
                // both values at once.
                actionSender.sendMutedState( state.getClientId(), state.getStreamId(), channelId, data.isMuted(), data.isSilent() );
            } );
        }
        // Calls are looked up again after sending, with the original clients list and without the
        // screen filter. With no list, the response shows all of the user's streams, screen shares
        // included; with noop, it shows them unchanged.
        return CallsResponseData.from( channelId, TeamsCallsHandler.findClientCalls( channelId, data.getClients() ) );
    }

    /**
     * Entry point used through the RequestHandler type; all the work, including noop handling, is
     * done by updateAudioSettings.
     */
    @Override
    @Operation(
            summary = "Control audio settings in a call", 
            description = "Mute/unmute the user's microphone or silence/unsilence other participants in the call",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "Audio settings updated successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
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
    public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                     @Nullable @Parameter(description = "Audio control settings", required = true)
                                     AudioCallsRequestData data,
                                     boolean noop )
                                                     throws IOException
    {
        return updateAudioSettings( request, response, data, noop );
    }
}
