package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

/**
 * The settings of the teams the current user administers.
 */
@JsonData
public class LoadTeamSettingsResponse {

    /**
     * Stored as passed in; the set is not copied.
     */
    private Set<TeamSettingsDescription> teams;

    /**
     * Must name the same group as allUsersGroup; the constructor does not check that they match.
     */
    private GUID allUsersGroupId;

    private MemberDescription allUsersGroup;

    /**
     * Creates a new instance.
     *
     * @param teams the team settings
     * @param allUsersGroupId the id of the group of all users
     * @param allUsersGroup the group of all users
     */
    public LoadTeamSettingsResponse( Set<TeamSettingsDescription> teams, GUID allUsersGroupId, MemberDescription allUsersGroup ) {
        this.teams = teams;
        this.allUsersGroupId = allUsersGroupId;
        this.allUsersGroup = allUsersGroup;
    }
}
