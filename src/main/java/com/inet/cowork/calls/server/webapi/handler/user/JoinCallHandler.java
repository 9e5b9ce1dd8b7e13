/*
 * Handles a request for the current user to join an audio or video call through one of their
 * client connections. A given channel id must refer to an existing, available channel. If none is
 * given, the channel is taken from TeamsCallsHandler.findUserClient. An empty client id is
 * resolved the same way within the chosen channel. A single join message then goes out through the
 * CallActionSender singleton, carrying the requested join type. No body is returned.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
import com.inet.cowork.calls.server.webapi.data.UserJoinCallsRequestData;
import com.inet.cowork.calls.server.webapi.handler.teams.TeamsCallsHandler;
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
 * Handler for user connect to an audio or video communication.
 */
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class JoinCallHandler extends RequestHandler<UserJoinCallsRequestData, UserCallsResponseData> {

  /**
   * Creates a new join call for the path "join".
   */
  public JoinCallHandler() {
    super("join");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls.join";
  }

  /**
   * Join an audio or video call
   *
   * @param request   The HTTP request
   * @param response  The HTTP response
   * @param requestData Contains the join call parameters
   * @param validationOnly using dry run
   * @return null (204 No Content)
   * @throws IOException if an I/O error occurs
   */
  @Operation(
      summary = "Join a call as user",
      description = "Join an audio or video call in a specific channel with a given client connection",
      responses = {
          @ApiResponse(
              responseCode = "204",
              description = "Successfully joined the call"
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data, channel not found, or channel not available")
      }
  )
  public UserCallsResponseData joinCall( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nullable UserJoinCallsRequestData requestData, boolean validationOnly) throws IOException {
    // A missing or unreadable body is rejected before any channel or client is resolved.
    if (requestData == null) {
      throw new ClientMessageException("No data given or data not readable.");
    }

    CallActionSender sender = CallActionSender.getInstance();
    CoWorkManager coWorkManager = CoWorkManager.getInstance();

    GUID channelId = requestData.getChannelId();
    String clientId = requestData.getClientId();
    // An explicit channel id is checked against CoWorkManager. An unknown channel and an
    // unavailable one get the same message.
    if (channelId!= null) {
      CoWorkChannel channel = coWorkManager.getChannel(channelId);
      if (channel==null||!channel.isAvailable()) {
        throw new ClientMessageException("The channel could not be not found or is not available to the user.");
      }
    } else {
      // Without a channel id, findUserClient(null) chooses both the channel and the client info.
      // Only the channel is taken here; the client id is resolved below.
      var info = TeamsCallsHandler.findUserClient(null);
      channelId = info.getChannelId();
    }

    // A client id that is null or empty is looked up within the channel chosen above. This is why
    // the channel has to be settled first.
    if (StringFunctions.isEmpty(clientId)) {
      var info = TeamsCallsHandler.findUserClient(channelId);
      clientId =  info.getClientId();
    }
    if (!validationOnly) {
      // Only this send is skipped in a dry run. Channel validation and client lookup still run and
      // can still fail.
      sender.sendJoin(clientId, channelId, requestData.getJoinType());
    }
    // Returning null gives an empty response body, which matches the documented 204 result.
    return null;
  }

  @Override
  @Operation(
      summary = "Join a call as user",
      description = "Join an audio or video call in a specific channel with a given client connection",
      responses = {
          @ApiResponse(
              responseCode = "204",
              description = "Successfully joined the call"
          ),
          @ApiResponse(responseCode = "400", description = "Invalid request data, channel not found, or channel not available")
      }
  )
  public UserCallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       @Nullable UserJoinCallsRequestData requestData, boolean validationOnly) throws IOException {
    // The framework entry point only forwards to joinCall, so any change to the join logic belongs
    // there.
    return joinCall(request, response, requestData, validationOnly);
  }
}
