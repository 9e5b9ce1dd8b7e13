package com.inet.cowork.server.webapi.teams;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List of teams the user has access to.
 * <p>
 * The list contains either:
 * <ul>
 * <li>For regular requests: The teams that are available to the user.</li>
 * <li>For administrative requests: The teams the user is an admin of and that are not predefined.</li>
 * </ul>
 */
@JsonData
@Schema(description = "List of teams the user has access to")
@ArraySchema(schema = @Schema(implementation = TeamGUIDResponseData.class))
public class TeamListResponseData extends ArrayList<TeamListResponseData.Entry>
{
    /**
     * Each entry provides a respective team.
     * It only carries GUID and name identification information.
     */
    @JsonData
    public static class Entry
    {
        private GUID id;

        private String displayName;

        /**
         * Carries only id and name, so the member and admin sets never appear in list responses.
         */
        public static Entry from(CoWorkTeam cowork)
        {
            Entry entry = new Entry();
            entry.displayName = cowork.getDisplayName();
            entry.id = cowork.getId();

            return entry;
        }
    }

    /**
     * Creates a list of teams from a given {@link List} of {@link CoWorkTeam}.
     *
     * @param teams The teams the user has access to.
     * @return A {@link TeamListResponseData} containing the team identification information.
     */
    public static TeamListResponseData from(List<CoWorkTeam> teams)
    {
        // An empty input list gives an empty JSON array rather than null.
        TeamListResponseData data = new TeamListResponseData();
        // Keeps the input order.
        data.addAll(teams.stream().map(Entry::from).collect(Collectors.toList()));
        return data;
    }
}
