/*
 * Handles POST requests that make one of the current user's clients join a call. joinCall resolves
 * the channel first and then the client, because the client lookup is scoped to that channel. A
 * channel id given in the payload must refer to an existing, available channel; if it is missing,
 * the channel comes from TeamCallsHandler.findLatestClient. A missing client id is filled the same
 * way within the resolved channel. Unless this is a dry run, a join message is sent through
 * CallActionSender, and the request answers with no content.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.badRequest;
import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.noContent;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
import com.inet.cowork.calls.server.webapi.data.UserJoinCallsRequestData;
import com.inet.cowork.calls.server.webapi.handler.teams.TeamCallsHandler;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Method POST calls/join
 * JSON Payload:
 * <pre>
 * {@code
 * {
 *   "channelId": "channel123",
 *   "clientId": "client123",
 *   "joinType": ...
 * }
 * }
 * </pre>
 */
@SuppressWarnings("unused")
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class UserJoinCallHandler extends RequestHandler<UserJoinCallsRequestData, UserCallsResponseData> {

  public UserJoinCallHandler() {
    super("join");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.join";
  }

  @Operation(summary = "Join a call as user",
             description = "Join an audio or video call in a specific channel with a given client connection",
             responses = {
               @ApiResponse(
                 responseCode = "204", description = "Successfully joined the call"
               ),
               @ApiResponse(
                 responseCode = "400", description = "Invalid request data, channel not found, or channel not available"
               )
             })
  @SuppressWarnings("unused")
  public UserCallsResponseData joinCall(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                        @Nullable UserJoinCallsRequestData data, boolean isDryRun) throws IOException {
    if (!isMethodAllowedForData(request)) {
      throw badRequest(response, "Only POST is supported for joining user calls.");
    }

    if (data == null) {
      throw badRequest(response, "No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();
    CoWorkManager coWorkManager = CoWorkManager.getInstance();
    GUID channelId = data.getChannelId();
    String clientId = data.getClientId();

    // Here an explicit channel id is checked only for existence and availability. A null result
    // and an unavailable channel both produce the same 400 message.
    if (channelId != null) {
      CoWorkChannel channel = coWorkManager.getChannel(channelId);
      if (channel == null || !channel.isAvailable()) {
        throw badRequest(response, "The channel could not be not found or is not available to the user.");
      }
    } else {
      // If no channel ID is provided, use the latest channel that the user is in
      try {
        // When no channel id is given, the channel of the connection returned for a null channel
        // argument is used. A ClientMessageException from the lookup becomes a 400 response.
        channelId = TeamCallsHandler.findLatestClient(null).getChannelId();
      } catch (ClientMessageException e) {
        throw badRequest(response, e);
      }
    }

    // This runs after the channel is settled, so a derived channel id also scopes the client
    // lookup. Example: no channelId and no clientId gives two lookups, first with null and then
    // with the channel found by the first lookup.
    if (StringFunctions.isEmpty(clientId)) {
      // If no client ID is provided, use the latest client that the user is in
      try {
        clientId = TeamCallsHandler.findLatestClient(channelId).getClientId();
      } catch (ClientMessageException e) {
        throw badRequest(response, e);
      }
    }

    if (!isDryRun) {
      // The join type is passed on as given. A dry run still performs every check and lookup above
      // and fails the same way; only this message is skipped.
      sender.sendJoin(clientId, channelId, data.getJoinType());
    }

    // A 204 status is sent and null is returned, matching the documented 204 response with no
    // body.
    noContent(response);
    return null;
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest request) {
    return "POST".equalsIgnoreCase(request.getMethod());
  }
}
