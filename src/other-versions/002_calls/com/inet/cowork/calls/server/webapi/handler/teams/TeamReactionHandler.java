/*
 * Serves the reaction sub-endpoint of team calls through one method for both GET and POST. GET
 * returns the reactions configured in CoWorkCallsServerPlugin.CALL_REACTIONS; POST checks the
 * body's reaction against that list and, unless only validating, sends it to the channel through
 * CallActionSender, answering with status 204. Invalid input sets status 400 through
 * CallHandlerUtils before the exception is thrown.
 */
package com.inet.cowork.calls.server.webapi.handler.teams;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.webapi.data.ReactionRequestData;
import com.inet.cowork.calls.server.webapi.data.UserReactionResponseData;
import com.inet.cowork.calls.server.webapi.handler.CallHandlerUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Tag(name = "Team Calls", description = "Operations for managing team video and audio calls")
@SwaggerOperationMappings({
        // Each mapping documents one HTTP method, since sendReaction serves both with different
        // bodies and responses.
        @SwaggerOperationMapping(
                methods = "GET",
                operation = @Operation(
                        summary = "List available call reactions",
                        description = "Returns the configured reactions that can be sent in a call.",
                        responses = {
                                @ApiResponse(
                                        responseCode = "200",
                                        description = "List of available reactions retrieved successfully",
                                        content = @Content(schema = @Schema(implementation = UserReactionResponseData.class))
                                )
                        }
                )
        ),
        @SwaggerOperationMapping(
                methods = "POST",
                operation = @Operation(
                        summary = "Send call reaction",
                        description = "Sends a reaction in a call.",
                        requestBody = @RequestBody(
                                required = true,
                                description = "Reaction to send",
                                content = @Content(schema = @Schema(implementation = ReactionRequestData.class))
                        ),
                        responses = {
                                @ApiResponse(responseCode = "204", description = "Reaction sent successfully"),
                                @ApiResponse(responseCode = "400", description = "Invalid reaction, no reaction specified, or no active call context"),
                                @ApiResponse(responseCode = "404", description = "Channel not found or calls are not available")
                        }
                )
        )
})
public class TeamReactionHandler extends RequestHandler<ReactionRequestData, UserReactionResponseData> {
    // Registers under the path segment "reaction", below the calls handler.
    public TeamReactionHandler() {
        super("reaction");
    }

    public String getHelpPageKey() {
        return "webapi.cowork.teams.channels.calls.reaction";
    }

    public UserReactionResponseData sendReaction(
            @Nonnull HttpServletRequest request,
            @Nonnull HttpServletResponse response,
            @Parameter(description = "Reaction to send", required = true)
            @Nullable ReactionRequestData clientData,
            boolean isValidationOnly) throws IOException {
        // GET is allowed here although isMethodAllowedForData accepts only POST; any other method
        // is rejected with status 400.
        if (!"GET".equalsIgnoreCase(request.getMethod()) && !isMethodAllowedForData(request)) {
            throw CallHandlerUtils.badRequest(response, "Only GET and POST are supported for call reactions.");
        }
        // Read on every request and used both as the GET answer and as the allowed set for POST.
        List<String> reactions = Arrays.asList(CoWorkCallsServerPlugin.CALL_REACTIONS.get());
        // At this point the method is GET, so the body is ignored and no channel check is made.
        if (!isMethodAllowedForData(request)) {
            return new UserReactionResponseData(reactions);
        }
        if (clientData == null) {
            throw CallHandlerUtils.badRequest(response, "No data given or data not readable.");
        }
        if (clientData.getReaction() == null) {
            throw CallHandlerUtils.badRequest(response, "No reaction was given.");
        }
        // Matching is exact and case-sensitive through List.contains; the error message lists
        // every allowed value, quoted and comma-separated.
        if (!reactions.contains(clientData.getReaction())) {
            throw CallHandlerUtils.badRequest(response, "Given reaction is not one of the configured ones: '" + String.join( "', '", reactions ) + "'");
        }

        // Channel checks come after the body checks, so an unknown reaction is reported even when
        // the channel is also invalid.
        GUID channelGUID = CoWorkWebAPIUtils.getChannelGUIDFromPathInfo(request);
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelGUID);
        if (channel != null && channel.isAvailable()) {
            // A validation-only request runs every check but sends nothing, and still answers 204.
            if (!isValidationOnly) {
                CallActionSender actionSender = CallActionSender.getInstance();
                try {
                    // Only the channel and reaction are passed; client errors raised by the sender
                    // are rethrown with status 400.
                    actionSender.sendReaction(channelGUID, clientData.getReaction());
                } catch (ClientMessageException e) {
                    throw CallHandlerUtils.badRequest(response, e);
                }
            }
            // POST has no response data: status 204 is set and the result is null.
            CallHandlerUtils.noContent(response);
            return null;
        } else {
            throw new ClientMessageException("Calls are not available.");
        }
    }

    @Override
    public boolean isMethodAllowedForData(HttpServletRequest req) {
        // Only POST counts as carrying data; sendReaction uses this both to reject other methods
        // and to tell POST apart from GET.
        return "POST".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public Object handle(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse response, @Parameter(description = "Reaction to send", required = true) @Nullable Object clientData, boolean isValidationOnly) throws IOException {
        // Casts the generic body and delegates; for a GET the body is not used.
        return sendReaction(req, response, (ReactionRequestData) clientData, isValidationOnly);
    }
}
