/*
 * Handles a web API request that raises, lowers or keeps the hand state of the current user's call
 * connections. raiseHand checks the request body and asks UserCallsHandler for the calls and
 * client states to update. Unless the request is a dry run, it then pushes one member-state update
 * per client state through CallActionSender. The response is built from a second selection of
 * calls for the same clients, and handle only delegates to raiseHand.
 */
package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients.Client;
import com.inet.cowork.calls.server.webapi.data.RaiseHandRequestData;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Tag( name = "User Calls", description = "Operations for managing user's active calls" )
public class UserRaiseHandHandler extends RequestHandler<RaiseHandRequestData, UserCallsResponseData>
{
    public UserRaiseHandHandler()
    {
        // The base class receives the handler name raise, just as the sibling handlers pass
        // reaction and video.
        super( "raise" );
    }

    @Override
    public String getHelpPageKey()
    {
        // Key under which the help page for this endpoint is looked up.
        return "webapi.cowork.user.calls.raise";
    }

    /**
     * Raise or lower hand in user's active calls.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @param data Request data
     * @param dryRun Whether it is a dry run (no data is modified)
     * @return Response data containing information about responsible calls
     * @throws IOException if an error occurs during processing
     */

    @Operation( summary = "Raise or lower hand for user's calls", description = "Raise or lower hand for specified client connections in the user's active calls to signal that you want to speak", responses = {
            @ApiResponse( responseCode = "200", description = "Hand state updated successfully", content = @Content( schema = @Schema( implementation = UserCallsResponseData.class ) ) ),
            @ApiResponse( responseCode = "400", description = "Invalid request data, no clients specified, or user not in any calls" )
    } )
    public UserCallsResponseData raiseHand( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                            @Nullable RaiseHandRequestData data, boolean dryRun ) throws IOException
    {
        // A missing or unreadable body stops the request before any call is selected or changed,
        // even in a dry run.
        if( data == null )
        {
            throw new ClientMessageException( "No data given or data not readable." );
        }

        CallActionSender callActionSender = CallActionSender.getInstance();
        List<Client> selectedClients = data.getClients();
        // Groups the matched client states by call id, so one call can yield several states to
        // update; this selection also runs in a dry run.
        Map<GUID, Set<CallState>> calls = UserCallsHandler.selectCallsToUpdate( selectedClients );
        // Read once, outside the loops, so every update sent for this request carries the same
        // account id.
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();

        if( !dryRun )
        {
            calls.forEach( ( callId, states ) -> {
                states.forEach( callState -> {
                    // A null handUp means no new value was given, so the current state from
                    // CoWorkCallsManager is sent again: with client X's hand up in call C, the
                    // update for X in C carries true and the hand stays up. A true or false value
                    // is applied to every selected connection instead.
                    Boolean handUp = data.isHandUp();
                    callActionSender.updateMemberState( callState.getClientId(), currentUserAccountID, callId,
                            handUp == null ? CoWorkCallsManager.getInstance().isHandUp( callState.getClientId(), callId )
                                    : handUp );
                } );
            } );
        }

        // Selected again after the loop, and also in a dry run, so the body lists the calls that
        // match the requested clients whether or not any update was sent.
        return UserCallsResponseData.from( UserCallsHandler.selectCallsByClients( selectedClients ) );
    }

    /**
     * @see com.inet.cowork.calls.server.webapi.handler.user.UserRaiseHandHandler#raiseHand(HttpServletRequest,
     *      HttpServletResponse, RaiseHandRequestData, boolean)
     */
    @Override
    @Operation( summary = "Raise or lower hand for user's calls", description = "Raise or lower hand for specified client connections in the user's active calls to signal that you want to speak", responses = {
            @ApiResponse( responseCode = "200", description = "Hand state updated successfully", content = @Content( schema = @Schema( implementation = UserCallsResponseData.class ) ) ),
            @ApiResponse( responseCode = "400", description = "Invalid request data, no clients specified, or user not in any calls" )
    } )
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable RaiseHandRequestData data, boolean dryRun ) throws IOException
    {
        // Entry point called through RequestHandler; all checks and updates happen in raiseHand.
        return raiseHand( request, response, data, dryRun );
    }
}
