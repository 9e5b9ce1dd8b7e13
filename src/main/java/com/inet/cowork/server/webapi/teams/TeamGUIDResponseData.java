package com.inet.cowork.server.webapi.teams;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

/**
 * Response data for a specific team request.
 * <p>
 * <b>Fields available in all request types:</b>
 * <ul>
 * <li>id - The team's unique GUID identifier</li>
 * <li>displayName - The team's display name</li>
 * </ul>
 * <p>
 * <b>Additional fields for administrative requests:</b>
 * <ul>
 * <li>adminGroupIds - List of group GUIDs with administrative permissions</li>
 * <li>adminUserIds - List of user GUIDs with administrative permissions</li>
 * <li>memberGroupIds - List of group GUIDs with member permissions</li>
 * <li>memberUserIds - List of user GUIDs with member permissions</li>
 * </ul>
 * <p>
 * The administrative version is returned by the administrative team handler.
 */
@JsonData
@Schema(description = "Response data for a specific team request")
public class TeamGUIDResponseData
{
    @Schema(description = "Unique identifier of the team")
    private GUID id;

    @Schema(description = "Display name of the team", example = "Development Team")
    private String displayName;

    /**
     * Only returned when accessed via the admin {@link com.inet.cowork.server.webapi.teams.AdminTeamHandler AdminTeamHandler}.
     */
    @JsonData
    @Schema(description = "Additional response data for administrative team requests")
    public static class AdminTeamGUIDResponseData extends TeamGUIDResponseData
    {
        @Schema(description = "List of group IDs that have admin permissions for this team")
        private Set<GUID> adminGroupIds;

        @Schema(description = "List of user IDs that have admin permissions for this team")
        private Set<GUID> adminUserIds;

        @Schema(description = "List of group IDs that are members of this team")
        private Set<GUID> memberGroupIds;

        @Schema(description = "List of user IDs that are members of this team")
        private Set<GUID> memberUserIds;

        /**
         * Only sets the four ID sets; callers must still fill in id and displayName, as the outer
         * from does.
         */
        public static AdminTeamGUIDResponseData from(CoWorkTeam team)
        {
            AdminTeamGUIDResponseData data = new AdminTeamGUIDResponseData();
            // The sets are taken by reference from the team, not copied.
            data.adminGroupIds = team.getAdminGroupIds();
            data.adminUserIds = team.getAdminUserIds();
            data.memberGroupIds = team.getMemberGroupIds();
            data.memberUserIds = team.getMemberUserIds();
            return data;
        }
    }

    /**
     * Creates a team response from a {@link CoWorkTeam}.
     *
     * @param cowork The team to convert.
     * @param forAdmin True if the user explicitly asked for admin context, false otherwise.
     * @return The team response.
     */
    public static TeamGUIDResponseData from(CoWorkTeam cowork, boolean forAdmin)
    {
        // The admin subtype is built first so its four ID sets are filled in; the shared id and
        // name are set afterwards for both kinds.
        TeamGUIDResponseData teamResponse = forAdmin ? AdminTeamGUIDResponseData.from(cowork) : new TeamGUIDResponseData();
        teamResponse.displayName = cowork.getDisplayName();
        // The id comes from the team, so an update keeps the id from the path.
        teamResponse.id = cowork.getId();

        return teamResponse;
    }

}
