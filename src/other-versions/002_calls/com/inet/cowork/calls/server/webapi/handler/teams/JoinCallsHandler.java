/*
 * Handles the "join" web API request for a channel call. It accepts only POST with a readable
 * body, takes the channel from the request path and requires that channel to resolve and be
 * available, then picks the client connection that should join. When the body names no client, the
 * most recent client found for the channel is used instead. Unless the request is a dry run, the
 * join is passed to CallActionSender, and success ends in an empty no-content reply.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.cowork.calls.server.webapi.data.JoinCallsRequestData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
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
 * REST API for joining calls.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class JoinCallsHandler extends RequestHandler<JoinCallsRequestData, CallsResponseData>
{
  /**
   * Default creator of this RequestHandler.
   */
  public JoinCallsHandler()
  {
    // Registers this handler under the action name "join"; the sibling call handlers use "leave",
    // "raise" and "video".
    super( "join" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.teams.channels.calls.join";
  }

  @Operation(
      summary = "Join a call in a channel",
      description = "Join an audio or video call in the specified channel with a given client connection",
      responses = {
          @ApiResponse(responseCode = "204", description = "Successfully joined the call"),
          @ApiResponse(responseCode = "400", description = "Invalid request data or client ID"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  @Override
  public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable JoinCallsRequestData data, boolean dryRun ) throws IOException
  {
    // The method is checked before the body, so a non-POST request without data reports the wrong
    // method rather than missing data.
    if( !isMethodAllowedForData( request ) )
    {
      throw CallHandlerUtils.badRequest( response, "Only POST is supported for joining calls." );
    }

    if( data == null )
    {
      throw CallHandlerUtils.badRequest( response, "No data given or data not readable." );
    }

    // The channel comes from the path, not from the body; a channel that cannot be resolved or is
    // not available ends in a ClientMessageException instead of the bad-request helper.
    GUID channelGUID = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelGUID );
    if( channel == null || !channel.isAvailable() )
    {
      throw new ClientMessageException( "Calls are not available." );
    }

    CallActionSender sender = CallActionSender.getInstance();
    String clientId = data.getClientId();
    // An empty or missing clientId falls back to the latest client of this channel; a
    // ClientMessageException from that lookup is rethrown as a bad request.
    if( StringFunctions.isEmpty( clientId ) )
    {
      try
      {
        clientId = TeamCallsHandler.findLatestClient( channelGUID ).getClientId();
      }
      catch( ClientMessageException e )
      {
        throw CallHandlerUtils.badRequest( response, e );
      }
    }
    // In a dry run every check, including the client fallback, still runs, so the caller learns
    // whether the join would be accepted without anything being sent.
    if( !dryRun )
    {
      sender.sendJoin( clientId, channelGUID, data.getJoinType() );
    }
    CallHandlerUtils.noContent( response );
    // Null is returned because the reply has no body; the declared CallsResponseData type is never
    // filled by this handler.
    return null;
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    return "POST".equalsIgnoreCase( request.getMethod() );
  }
}
