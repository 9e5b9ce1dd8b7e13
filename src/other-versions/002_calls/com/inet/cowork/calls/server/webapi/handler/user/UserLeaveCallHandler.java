/*
 * Handles POST requests that end some or all of the current user's call connections. The targets
 * come from UserCallsListHandler.findCallsForClients and not from the update lookup. As a result,
 * an empty or missing client list selects every connection in every channel, including
 * screen-sharing ones. Unless this is a dry run, each selected connection is sent a leave message
 * through CallActionSender, and the request answers with no content.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.badRequest;
import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.noContent;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
import com.inet.cowork.calls.server.webapi.data.LeaveCallsRequestData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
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
 * Method POST calls/leave
 * JSON Payload:
 * {
 *   "clients": [
 *     {"clientId": "client123", "media": "camera"},
 *     {"clientId": "client456"}
 *   ]
 * }
 */
@SuppressWarnings("unused")
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class UserLeaveCallHandler extends RequestHandler<LeaveCallsRequestData, Void> {

  public UserLeaveCallHandler() {
    super("leave");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.leave";
  }

  @Operation(summary = "Leave a call for specified client connections",
             description = "Ends the call for the specified client connections in a channel. "
                           + "If no client IDs are specified, ends all calls for the user.",
             responses = {
               @ApiResponse(
                 responseCode = "204", description = "Successfully left the call"
               ),
               @ApiResponse(
                 responseCode = "400", description = "Invalid request data or no valid connections found"
               )
             })
  @SuppressWarnings("unused")
  public Void leaveCall(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nullable LeaveCallsRequestData data, boolean isDryRun) throws IOException {
    if (!isMethodAllowedForData(request)) {
      throw badRequest(response, "Only POST is supported for leaving user calls.");
    }

    if (data == null) {
      throw badRequest(response, "No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();

    List<CallsRequestDataWithClients.Client> clients = data.getClients();
    Map<GUID, Set<CallState>> connections;
    try {
      // findCallsForClients throws when no user is logged in or the user is in no call, and those
      // errors become 400 responses. When clients are listed but none match, it returns an empty
      // map instead of throwing, so the check below is still needed.
      connections = UserCallsListHandler.findCallsForClients(clients);
    } catch (ClientMessageException e) {
      throw badRequest(response, e);
    }

    // This is reached only when clients were listed and no connection matched a client id and,
    // where given, a media value.
    if (connections.isEmpty()) {
      throw badRequest(response, "There is no connection available that could be ended. Check the `clientIds` field.");
    }

    // Close the filtered connections if not doing a dry run
    if (!isDryRun) {
      connections.forEach((channelId, channelConnections) -> {
        // A leave message goes to each connection with its own stream id. For example, a client
        // with a camera connection and a screen connection in one channel gets two separate leave
        // messages.
        channelConnections.forEach(info -> sender.sendLeave(info.getClientId(), info.getStreamId(), channelId));
      });
    }

    // The 204 status is set here and null is returned for the Void body, including after a dry
    // run.
    noContent(response);
    return null;
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest request) {
    return "POST".equalsIgnoreCase(request.getMethod());
  }
}
