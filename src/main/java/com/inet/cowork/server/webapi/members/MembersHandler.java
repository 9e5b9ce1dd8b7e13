/*
 * Returns the members of one channel with their status, for a GET on the members segment below a
 * channel GUID. The channel id comes from the parent path token and is checked by
 * CoWorkWebAPIUtils. An invalid channel, or one that is not available, ends the request with a
 * null result; for an unavailable channel a forbidden response is written first. For a valid
 * channel, the grouped member statuses are flattened into a single list and converted by
 * MembersResponseData.fromUsersInChannel.
 */
package com.inet.cowork.server.webapi.members;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.MemberStatus;
import com.inet.cowork.api.model.MemberStatusGroup;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * HTTP GET /webapi/cowork/teams/channels/{GUID channel}/members
 * <p>
 * Returns all members in the specified channel.
 */
@Tag( name = "Members", description = "Channel member operations" )
public class MembersHandler extends RequestHandler.WithParentPathToken<Void, MembersResponseData, GUID>
{
    /**
     * Creates a new instance of the handler.
     */
    public MembersHandler()
    {
        // "members" is the path segment below the channel GUID.
        super( "members" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.teams.channels.members";
    }

    @Operation(
            method = "GET",
            summary = "List channel members",
            description = "Returns a list of all members in a channel and their current status",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "List of channel members retrieved successfully",
                            content = @Content( schema = @Schema( implementation = MembersResponseData.class ) )
                    ),
                    @ApiResponse( responseCode = "403", description = "Channel not available or access forbidden" ),
                    @ApiResponse( responseCode = "404", description = "Channel not found" )
            }
    )
    @Override
    public MembersResponseData handle( HttpServletRequest request,
                                       HttpServletResponse response,
                                       @Nullable Void requestPayload,
                                       @Nullable GUID channelId,
                                       boolean validate ) throws IOException
    {
        // Non-GET methods fail with a ClientMessageException before any channel lookup.
        if( !"GET".equalsIgnoreCase( request.getMethod() ) )
        {
            throw new ClientMessageException( "Only GET is supported for listing channel members." );
        }
        CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( request, response, channelId );
        // A null result means the helper turned down the channel id; returning null adds no body
        // of its own.
        if( channel == null )
        {
            return null;
        }
        if( !channel.isAvailable() )
        {
            // Writes a forbidden response, documented as 403, and returns null so no member list
            // is serialized.
            ResponseWriter.forbidden( response, "Channel is not available." );
            return null;
        }
        // The manager returns members split into groups. The loop keeps the group order and the
        // order within each group, so groups [u1, u2] and [u3] give [u1, u2, u3], and an empty
        // group list gives an empty response.
        List<MemberStatusGroup> allMemberStatiGroups = CoWorkManager.getInstance().getUsersInChannel( channel.getId() );
        List<MemberStatus> allMembers = new ArrayList<>();
        for( MemberStatusGroup orderedGroup : allMemberStatiGroups )
        {
            allMembers.addAll( orderedGroup.getMembers() );
        }

        // Each MemberStatus becomes one UserStatusInformationResponse, in the same order.
        return MembersResponseData.fromUsersInChannel( allMembers );
    }
}
