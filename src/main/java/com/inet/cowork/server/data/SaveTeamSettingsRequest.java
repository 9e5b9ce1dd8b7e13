/*
 * Request carrying the teams whose settings changed; the list is filled only by deserialization,
 * as no constructor or setter assigns it.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Request to change settings of Teams
 */
@JsonData
public class SaveTeamSettingsRequest
{
    private List<TeamSettingsDescription> changedTeams;

    private SaveTeamSettingsRequest()
    {
    }

    public List<TeamSettingsDescription> getChangedTeams()
    {
        return changedTeams;
    }
}
