/*
 * Lists the direct message channels for the current user. Through its generic sub-handler, it also
 * routes requests with a user GUID beneath this path to DirectMessageChannelHandler. The list
 * comes from the manager's channels of the fixed direct message team and is wrapped into
 * ChannelListResponseData. Any method but GET is refused with a ClientMessageException.
 */
package com.inet.cowork.server.webapi.directmessages;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.server.webapi.channels.ChannelListResponseData;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * HTTP GET /webapi/cowork/teams/directmessages/
 * <p>
 * Returns all direct message channels available to the current user.
 */
@Tag( name = "Direct Messages", description = "Direct message channel operations" )
public class DirectMessageListHandler extends RequestHandler<Void, ChannelListResponseData>
{
    /**
     * Creates a new instance of the handler. It registers {@link DirectMessageChannelHandler} as
     * generic request handler.
     */
    public DirectMessageListHandler()
    {
        // "directmessages" is the path segment this handler answers to.
        super( "directmessages" );
        // The generic handler receives requests that carry a further path segment, which per its
        // class documentation is the user GUID.
        setGenericRequestHandler( new DirectMessageChannelHandler() );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.teams.directmessages";
    }

    @Operation(
            method = "GET",
            summary = "List direct message channels",
            description = "Returns a list of all direct message channels available to the current user",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of direct message channels retrieved successfully",
                            content = @Content( schema = @Schema( implementation = ChannelListResponseData.class ) )
                    )
            }
    )
    @Override
    public ChannelListResponseData handle( @Nonnull HttpServletRequest request,
                                           @Nonnull HttpServletResponse response,
                                           @Nullable Void requestPayload,
                                           boolean validate ) throws IOException
    {
        // Checked first, so a POST or DELETE fails without reading any channels.
        if( !"GET".equalsIgnoreCase( request.getMethod() ) )
        {
            throw new ClientMessageException( "Only GET is supported for listing direct message channels." );
        }
        // Direct message channels are kept under the single team id DIRECTMESSAGE_TEAM_ID, so
        // asking for that team's channels gives the list. The false flag is passed on to
        // ChannelListResponseData.from as is.
        return ChannelListResponseData.from( CoWorkManager.getInstance().getChannels( CoWorkManager.DIRECTMESSAGE_TEAM_ID ), false );
    }
}
