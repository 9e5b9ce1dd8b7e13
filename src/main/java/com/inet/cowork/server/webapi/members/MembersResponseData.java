package com.inet.cowork.server.webapi.members;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.MemberStatus;
import com.inet.cowork.server.webapi.user.UserStatusInformationResponse;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A response for a list of user members.<br>
 * Each member will be represented with {@link UserStatusInformationResponse}.
 */
@JsonData
@Schema( description = "List of channel members with their status information" )
@ArraySchema( schema = @Schema( implementation = UserStatusInformationResponse.class ) )
public class MembersResponseData extends ArrayList<UserStatusInformationResponse>
{

    /**
     * Creates a new response object for the given set of user ids.
     *
     * @param allMemberIds a set of user ids.
     * @return the response object for the given set of user ids.
     */
    public static MembersResponseData from( Set<GUID> allMemberIds )
    {
        MembersResponseData response = new MembersResponseData();
        CoWorkManager manager = CoWorkManager.getInstance();
        UserManager userManager = UserManager.getInstance();
        // Ids with no user account are dropped, so the list can be shorter than the set; order
        // follows the set's iteration order.
        response.addAll( allMemberIds.stream()
                .map( m -> {
                    UserAccount userEntry = userManager.getUserAccount( m );
                    if( userEntry == null )
                    {
                        // Null marks an unknown user here and is removed by the filter that
                        // follows.
                        return null;
                    }
                    return UserStatusInformationResponse.from( userEntry.getDisplayName(), m, manager.getUserStatus( m ) );
                } )
                .filter( m -> m != null )
                .collect( Collectors.toList() ) );

        return response;
    }

    /**
     * Builds one entry per MemberStatus in list order, with no filtering, so the result has the
     * same size as the input.
     */
    public static MembersResponseData fromUsersInChannel( List<MemberStatus> usersInChannel )
    {
        MembersResponseData response = new MembersResponseData();
        response.addAll( usersInChannel.stream()
                .map( memberStatus -> UserStatusInformationResponse.from( memberStatus ) )
                .collect( Collectors.toList() ) );

        return response;
    }
}
