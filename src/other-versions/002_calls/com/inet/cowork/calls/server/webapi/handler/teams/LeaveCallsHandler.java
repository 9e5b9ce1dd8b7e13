/*
 * Handles the "leave" web API request, which ends call connections in a channel. After the same
 * POST, body and channel checks as the other call handlers, it asks TeamCallsHandler for the call
 * states that match the body's client list and refuses the request if nothing matches. Unless it
 * is a dry run, each selected state is ended through CoWorkCallsManager by client ID, channel and
 * stream ID. Success yields an empty no-content reply.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.LeaveCallsRequestData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * REST API for leaving calls.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class LeaveCallsHandler extends RequestHandler<LeaveCallsRequestData, Void>
{
  /**
   * Default creator of this RequestHandler.
   */
  public LeaveCallsHandler()
  {
    super( "leave" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.teams.channels.calls.leave";
  }

  @Operation(
      summary = "Leave a call in a channel",
      description = "End the call for specified client connections in a channel",
      responses = {
          @ApiResponse(responseCode = "204", description = "Successfully left the call"),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no matching client connections found"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  @Override
  public Void handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable LeaveCallsRequestData data, boolean dryRun ) throws IOException
  {
    if( !isMethodAllowedForData( request ) )
    {
      throw CallHandlerUtils.badRequest( response, "Only POST is supported for leaving calls." );
    }

    if( data == null )
    {
      throw CallHandlerUtils.badRequest( response, "No data given or data not readable." );
    }

    GUID channelGUID = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelGUID );
    // The channel GUID is tested as well, so the state selection and the endCall lambda below only
    // ever receive a non-null channel.
    if( channelGUID == null || channel == null || !channel.isAvailable() )
    {
      throw new ClientMessageException( "Calls are not available." );
    }

    // Fetched once here and captured by the endCall lambda below.
    CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
    Set<CallState> states;
    try
    {
      // A ClientMessageException from the selection is turned into a bad request instead of
      // propagating as is.
      states = TeamCallsHandler.selectCallStates( channelGUID, data.getClients() );
    }
    catch( ClientMessageException e )
    {
      throw CallHandlerUtils.badRequest( response, e );
    }

    // An empty selection is rejected instead of silently succeeding, so a no-content reply always
    // means at least one connection was ended, or in a dry run would have been.
    if( states.isEmpty() )
    {
      throw CallHandlerUtils.badRequest( response, "There is no connection available that could be ended. Check the `clientIds` field." );
    }

    if( !dryRun )
    {
      // Each state is ended separately with its own stream ID; a client with two states in the set
      // gets two endCall invocations, one per stream ID.
      states.forEach( ( state ) -> manager.endCall( state.getClientId(), channelGUID, state.getStreamId() ) );
    }
    CallHandlerUtils.noContent( response );
    // Void handler, so null is the only possible return value and the reply carries no body.
    return null;
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    return "POST".equalsIgnoreCase( request.getMethod() );
  }
}
