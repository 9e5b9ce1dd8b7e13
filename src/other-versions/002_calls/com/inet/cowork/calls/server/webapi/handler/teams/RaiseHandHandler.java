/*
 * Handles the "raise" web API request, which sets the raised-hand state of call connections in a
 * channel. After the POST, body and channel checks, it selects matching call states through
 * TeamCallsHandler, drops screen states when the body names no clients, and rejects an empty
 * result. Unless it is a dry run, it sends each remaining connection's hand state, attributed to
 * the current user, through CallActionSender. The reply describes the channel's call states,
 * selected again after the sends.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.cowork.calls.server.webapi.data.RaiseHandRequestData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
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
 * REST API to raise or lower hand.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class RaiseHandHandler extends RequestHandler<RaiseHandRequestData, CallsResponseData>
{
  /**
   * Default creator of this RequestHandler.
   */
  public RaiseHandHandler()
  {
    super( "raise" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.teams.channels.calls.raise";
  }

  @Operation(
      summary = "Raise or lower hand in a call",
      description = "Raise or lower hand for specified client connections in a call to signal that you want to speak",
      responses = {
          @ApiResponse(responseCode = "200", description = "Hand state updated successfully", content = @Content(schema = @Schema(implementation = CallsResponseData.class))),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no matching client connections found"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  @Override
  public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable RaiseHandRequestData data, boolean dryRun ) throws IOException
  {
    if( !isMethodAllowedForData( request ) )
    {
      throw CallHandlerUtils.badRequest( response, "Only POST is supported for updating raised hands." );
    }

    if( data == null )
    {
      throw CallHandlerUtils.badRequest( response, "No data given or data not readable." );
    }

    GUID channelGUID = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelGUID );
    // Both the GUID and the resolved channel must be present, and the channel must be available,
    // before any state is touched.
    if( channelGUID == null || channel == null || !channel.isAvailable() )
    {
      throw new ClientMessageException( "Calls are not available." );
    }

    CallActionSender sender = CallActionSender.getInstance();
    List<String> clients = data.getClients();
    Set<CallState> states;
    try
    {
      // The selection uses the raw client list; a ClientMessageException from it is rethrown as a
      // bad request.
      states = TeamCallsHandler.selectCallStates( channelGUID, clients );
    }
    catch( ClientMessageException e )
    {
      throw CallHandlerUtils.badRequest( response, e );
    }

    // With no explicit clients, whether null or empty, screen states are removed, so a default
    // request only affects non-screen connections; an explicit list keeps whatever the selection
    // returned.
    if( clients == null || clients.isEmpty() )
    {
      states.removeIf( ( s ) -> s.isScreen() );
    }

    // Checked after filtering: when no clients are named and every selected state is a screen
    // state, the set is now empty and the request fails as a bad request.
    if( states.isEmpty() )
    {
      throw CallHandlerUtils.badRequest( response, "There is no connection available that should be updated. Check the `clients` field." );
    }

    // The current user is read once, before the loop, and the same GUID is sent for every state.
    GUID userGUID = UserManager.getInstance().getCurrentUserAccountID();
    if( !dryRun )
    {
      states.forEach( ( state ) -> {
        // handUp is a Boolean: true raises, false lowers, and null resends each connection's
        // current state as reported by CoWorkCallsManager.isHandRaised, so nothing changes.
        Boolean handUp = data.isHandUp();
        sender.sendCallState( state.getClientId(), userGUID, channelGUID,
            handUp == null ? CoWorkCallsManager.getInstance().isHandRaised( state.getClientId(), channelGUID ) : handUp );
      } );
    }

    // States are selected again instead of reusing the filtered set, so the reply also lists the
    // screen states removed above; in a dry run it shows the states as they were.
    return CallsResponseData.from( channelGUID, TeamCallsHandler.selectCallStates( channelGUID, data.getClients() ) );
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    return "POST".equalsIgnoreCase( request.getMethod() );
  }
}
