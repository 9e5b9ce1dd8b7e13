/*
 * Handles a request to end the current user's call connections, either the ones matching the
 * listed clients or, with no clients, all of them. UserCallsHandler.selectCallsByClients groups
 * the matching connections by channel id. Each connection then gets a leave message through the
 * CallActionSender singleton. handle only forwards to leaveCall. A dry run performs the same
 * selection and error checks without sending.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.LeaveCallsRequestData;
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
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for user to leave audio/video communications.
 */
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class LeaveCallHandler extends RequestHandler<LeaveCallsRequestData, Void> {

  /**
   * Creates a new leave call handler for the path "leave".
   */
  public LeaveCallHandler() {
    super("leave");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.leave";
  }

  /**
   * End call for specified client connections
   *
   * @param request     The HTTP request
   * @param response    The HTTP response
   * @param requestData Contains the client IDs to end calls for
   * @param validationOnly using dry run
   * @return null (204 No Content)
   * @throws IOException if an I/O error occurs
   */
  @Operation(
      summary = "Leave a call for specified client connections",
      description = "Ends the call for the specified client connections in a channel. If no client IDs are specified, ends all calls for the user.",
      responses = {
          @ApiResponse(
              responseCode = "204",
              description = "Successfully left the call"
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid request data or no valid connections found",
              content = @Content(schema = @Schema(implementation = ClientMessageException.class))
          )
      }
  )
  public Void leaveCall(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                  @Nullable LeaveCallsRequestData requestData, boolean validationOnly) throws IOException {
    // The body must be present even when no clients are listed, since the client list is read from
    // it.
    if (requestData == null) {
      throw new ClientMessageException("No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();
    // Unlike the update handlers, screen streams are not removed here. An empty client list
    // therefore ends every connection of the user, screen shares included. It fails if no user is
    // logged in or the user is in no call.
    Map<GUID, Set<CallState>> calls = UserCallsHandler.selectCallsByClients(requestData.getClients()); // all match where no client id is defined
    // This is reached only when clients were listed but none matched, because an empty selection
    // without clients has already failed inside selectCallsByClients.
    if (calls.isEmpty()) {
      throw new ClientMessageException("There is no connection available that could be ended. Check the `clientIds` field.");
    }

    if (!validationOnly) {
      // Each leave message names the client id, the stream id and the channel id, so screen
      // streams are ended one by one instead of ending the whole client.
      calls.forEach((channelId, data)-> data.forEach(call -> sender.sendLeave(call.getClientId(), call.getStreamId(), channelId)));
    }
    // The return type is Void, so null is the only possible value and the response has no body.
    return null;
  }

  @Override
  @Operation(
      summary = "Leave a call for specified client connections",
      description = "Ends the call for the specified client connections in a channel. If no client IDs are specified, ends all calls for the user.",
      responses = {
          @ApiResponse(
              responseCode = "204",
              description = "Successfully left the call"
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid request data or no valid connections found",
              content = @Content(schema = @Schema(implementation = ClientMessageException.class))
          )
      }
  )
  public Void handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                     @Nullable LeaveCallsRequestData requestData, boolean validationOnly) throws IOException {
    // handle only forwards to leaveCall.
    return leaveCall(request, response, requestData, validationOnly);
  }

}
