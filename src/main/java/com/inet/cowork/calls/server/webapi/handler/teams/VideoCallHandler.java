/*
 * Handles a request to turn video on or off for the caller's connections in a team channel call.
 * The channel id comes from the request path and must belong to an existing, available channel.
 * Matching connections are found with TeamsCallsHandler.findClientCalls, and each one gets a video
 * state through the CallActionSender singleton. handle only forwards to setVideo. A dry run
 * (validationOnly) performs all checks and builds the response, but sends nothing.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients.Client;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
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
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for video state actions in calls
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class VideoCallHandler extends RequestHandler<VideoCallsRequestData, CallsResponseData> {

  /**
   * Creates a new Video call handler for the path "video".
   */
  public VideoCallHandler() {
    super("video");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.teams.channels.calls.video";
  }

  /**
   * Control video settings in a team call
   *
   * @param request   The HTTP request
   * @param response  The HTTP response
   * @param requestData Contains the video state updates
   * @param validationOnly using dry run
   * @return JSON response with updated state data
   * @throws IOException if an I/O error occurs
   */
  @Operation(
      summary = "Control video settings in a call",
      description = "Enable or disable video for specified client connections in a call",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Video settings updated successfully",
              content = @Content(schema = @Schema(implementation = CallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no clients specified"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  public CallsResponseData setVideo( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nullable VideoCallsRequestData requestData, boolean validationOnly) throws IOException {
    // An unreadable or empty body stops the request before the channel is resolved.
    if (requestData == null) {
      throw new ClientMessageException("No data given or data not readable.");
    }

    GUID channelId = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo(request);
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelId);
    // Only the resolved channel object is checked here. Both an unknown channel and one that is
    // not available give the same message.
    if (channel==null||!channel.isAvailable()) {
      throw new ClientMessageException("Calls are not available.");
    }

    CallActionSender sender = CallActionSender.getInstance();
    List<Client> clients = requestData.getClients();
    Set<CallState> calls = TeamsCallsHandler.findClientCalls(channelId, clients);
    // With no clients named, screen share connections are removed, so video is toggled only on
    // full connections. Named clients keep all of their matched connections.
    if (clients==null||clients.isEmpty()) {
      // only consider full clients without a given medai when clients are missing
      calls.removeIf(CallState::isScreen);
    }
    // An empty selection is an error in dry runs as well, so validation mirrors the real outcome.
    if (calls.isEmpty()) {
      throw new ClientMessageException(
              "There is no connection available that should be updated. Check the `clients` field.");
    }

    if (!validationOnly) {
      // Each connection is addressed by its client id and stream id together, so a camera stream
      // and a screen stream of the same client get separate messages. Every one of them receives
      // the same hasVideo value from the request.
      calls.forEach(call -> sender.sendVideoState(call.getClientId(), call.getStreamId(), channelId, requestData.hasVideo()));
    }
    // The response comes from a fresh lookup with the original client list, not from the filtered
    // set used for sending.
    return CallsResponseData.from(channelId, TeamsCallsHandler.findClientCalls(channelId, requestData.getClients()));
  }

  @Override
  @Operation(
      summary = "Control video settings in a call",
      description = "Enable or disable video for specified client connections in a call",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Video settings updated successfully",
              content = @Content(schema = @Schema(implementation = CallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no clients specified"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                   @Nullable VideoCallsRequestData requestData, boolean validationOnly) throws IOException {
    return setVideo(request, response, requestData, validationOnly);
  }
}
