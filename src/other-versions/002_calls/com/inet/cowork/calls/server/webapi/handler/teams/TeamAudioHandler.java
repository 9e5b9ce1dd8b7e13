/*
 * Serves the audio sub-endpoint of team calls: a POST body with mute and silence flags is applied
 * to the current user's call connections in the channel named by the request path. Connections are
 * picked through TeamCallsHandler.selectCallStates, each new state is pushed through
 * CallActionSender, and the answer is built from copies of those states carrying the requested
 * flags. Request errors set status 400 through CallHandlerUtils before the exception is thrown, so
 * the status and the message travel together.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.AudioCallsRequestData;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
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
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamAudioHandler extends RequestHandler<AudioCallsRequestData, CallsResponseData> {
    /**
     * Registers under the path segment "audio", below the calls handler that constructs it.
     */
    public TeamAudioHandler() {
        super("audio");
    }

    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls.audio";
    }

    @Operation(summary = "Control audio settings in a call",
            description = "Mute/unmute the user's microphone or silence/unsilence other participants in the call",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Audio settings updated successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(responseCode = "400", description = "Invalid request data or no matching client connections found"),
                    @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
            })
    public CallsResponseData updateAudio(
            @Nonnull HttpServletRequest request,
            @Nonnull HttpServletResponse response,
            @Parameter(description = "Audio control settings", required = true)
            @Nullable AudioCallsRequestData clientData,
            boolean isValidationOnly) throws IOException {
        // The method is checked before the body, so a GET with no body fails with the method
        // message rather than the missing-data one.
        if (!isMethodAllowedForData(request)) {
            throw CallHandlerUtils.badRequest(response, "Only POST is supported for updating call audio settings.");
        }
        if (clientData == null) {
            throw CallHandlerUtils.badRequest(response, "No data given or data not readable.");
        }
        // The channel comes from the request path, not the body; a null or unavailable channel
        // falls through to the final else branch.
        GUID channelGUID = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo(request);
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelGUID);
        if (channel != null && channel.isAvailable()) {
            CallActionSender callActionSender = CallActionSender.getInstance();
            Set<CallState> callStates;
            try {
                // Selection already limits the set to the current user's connections and to the
                // requested clients; its client errors, such as nobody being in a call, are
                // rethrown with status 400.
                callStates = TeamCallsHandler.selectCallStates(channelGUID, clientData.getClients());
            } catch (ClientMessageException e) {
                throw CallHandlerUtils.badRequest(response, e);
            }
            // With no clients named, screen shares are dropped so only camera and microphone
            // connections get the new flags. The set is a fresh HashSet built by selectCallStates,
            // so removing entries here changes nothing outside this request.
            if (clientData.getClients() == null || clientData.getClients().isEmpty()) {
                callStates.removeIf(CallState::isScreen);
            }
            // Reached when every selected connection was a screen share, or when the named clients
            // matched none of the user's connections.
            if (callStates.isEmpty()) {
                throw CallHandlerUtils.badRequest(response, "There is no connection available that should be updated. Check the `clients` field.");
            }

            // Each connection is sent its new flags separately, keyed by its client id and stream
            // id within the channel.
            callStates.forEach(state -> callActionSender.sendMutedState(state.getClientId(), state.getStreamId(), channelGUID, clientData.isMuted(), clientData.isSilent()));

            // The response uses copies of the states in which a null flag keeps the current value,
            // e.g. muted=true with silent=null reports silent as it was before.
            return CallsResponseData.from(channelGUID, CallHandlerUtils.withAudioSettings(callStates, clientData.isMuted(), clientData.isSilent()));
        } else {
            throw new ClientMessageException("Calls are not available.");
        }
    }

    /**
     * Only POST counts as carrying data for this handler; updateAudio checks this before anything
     * else.
     */
    @Override
    public boolean isMethodAllowedForData(HttpServletRequest req) {
        return "POST".equalsIgnoreCase(req.getMethod());
    }

    @Operation(summary = "Control audio settings in a call",
            description = "Mute/unmute the user's microphone or silence/unsilence other participants in the call",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Audio settings updated successfully",
                            content = @Content(schema = @Schema(implementation = CallsResponseData.class))
                    ),
                    @ApiResponse(responseCode = "400", description = "Invalid request data or no matching client connections found"),
                    @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
            })
    @Override
    public Object handle(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse response, @Parameter(description = "Audio control settings", required = true) @Nullable Object clientData, boolean isValidationOnly) throws IOException {
        // Generic entry point that casts the body to AudioCallsRequestData and delegates to
        // updateAudio.
        return updateAudio(req, response, (AudioCallsRequestData) clientData, isValidationOnly);
    }
}
