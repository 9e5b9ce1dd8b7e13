/*
 * Handles POST requests that set the muted and silent flags on the current user's call
 * connections. updateAudioSettings first checks the method and the payload. It then picks the
 * target connections with UserCallsListHandler.findConnectionsForUpdate, which reads the user's
 * call states grouped by channel id. Unless this is a dry run, it sends the new muted state to
 * each of those connections through CallActionSender. The response is built from the same
 * connection map, with the requested flags applied by withAudioSettings.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.badRequest;
import static com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils.withAudioSettings;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.AudioCallsRequestData;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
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
 * Method POST calls/audio
 * JSON Payload:
 * <pre>
 * {@code
 * {
 *   "muted": true,
 *   "silent": false,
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
public class UserAudioCallsHandler extends RequestHandler<AudioCallsRequestData, UserCallsResponseData> {

  public UserAudioCallsHandler() {
    // UserCallsListHandler registers this handler under its "calls" handler, so this token is
    // resolved below that path.
    super("audio");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.audio";
  }

  @Operation(summary = "Control audio settings for user's calls",
             description = "Mute/unmute microphone or silence/unsilence other participants for the user's active calls",
             responses = {
               @ApiResponse(
                 responseCode = "200",
                 description = "Audio settings updated successfully",
                 content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
               ),
               @ApiResponse(
                 responseCode = "400", description = "Invalid request data, no matching client connections found, or user not in any calls"
               )
             })
  @SuppressWarnings("unused")
  public UserCallsResponseData updateAudioSettings(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                   @Nullable AudioCallsRequestData data, boolean isDryRun) throws IOException {
    // The method is checked before the payload, so a GET with an empty body gets the method error
    // and not the data error.
    if (!isMethodAllowedForData(request)) {
      throw badRequest(response, "Only POST is supported for updating user call audio settings.");
    }

    if (data == null) {
      throw badRequest(response, "No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();

    List<CallsRequestDataWithClients.Client> clients = data.getClients();
    Map<GUID, Set<CallState>> connections;
    try {
      // A ClientMessageException from the lookup becomes a 400 response through badRequest. The
      // lookup throws when no user is logged in, when the user is in no call, or when nothing
      // matches. With no clients listed, it drops screen-sharing connections. A client entry
      // {clientId "c1", media "screen2"} selects the second-earliest screen connection of c1 in
      // each channel.
      connections = UserCallsListHandler.findConnectionsForUpdate(clients);
    } catch (ClientMessageException e) {
      throw badRequest(response, e);
    }

    // Apply the audio changes to all matching connections
    if (!isDryRun) {
      // Every selected connection receives the same muted and silent values, keyed by its own
      // client id, stream id and channel id. A dry run skips only the sending, so the response
      // still shows which connections would change.
      connections.forEach(
        (channelId, channelConnections) -> channelConnections.forEach(clientInfo -> sender.sendMutedState(clientInfo.getClientId(),
                                                                                                          clientInfo.getStreamId(),
                                                                                                          channelId,
                                                                                                          data.isMuted(),
                                                                                                          data.isSilent())));
    }

    // Return updated user calls
    return UserCallsResponseData.from(withAudioSettings(connections, data.isMuted(), data.isSilent()));
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest request) {
    // equalsIgnoreCase means a lower-case "post" is accepted as well.
    return "POST".equalsIgnoreCase(request.getMethod());
  }
}
