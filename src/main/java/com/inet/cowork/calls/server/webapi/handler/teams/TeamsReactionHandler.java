/*
 * Sends a reaction to a channel call, or lists the configured reactions. The list is read from
 * CoWorkCallsServerPlugin.CALL_REACTIONS on every request. When the request method does not pass
 * isMethodAllowedForData, the list is returned at once. Otherwise the body is checked against the
 * list, the channel from the path is checked, and CallActionSender sends the reaction unless noop
 * is set. handle only forwards to handleReaction.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.webapi.data.ReactionRequestData;
import com.inet.cowork.calls.server.webapi.data.UserReactionResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Teams API handler for reaction-related actions in a channel audio or video call.
 */
@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
public class TeamsReactionHandler extends RequestHandler<ReactionRequestData, UserReactionResponseData> {

    /**
     * Creates a new instance of the handler.
     */
    public TeamsReactionHandler() {
        // "reaction" is the name this handler gets in the base class; TeamsCallsHandler registers
        // it as a child.
        super( "reaction" );
    }

    @SuppressWarnings("javadoc")
    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls.reaction";
    }


    /**
     * Sends a reaction to the channel or returns a list of available reactions
     * 
     * @param request HTTP request containing the requested method (GET or POST) and channel ID in the URL path
     * @param response HTTP response
     * @param data reaction data containing the requested reaction
     * @param noop if true, only validate the input without performing the action
     * @return response containing list of available reactions if the method allows no data, otherwise null
     * @throws IOException on errors
     */
    @Operation(
            summary = "Send or get available reactions in a call", 
            description = "Send a reaction in a call or get a list of available reactions when using GET method",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "List of available reactions retrieved successfully (GET) or reaction sent successfully (POST)",
                            content = @Content(schema = @Schema(implementation = UserReactionResponseData.class))
                    ),
                    @ApiResponse(
                            responseCode = "400", 
                            description = "Invalid reaction or no reaction specified"
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public UserReactionResponseData handleReaction( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                               @Nullable @Parameter(description = "Reaction to send", required = true)
                                               ReactionRequestData data,
                                               boolean noop )
                                                               throws IOException
    {
        // Read fresh on each call, so a change to the configured reactions applies from the next
        // request. The same list serves both as the reply and for validation.
        List<String> reactions = Arrays.asList( CoWorkCallsServerPlugin.CALL_REACTIONS.get() );
        // This branch returns before the body or the channel is checked, so listing reactions
        // needs neither a body nor a valid channel id.
        if( !isMethodAllowedForData( request ) )
        {
            return new UserReactionResponseData( reactions );
        }

        // The body checks come before the channel lookup, so a bad reaction is reported even when
        // the channel is also invalid.
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }
        if( data.getReaction() == null )
        {
            throw new ClientMessageException( "No reaction was given." );
        }
        // Matching uses List.contains, so the value must equal a configured entry exactly,
        // including case.
        if( !reactions.contains( data.getReaction() ) )
        {
            // The error lists the choices: for configured entries "a" and "b", the join gives a',
            // 'b and the surrounding quotes make it 'a', 'b'.
            throw new ClientMessageException( "Given reaction is not one of the configured ones: '" + String.join( "', '", reactions ) + "'" );
        }

        GUID channelId = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo( request );
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelId );

        // Same check and message as the other call handlers, whether the channel is missing or
        // unavailable.
        if( channel == null || !channel.isAvailable() )
        {
            throw new ClientMessageException( "Calls are not available." );
        }

        // do the real update
        if( !noop )
        {
            CallActionSender actionSender = CallActionSender.getInstance();
            // Only the channel and the reaction are passed. Unlike the audio and leave handlers,
            // no call streams of the user are looked up here.
            actionSender.sendReaction( channelId, data.getReaction() );
        }
        // A sent reaction returns no data; the reaction list is only returned by the early branch
        // above.
        return null;
    }

    /**
     * Entry point used through the RequestHandler type; it passes noop through, so with noop every
     * check still runs but nothing is sent.
     */
    @Override
    @Operation(
            summary = "Send or get available reactions in a call", 
            description = "Send a reaction in a call or get a list of available reactions when using GET method",
            responses = {
                    @ApiResponse(
                            responseCode = "200", 
                            description = "List of available reactions retrieved successfully (GET) or reaction sent successfully (POST)",
                            content = @Content(schema = @Schema(implementation = UserReactionResponseData.class))
                    ),
                    @ApiResponse(
                            responseCode = "400", 
                            description = "Invalid reaction or no reaction specified"
                    ),
                    @ApiResponse(
                            responseCode = "404", 
                            description = "Channel not found or calls are not available"
                    )
            }
    )
    public UserReactionResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                               @Nullable @Parameter(description = "Reaction to send", required = true)
                                               ReactionRequestData data,
                                               boolean noop )
                                                               throws IOException
    {
        return handleReaction( request, response, data, noop );
    }
}
