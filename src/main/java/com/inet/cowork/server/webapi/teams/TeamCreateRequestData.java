/*
 * Carries the JSON body for creating or updating a team: a display name plus sets of user and
 * group GUIDs for members and for admins. Nothing in these classes assigns the fields, so their
 * values come from the parsed body, and any field missing from the body reads as null. The
 * handlers pass the getters' sets straight to CoWorkTeam.create.
 */
package com.inet.cowork.server.webapi.teams;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

/**
 * Request body for creating or updating a team.
 */
@JsonData
@Schema(description = "Request data for creating or updating a team")
public class TeamCreateRequestData
{
    @Schema(description = "Display name of the team", example = "Development Team", required = true)
    private String displayName;

    @Schema(description = "Set of group IDs that will have admin permissions for this team")
    private Set<GUID> adminGroupIDs;

    @Schema(description = "Set of user IDs that will have admin permissions for this team")
    private Set<GUID> adminUserIDs;

    @Schema(description = "Set of group IDs that will be members of this team")
    private Set<GUID> memberGroupIDs;

    @Schema(description = "Set of user IDs that will be members of this team")
    private Set<GUID> memberUserIDs;

    private TeamCreateRequestData()
    {
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Set<GUID> getAdminGroupIDs()
    {
        return adminGroupIDs;
    }

    public Set<GUID> getAdminUserIDs()
    {
        return adminUserIDs;
    }

    public Set<GUID> getMemberGroupIDs()
    {
        return memberGroupIDs;
    }

    public Set<GUID> getMemberUserIDs()
    {
        return memberUserIDs;
    }

}
