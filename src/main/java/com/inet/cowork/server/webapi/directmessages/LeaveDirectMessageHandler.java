/*
 * Lets the current user leave a channel addressed by the GUID taken from the parent path. The
 * constructor flag picks the lookup: true resolves the GUID through the direct message lookup
 * without creating a channel, and false uses the plain channel lookup; the flag also picks the
 * help page key. In both modes the channel must exist, belong to the direct message team and be
 * requested with POST, checked in that order. Only then, and only outside validation, is the
 * manager asked to remove the user. Whenever all checks pass, the response is 204 with no body.
 */
package com.inet.cowork.server.webapi.directmessages;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * HTTP POST /webapi/cowork/teams/directmessages/{GUID user}/leave
 * <p>
 * Tries to leave a direct message channel.<br>
 * Leaving is done by {@link CoWorkManager#leaveDirectMessageChannel}.
 */
@Tag( name = "Direct Messages", description = "Direct message channel operations" )
@SwaggerOperationMapping(
        methods = "POST",
        operation = @Operation(
                summary = "Leave direct message channel",
                description = "Allows the current user to leave a direct message channel",
                responses = {
                        @ApiResponse( responseCode = "204", description = "Successfully left the channel" ),
                        @ApiResponse( responseCode = "400", description = "Channel does not exist, is not a direct message channel, or wrong HTTP method used" )
                }
        )
)
public class LeaveDirectMessageHandler extends RequestHandler.WithParentPathToken<Void, Void, GUID>
{

    // Fixed at construction; decides both the channel lookup and the help page key.
    private boolean directMessage;

    /**
     * Creates a new instance.
     * 
     * @param directMessage set to true, if the channel must be a direct message channel, otherwise set to false.
     */
    public LeaveDirectMessageHandler( boolean directMessage )
    {
        super( "leave" );
        this.directMessage = directMessage;
    }

    @Override
    public String getHelpPageKey()
    {
        return directMessage ? "webapi.cowork.teams.directmessages.leave" : "webapi.cowork.teams.channels.leave";
    }

    @Override
    public Void handle( HttpServletRequest request,
                        HttpServletResponse response,
                        @Nullable Void requestPayload,
                        @Nullable GUID pathToken,
                        boolean validate ) throws IOException
    {
        CoWorkManager coManager = CoWorkManager.getInstance();
        // With directMessage true the GUID names the other user; with false it is used as a
        // channel id. The false second argument means a missing direct message channel is not
        // created.
        CoWorkChannel channel = directMessage ? coManager.getDirectMessageChannel( pathToken, false ) : coManager.getChannel( pathToken );
        if( channel == null )
        {
            throw new ClientMessageException( "Direct message channel does not yet exist. Please create the channel first." );
        }

        // Applies in both modes, so only channels of the direct message team can be left through
        // this handler.
        if( !CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
        {
            throw new ClientMessageException( "This is not a direct message channel." );
        }

        // The method is checked only after the lookups, so a GET for a missing channel reports the
        // missing channel rather than the wrong method.
        if( !isMethodAllowedForData( request ) )
        {
            throw new ClientMessageException( "You have to POST the request to leave a channel" );
        }

        // In validation mode all checks above still run but nothing is changed; the 204 status is
        // set either way.
        if( !validate )
        {
            // The channel's own id, not the path GUID, is passed, together with the account of the
            // user making the request.
            coManager.leaveDirectMessageChannel( channel.getId(), UserManager.getInstance().getCurrentUserAccountID() );
        }
        response.setStatus( HttpServletResponse.SC_NO_CONTENT );
        return null;
    }

    @Override
    public boolean isMethodAllowedForData( HttpServletRequest request )
    {
        return "POST".equalsIgnoreCase( request.getMethod() );
    }
}
