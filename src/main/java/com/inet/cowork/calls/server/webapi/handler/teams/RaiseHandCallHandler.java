/*
 * Handles a request to raise or lower the caller's hand in a team channel call. It reads the
 * channel from the request path, checks that the channel exists and is available, and collects the
 * matching call connections through TeamsCallsHandler.findClientCalls. It then sends one member
 * state per connection through the CallActionSender singleton. The framework entry point handle
 * only forwards to raiseHand. With validationOnly set, every check still runs and a response is
 * still built, but no state is sent.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients.Client;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.cowork.calls.server.webapi.data.RaiseHandRequestData;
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
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for hand raise actions in calls
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class RaiseHandCallHandler extends RequestHandler<RaiseHandRequestData, CallsResponseData> {

  /**
   * Creates a new RaiseHand call handler for the path "raise".
   */
  public RaiseHandCallHandler() {
    super("raise");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.teams.channels.calls.raise";
  }

  /**
   * Raise or lower hand in a team call
   *
   * @param request   The HTTP request
   * @param response  The HTTP response
   * @param requestData Contains the hand state updates
   * @param validationOnly using dry run
   * @return JSON response with updated state data
   * @throws IOException if an I/O error occurs
   */
  @Operation(
      summary = "Raise or lower hand in a call",
      description = "Raise or lower hand for specified client connections in a call to signal that you want to speak",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Hand state updated successfully",
              content = @Content(schema = @Schema(implementation = CallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no clients specified"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  public CallsResponseData raiseHand( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                   @Nullable RaiseHandRequestData requestData, boolean validationOnly) throws IOException {
    // A body that is missing or could not be parsed is rejected before any channel lookup, so the
    // later code can read requestData without null checks.
    if (requestData == null) {
      throw new ClientMessageException("No data given or data not readable.");
    }

    GUID channelId = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo(request);
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelId);
    // A missing channel id, an unknown channel and an unavailable channel all give the same
    // message, so a caller cannot tell these cases apart.
    if (channelId == null || channel==null||!channel.isAvailable()) {
      throw new ClientMessageException("Calls are not available.");
    }

    CallActionSender sender = CallActionSender.getInstance();
    List<Client> clients = requestData.getClients();
    // The lookup runs with the raw client list, which may be null or empty; the screen filtering
    // below is applied only in that case.
    Set<CallState> calls = TeamsCallsHandler.findClientCalls(channelId, clients);
    // Without explicit clients, screen share connections are dropped so that only the user's full
    // connections change their hand state. If clients are listed, their connections are kept as
    // they are, screens included.
    if (clients==null||clients.isEmpty()) {
      // only consider full clients without a given medai when clients are missing
      calls.removeIf(CallState::isScreen);
    }
    // This also fails in a dry run, so validation reports the same error that a real call would.
    if (calls.isEmpty()) {
      throw new ClientMessageException(
              "There is no connection available that should be updated. Check the `clients` field.");
    }

    // The current account is the member whose state is sent for every selected connection,
    // whatever client ids the request names.
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    if (!validationOnly) {
      calls.forEach(call -> {
        // The request value is read inside the loop because a null value has to fall back
        // separately for each connection.
        Boolean raiseHand = requestData.isHandUp();
        // If handUp is null, the manager's current state for that client in this channel is sent
        // back unchanged. For example, a client whose hand is already up is sent true again, which
        // leaves its hand raised.
        if (raiseHand==null) {
          raiseHand = CoWorkCallsManager.getInstance().isHandUp(call.getClientId(), channelId);
        }
        sender.updateMemberState(call.getClientId(), userId, channelId, raiseHand);
      });
    }
    // The calls are looked up again instead of reusing the filtered set, so the response comes
    // from a fresh lookup. It may also contain screen connections that were dropped above.
    return CallsResponseData.from(channelId, TeamsCallsHandler.findClientCalls(channelId, requestData.getClients()));
  }

  @Override
  @Operation(
      summary = "Raise or lower hand in a call",
      description = "Raise or lower hand for specified client connections in a call to signal that you want to speak",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Hand state updated successfully",
              content = @Content(schema = @Schema(implementation = CallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no clients specified"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                   @Nullable RaiseHandRequestData requestData, boolean validationOnly) throws IOException {
    return raiseHand(request, response, requestData, validationOnly);
  }
}
