package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.ReactionRequestData;
import com.inet.cowork.calls.server.webapi.data.UserReactionResponseData;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Web API handler for the "reaction" action. It lists configured reactions for methods that carry
 * no data and sends a reaction to every active call of the current user otherwise.
 */
@Tag( name = "User Calls", description = "Operations for managing user's active calls" )
public class UserReactionHandler extends RequestHandler<ReactionRequestData, UserReactionResponseData>
{
    public UserReactionHandler()
    {
        super( "reaction" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.user.calls.reaction";
    }

    /**
     * Send reaction or get available reactions for user's calls
     *
     * <p>
     * POST: Send reaction to user's active calls
     * </p>
     * <p>
     * GET: Get user's active call's available reaction options.
     * </p>
     *
     * @param request HTTP request
     * @param response HTTP response
     * @param data Request data (only for POST)
     * @param dryRun Whether it is a dry run (no data is modified). Supported for POST (send reaction) only
     * @return Response data containing all possible reactions (only for GET)
     * @throws IOException if an error occurs during processing
     */
    @Operation( summary = "Send or get available reactions for user's calls", description = "Send a reaction in the user's active calls or get a list of available reactions when using GET method", responses = {
            @ApiResponse( responseCode = "200", description = "List of available reactions retrieved successfully (GET) or reaction sent successfully (POST)", content = @Content( schema = @Schema( implementation = UserReactionResponseData.class ) ) ),
            @ApiResponse( responseCode = "400", description = "Invalid reaction, no reaction specified, or user not in any calls" )
    } )
    public UserReactionResponseData sendOrListReactions( @Nonnull HttpServletRequest request,
                                                         @Nonnull HttpServletResponse response,
                                                         @Nullable ReactionRequestData data, boolean dryRun )
            throws IOException
    {
        // Read on every request, so a changed configuration takes effect without a restart; the
        // same list serves both as the GET answer and as the whitelist for POST.
        List<String> allReactions = Arrays.asList( CoWorkCallsServerPlugin.CALL_REACTIONS.get() );
        // GET, OPTIONS, HEAD etc. only returns the supported reactions
        if( !isMethodAllowedForData( request ) )
        {
            // This branch returns before the null check, so GET and similar methods succeed even
            // without a body.
            return new UserReactionResponseData( allReactions );
        }
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }
        if( data.getReaction() == null )
        {
            throw new ClientMessageException( "No reaction was given." );
        }
        // Matching is exact string equality against the configured values; no case folding or
        // trimming is applied.
        if( !allReactions.contains( data.getReaction() ) )
        {
            throw new ClientMessageException( "Given reaction is not one of the configured ones: '"
                    + String.join( "', '", allReactions ) + "'" );
        }

        CallActionSender actionSender = CallActionSender.getInstance();
        // Null selects calls without a client filter, as reactions are sent per call rather than
        // per client connection.
        Map<GUID, Set<CallState>> calls = UserCallsHandler.selectCallsToUpdate( null );
        // Rejected even in a dry run, so a dry run still reports when the user is in no call.
        if( calls.isEmpty() )
        {
            // The message names the `clients` field although reaction requests pass no client
            // filter here.
            throw new ClientMessageException(
                    "There is no connection available that should be updated. Check the `clients` field." );
        }

        if( !dryRun )
        {
            calls.forEach( ( callId, states ) -> {
                // Sent once per call, regardless of how many client states the user has in it, so
                // a user with two clients in one call does not duplicate the reaction.
                actionSender.sendReaction( callId, data.getReaction() );
            } );
        }
        // A successful send returns no body; only the listing branch returns data.
        return null;
    }

    /**
     * @param data Request data (only for POST)
     * @param dryRun Whether it is a dry run (no data is modified). Supported for POST (send reaction) only
     * @return Response data containing all possible reactions (only for GET)
     * @throws IOException if an error occurs during processing
     * @see UserReactionHandler#sendOrListReactions(HttpServletRequest, HttpServletResponse, ReactionRequestData,
     *      boolean)
     */
    @Override
    @Operation( summary = "Send or get available reactions for user's calls", description = "Send a reaction in the user's active calls or get a list of available reactions when using GET method", responses = {
            @ApiResponse( responseCode = "200", description = "List of available reactions retrieved successfully (GET) or reaction sent successfully (POST)", content = @Content( schema = @Schema( implementation = UserReactionResponseData.class ) ) ),
            @ApiResponse( responseCode = "400", description = "Invalid reaction, no reaction specified, or user not in any calls" )
    } )
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable ReactionRequestData data, boolean dryRun ) throws IOException
    {
        // The cast assumes the framework passes ReactionRequestData or null for this handler.
        return sendOrListReactions( request, response, data, dryRun );
    }
}
