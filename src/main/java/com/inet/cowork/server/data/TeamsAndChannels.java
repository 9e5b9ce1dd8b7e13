/*
 * Client message listing teams with their channels plus three flags; the constructor stores them
 * as given, so hasAtLeastOneTeam is the caller's value and is not derived from the list.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The message for client server communication with the teams and their channels
 */
@JsonData
public class TeamsAndChannels {

    private List<TeamDescription> teams;

    private boolean hasAtLeastOneTeam;

    private boolean teamsAdmin;

    private boolean coWorkAdmin;

    public TeamsAndChannels(List<TeamDescription> teams, boolean hasAtLeastOneTeam, boolean teamsAdmin,
            boolean coWorkAdmin) {
        this.teams = teams;
        this.hasAtLeastOneTeam = hasAtLeastOneTeam;
        this.teamsAdmin = teamsAdmin;
        this.coWorkAdmin = coWorkAdmin;
    }

}
