/*
 * Serves the direct message channel shared with one user, named by a GUID path token. GET only
 * looks the channel up, while POST passes a true flag to the manager lookup, which the class
 * documentation describes as creating the channel if needed. Any other method, or a lookup that
 * yields no channel, ends in a ClientMessageException. A channel that is found is converted into
 * ChannelResponseData. The constructor attaches a LeaveDirectMessageHandler in direct message
 * mode, so the leave action sits beneath this handler's path.
 */
package com.inet.cowork.server.webapi.directmessages;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.server.webapi.channels.ChannelResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * HTTP GET /webapi/cowork/teams/directmessages/{GUID user}
 * <p>
 * HTTP POST /webapi/cowork/teams/directmessages/{GUID user}
 * <p>
 * GET returns an existing direct message channel with the given user, POST also creates it if needed.
 */
@Tag( name = "Direct Messages", description = "Direct message channel operations" )
@SwaggerOperationMappings( {
        @SwaggerOperationMapping(
                methods = "GET",
                operation = @Operation(
                        summary = "Get direct message channel",
                        description = "Retrieves an existing direct message channel with the specified user.",
                        responses = {
                                @ApiResponse(
                                        responseCode = "200",
                                        description = "Channel retrieved successfully",
                                        content = @Content( schema = @Schema( implementation = ChannelResponseData.class ) )
                                ),
                                @ApiResponse( responseCode = "400", description = "Channel does not exist" )
                        }
                )
        ),
        @SwaggerOperationMapping(
                methods = "POST",
                operation = @Operation(
                        summary = "Create direct message channel",
                        description = "Retrieves an existing direct message channel or creates a new one with the specified user.",
                        responses = {
                                @ApiResponse(
                                        responseCode = "200",
                                        description = "Channel retrieved or created successfully",
                                        content = @Content( schema = @Schema( implementation = ChannelResponseData.class ) )
                                )
                        }
                )
        )
} )
public class DirectMessageChannelHandler extends RequestHandlerWithGUIDPathToken<Void, ChannelResponseData>
{

    /**
     * Creates a new instance of the handler. It does add a {@link LeaveDirectMessageHandler}.
     */
    public DirectMessageChannelHandler()
    {
        // The token name "user" labels the GUID path segment that reaches handle as pathToken.
        super( "user" );
        // Passing true makes the leave handler look the channel up by user as a direct message
        // channel without creating it, and makes it use the direct message help key.
        registerRequestHandler( new LeaveDirectMessageHandler( true ) );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.teams.directmessages.id";
    }

    @Override
    public ChannelResponseData handle( HttpServletRequest request,
                                       HttpServletResponse response,
                                       @Nullable Void requestPayload,
                                       @Nullable GUID pathToken,
                                       boolean validate ) throws IOException
    {
        // Rejects every method but GET and POST before the manager is touched; the
        // case-insensitive comparison also accepts "get" or "post".
        if( !"GET".equalsIgnoreCase( request.getMethod() ) && !isMethodAllowedForData( request ) )
        {
            throw new ClientMessageException( "Only GET and POST are supported for direct message channels." );
        }
        // The second argument is true only for POST. For example, a GET for a user with no shared
        // channel yields null here, while a POST for the same user asks the manager to create one.
        // pathToken is passed on unchecked, even when null.
        CoWorkChannel channel = CoWorkManager.getInstance().getDirectMessageChannel( pathToken, isMethodAllowedForData( request ) );
        if( channel == null )
        {
            // Reached on GET when no channel exists, or on POST if the manager still returns null;
            // the Swagger mapping documents this as status 400.
            throw new ClientMessageException( "Direct message channel does not yet exist. Please create the channel first." );
        }
        return ChannelResponseData.from( channel );
    }

    @Override
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        // Only POST counts as a data method; handle calls this both to accept the method and to
        // choose the create flag.
        return "POST".equalsIgnoreCase( request.getMethod() );
    }
}
