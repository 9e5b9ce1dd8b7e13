/*
 * Handles the "video" web API request, which turns video on or off for call connections in a
 * channel. It follows the same flow as the raise-hand handler: POST and body checks, channel
 * resolution, state selection through TeamCallsHandler, removal of screen states when no clients
 * are named, and rejection of an empty selection. Unless it is a dry run, each remaining state
 * receives the requested video flag through CallActionSender. The reply describes the channel's
 * call states, selected again after the sends.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsResponseData;
import com.inet.cowork.calls.server.webapi.data.VideoCallsRequestData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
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
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * REST API to enable or disable video.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class VideoCallsHandler extends RequestHandler<VideoCallsRequestData, CallsResponseData>
{
  /**
   * Default creator of this RequestHandler.
   */
  public VideoCallsHandler()
  {
    // The action name "video" tells this handler apart from the others that share the Team Calls
    // tag.
    super( "video" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.teams.channels.calls.video";
  }

  @Operation(
      summary = "Control video settings in a call",
      description = "Enable or disable video for specified client connections in a call",
      responses = {
          @ApiResponse(responseCode = "200", description = "Video settings updated successfully", content = @Content(schema = @Schema(implementation = CallsResponseData.class))),
          @ApiResponse(responseCode = "400", description = "Invalid request data or no matching client connections found"),
          @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
      }
  )
  @Override
  public CallsResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable VideoCallsRequestData data, boolean dryRun ) throws IOException
  {
    if( !isMethodAllowedForData( request ) )
    {
      throw CallHandlerUtils.badRequest( response, "Only POST is supported for updating call video settings." );
    }

    if( data == null )
    {
      throw CallHandlerUtils.badRequest( response, "No data given or data not readable." );
    }

    GUID channelGUID = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelGUID );
    // Only the resolved channel is tested here, and its availability gates every later step.
    if( channel == null || !channel.isAvailable() )
    {
      throw new ClientMessageException( "Calls are not available." );
    }

    CallActionSender sender = CallActionSender.getInstance();
    List<String> clients = data.getClients();
    Set<CallState> states;
    try
    {
      // The raw client list goes to the selection; a ClientMessageException from it becomes a bad
      // request.
      states = TeamCallsHandler.selectCallStates( channelGUID, clients );
    }
    catch( ClientMessageException e )
    {
      throw CallHandlerUtils.badRequest( response, e );
    }

    // Screen states are dropped only when the caller gave no clients. For example, a channel with
    // one screen state and one non-screen state updates just the non-screen one by default.
    if( clients == null || clients.isEmpty() )
    {
      states.removeIf( ( state ) -> state.isScreen() );
    }

    // An empty set after filtering means nothing would change, so the request is refused rather
    // than answered with an empty success.
    if( states.isEmpty() )
    {
      throw CallHandlerUtils.badRequest( response, "There is no connection available that should be updated. Check the `clients` field." );
    }

    if( !dryRun )
    {
      // Each state is addressed by its client ID and stream ID, and all of them receive the same
      // hasVideo value.
      states.forEach( ( state ) -> sender.sendVideoState( state.getClientId(), state.getStreamId(), channelGUID, data.hasVideo() ) );
    }

    // Selecting again rather than returning the filtered set means the reply also includes the
    // screen states removed above.
    return CallsResponseData.from( channelGUID, TeamCallsHandler.selectCallStates( channelGUID, data.getClients() ) );
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    return "POST".equalsIgnoreCase( request.getMethod() );
  }
}
