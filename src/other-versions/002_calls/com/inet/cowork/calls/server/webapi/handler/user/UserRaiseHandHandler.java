/*
 * Handles POST requests that raise or lower the hand for the current user's call connections. The
 * targets come from UserCallsListHandler.findConnectionsForUpdate, which leaves out screen-sharing
 * connections when no clients are listed and throws when nothing matches. Unless this is a dry
 * run, a call state with the hand flag and the user's account id is sent to each target through
 * CallActionSender. The response is then built from a second lookup with findCallsForClients using
 * the same client list.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.badRequest;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
import com.inet.cowork.calls.server.webapi.data.RaiseHandRequestData;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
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
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Method POST calls/raise
 * JSON Payload:
 * <pre>
 * {@code
 * {
 *   "handUp": true,
 *   "clients": [
 *     {
 *       "clientId": "client123",
 *       "media": "camera"
 *     }
 *   ]
 * }
 * }
 * </pre>
 */
@SuppressWarnings("unused")
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class UserRaiseHandHandler extends RequestHandler<RaiseHandRequestData, UserCallsResponseData> {

  public UserRaiseHandHandler() {
    super("raise");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.raise";
  }

  @Operation(summary = "Raise or lower hand for user's calls",
             description = "Raise or lower hand for specified client connections in the user's active calls to signal that you want to speak",
             responses = {
               @ApiResponse(
                 responseCode = "200",
                 description = "Hand state updated successfully",
                 content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
               ),
               @ApiResponse(
                 responseCode = "400", description = "Invalid request data, no matching client connections found, or user not in any calls"
               )
             })
  @SuppressWarnings("unused")
  public UserCallsResponseData updateRaisedHand(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                @Nullable RaiseHandRequestData data, boolean isDryRun) throws IOException {
    if (!isMethodAllowedForData(request)) {
      throw badRequest(response, "Only POST is supported for updating user raised hands.");
    }

    if (data == null) {
      throw badRequest(response, "No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();

    List<CallsRequestDataWithClients.Client> clients = data.getClients();
    Map<GUID, Set<CallState>> connections;
    try {
      // Errors from the lookup become 400 responses, as in the audio handler.
      connections = UserCallsListHandler.findConnectionsForUpdate(clients);
    } catch (ClientMessageException e) {
      throw badRequest(response, e);
    }

    // The account id is read once here and reused for every connection sent below.
    GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // Send the CallState for all matching connections
    if (!isDryRun) {
      connections.forEach((channelId, channelConnections) -> {
        channelConnections.forEach(info -> {
          // handUp is a nullable Boolean, so omitting it from the payload is different from
          // sending false.
          Boolean raise = data.isHandUp();
          if (raise == null) {
            // If no value is provided, take the hand state from the calls manager
            CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
            // When handUp is absent, the hand state currently stored for this client and channel
            // is sent again. For example, if client c1 in channel A has its hand up, true is sent,
            // and if it has no raised hand, false is sent.
            raise = Boolean.valueOf(callsManager.isHandUp(info.getClientId(), channelId));
          }
          // The message is sent per connection and keyed by client id and channel. A client
          // connected in two channels therefore gets two messages, which may carry different
          // stored states when handUp is absent.
          sender.sendCallState(info.getClientId(), userAccountID, channelId, raise.booleanValue());
        });
      });
    }

    // Return updated user calls including the raised hand state
    Map<GUID, Set<CallState>> userCallState = UserCallsListHandler.findCallsForClients(clients);
    // The response comes from the second lookup rather than from the updated map. With no clients
    // listed, it therefore also lists screen-sharing connections that were not sent a state.
    return UserCallsResponseData.from(userCallState);
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest request) {
    return "POST".equalsIgnoreCase(request.getMethod());
  }
}
