/*
 * Response holding two string-to-string maps, one for team ids and one for channel ids, stored as
 * given by the constructor and without getters.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

@JsonData
public class SaveTeamSettingsResponse
{
    private Map<String, String> mappedTeamIds;
    private Map<String, String> mappedChannelIds;

    public SaveTeamSettingsResponse( Map<String, String> mappedTeamIds, Map<String, String> mappedChannelIds )
    {
        this.mappedTeamIds = mappedTeamIds;
        this.mappedChannelIds = mappedChannelIds;
    }
}
