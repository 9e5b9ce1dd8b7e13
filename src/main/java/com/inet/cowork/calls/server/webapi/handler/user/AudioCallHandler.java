/*
 * Handles a request to mute or silence the current user's call connections, across all channels
 * the user is in. UserCallsHandler.selectCallsToUpdate picks the connections, grouped by channel
 * id. Each connection then gets the requested muted and silent flags through the CallActionSender
 * singleton. handle only forwards to setAudio. In a dry run all selection errors are still raised,
 * but nothing is sent.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.AudioCallsRequestData;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients.Client;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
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
 * Handler for audio actions in calls
 */
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class AudioCallHandler extends RequestHandler<AudioCallsRequestData, UserCallsResponseData> {

  /**
   * Creates a new Audio call handler for the path "audio".
   */
  public AudioCallHandler() {
    super("audio");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.audio";
  }

  /**
   * Control audio settings for user's calls
   *
   * @param request   The HTTP request
   * @param response  The HTTP response
   * @param requestData Contains the audio state updates
   * @param validationOnly using dry run
   * @return JSON response with updated state data
   * @throws IOException if an I/O error occurs
   */
  @Operation(
      summary = "Control audio settings for user's calls",
      description = "Mute/unmute microphone or silence/unsilence other participants for the user's active calls",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Audio settings updated successfully",
              content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data, no clients specified, or user not in any calls")
      }
  )
  public UserCallsResponseData setAudio( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nullable AudioCallsRequestData requestData, boolean validationOnly) throws IOException {
    // A missing or unreadable body fails here, before any user or call lookup.
    if (requestData == null) {
      throw new ClientMessageException("No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();

    List<Client> clients = requestData.getClients();
    // Fails if no user is logged in, if the user is in no call, or if nothing is left to update.
    // Without clients, screen streams are dropped, along with any channel that has only screens. A
    // named client with media null matches all of its streams; otherwise "camera" or "screenN"
    // must match, ignoring case. Screens are numbered from 1 by start time, so screens started at
    // 50 and 100 become screen1 and screen2.
    Map<GUID, Set<CallState>> calls = UserCallsHandler.selectCallsToUpdate(clients);

    if (!validationOnly) {
      // Both flags are always sent together, so a request that only means to mute still sets
      // silent to the value held in the request.
      calls.forEach((channelId, data)-> data.forEach(call -> sender.sendMutedState(call.getClientId(), call.getStreamId(), channelId, requestData.isMuted(), requestData.isSilent())));
    }
    // The response uses selectCallsByClients, which does not drop screen streams. With no clients
    // given, it therefore lists every call of the user, not only the ones that were updated.
    return UserCallsResponseData.from(UserCallsHandler.selectCallsByClients(clients));
  }

  @Override
  @Operation(
      summary = "Control audio settings for user's calls",
      description = "Mute/unmute microphone or silence/unsilence other participants for the user's active calls",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Audio settings updated successfully",
              content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data, no clients specified, or user not in any calls")
      }
  )
  public UserCallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       @Nullable AudioCallsRequestData requestData, boolean validationOnly) throws IOException {
    return setAudio(request, response, requestData, validationOnly);
  }
}
