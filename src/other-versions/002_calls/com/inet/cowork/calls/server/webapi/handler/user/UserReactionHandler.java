/*
 * Serves the call reactions endpoint, where a GET returns the reactions configured in the plugin
 * and a POST sends one of them into the current user's calls. Both verbs enter through handle,
 * which hands off to processReaction. That method checks the verb, reads the configured list, and
 * returns it at once for GET. For POST it validates the body against the same list, looks up the
 * user's call connections, sends the reaction to each one, and answers 204 with no body.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.ReactionRequestData;
import com.inet.cowork.calls.server.webapi.data.UserReactionResponseData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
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
 * Handler for the user's call reactions API.
 *
 */
@SwaggerOperationMappings( {
        // Both operations are declared on the class because one handle method serves GET and POST
        // alike, and the verb decides which branch runs.
        @SwaggerOperationMapping( methods = "GET", operation = @Operation(
                summary = "List available call reactions",
                description = "Returns the configured reactions that can be sent in the user's active calls.",
                responses = {
                        @ApiResponse( responseCode = "200", description = "List of available reactions retrieved successfully",
                                content = @Content( schema = @Schema( implementation = UserReactionResponseData.class ) ) )
                } ) ),
        @SwaggerOperationMapping( methods = "POST", operation = @Operation(
                summary = "Send call reaction",
                description = "Sends a reaction in the user's active calls.",
                requestBody = @RequestBody(
                        required = true,
                        description = "Reaction to send",
                        content = @Content( schema = @Schema( implementation = ReactionRequestData.class ) ) ),
                responses = {
                        @ApiResponse( responseCode = "204", description = "Reaction sent successfully" ),
                        @ApiResponse( responseCode = "400", description = "Invalid reaction, no reaction specified, or user not in any calls" )
                } ) )
} )
@Tag( name = "User Calls", description = "Operations for managing user's active calls" )
public class UserReactionHandler extends RequestHandler<ReactionRequestData, UserReactionResponseData>
{

    /**
     * Creates a new instance of {@link UserReactionHandler}.
     */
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
     * Lists the available reactions (GET) or sends a reaction to the user's active calls (POST).
     */
    public UserReactionResponseData processReaction( @Nonnull HttpServletRequest request,
                                                     @Nonnull HttpServletResponse response,
                                                     @Nullable ReactionRequestData data,
                                                     boolean onlySwaggerDocumentationGeneration ) throws IOException
    {
        // Any verb other than GET or POST is rejected here, so the code below only ever sees those
        // two; a PUT, for example, gets a 400 with this message.
        if( !"GET".equalsIgnoreCase( request.getMethod() ) && !isMethodAllowedForData( request ) )
        {
            throw CallHandlerUtils.badRequest( response, "Only GET and POST are supported for user call reactions." );
        }

        // Get available reactions
        List<String> reactions = Arrays.asList( CoWorkCallsServerPlugin.CALL_REACTIONS.get() );

        // List reactions, early return
        if( !isMethodAllowedForData( request ) )
        {
            // Handle GET request: return available reactions
            return new UserReactionResponseData( reactions );
        }

        // The GET branch has already returned above, so a request body is only required, and only
        // inspected, for POST.
        if( data == null )
        {
            throw CallHandlerUtils.badRequest( response, "No data given or data not readable." );
        }

        if( data.getReaction() == null )
        {
            throw CallHandlerUtils.badRequest( response, "No reaction was given." );
        }

        // List.contains uses String.equals, so the match is exact and case-sensitive; with
        // configured reactions "like" and "clap", a request for "Like" fails with the message
        // listing 'like', 'clap'.
        if( !reactions.contains( data.getReaction() ) )
        {
            throw CallHandlerUtils.badRequest( response,
                    "Given reaction is not one of the configured ones: '" + String.join( "', '", reactions ) + "'" );
        }

        // Get the call sender
        CallActionSender callSender = CallActionSender.getInstance();

        // Find connections where the current user is in a call
        Map<GUID, Set<CallState>> connections;
        try
        {
            // Passes null as the clients argument instead of a list from the request, and a
            // ClientMessageException from the lookup becomes a 400 carrying that exception.
            connections = UserCallsListHandler.findConnectionsForUpdate( null );
        }
        catch( ClientMessageException e )
        {
            throw CallHandlerUtils.badRequest( response, e );
        }

        // Rejects the request before anything is sent, so no reaction goes out when the user has
        // no matching connection.
        if( connections.isEmpty() )
        {
            throw CallHandlerUtils.badRequest( response,
                    "There is no connection available that should be updated. Check the `clients` field." );
        }

        // During documentation generation all validation above still runs, but nothing is sent,
        // and the response is still 204.
        if( !onlySwaggerDocumentationGeneration )
        {
            // Send the reaction to all connections the user is in a call with
            connections.forEach( ( connectionId, callStates ) -> {
                // Sends one reaction per connection id, however many call states that connection's
                // set holds.
                callSender.sendReaction( connectionId, data.getReaction() );
            } );
        }

        CallHandlerUtils.noContent( response );
        // Null is returned because noContent has already set the 204 reply and no body follows.
        return null;
    }

    /**
     * Determines whether the given method is allowed for the request.
     *
     * @param request the HTTP servlet request
     * @return {@code true} if the method is allowed, {@code false} otherwise
     */
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        // The comparison ignores case, so "post" counts as POST; the same test both rejects other
        // verbs above and separates the GET branch from the POST branch.
        return "POST".equalsIgnoreCase( request.getMethod() );
    }

    @Override
    public UserReactionResponseData handle( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            @Nullable ReactionRequestData data,
                                            boolean onlySwaggerDocumentationGeneration ) throws IOException
    {
        return processReaction( request, response, data, onlySwaggerDocumentationGeneration );
    }
}
