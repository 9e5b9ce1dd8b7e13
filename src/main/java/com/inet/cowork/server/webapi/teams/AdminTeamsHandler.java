package com.inet.cowork.server.webapi.teams;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles administrative team operations.
 * Provides endpoints for listing and creating teams with administrative context.
 * Creating a team requires CoWork Admin permission.
 */
@Tag(name = "Admin Teams", description = "Administrative team management operations")
@SwaggerOperationMappings(
{
    @SwaggerOperationMapping(
        methods = "GET",
        operation = @Operation(
            summary = "List administrative teams",
            description = "Lists all teams with administrative access. Requires CoWork Admin permission.",
            responses = {
                @ApiResponse(responseCode = "200", description = "List of administrative teams retrieved successfully",
                    content = @Content(schema = @Schema(implementation = TeamListResponseData.class))),
                @ApiResponse(responseCode = "403", description = "Access denied - user does not have CoWork Admin permission")
            }
        )
    ),
    @SwaggerOperationMapping(
        methods = "POST",
        operation = @Operation(
            summary = "Create administrative team",
            description = "Creates a new administrative team from the request body. Requires CoWork Admin permission.",
            requestBody = @RequestBody(
                required = true,
                description = "Team creation data",
                content = @Content(schema = @Schema(implementation = TeamCreateRequestData.class))
            ),
            responses = {
                @ApiResponse(responseCode = "200", description = "Team created successfully",
                    content = @Content(schema = @Schema(implementation = TeamListResponseData.class))),
                @ApiResponse(responseCode = "400", description = "Invalid team creation data"),
                @ApiResponse(responseCode = "403", description = "Access denied - user does not have CoWork Admin permission")
            }
        )
    )
})
public class AdminTeamsHandler extends TeamsHandler
{
    /**
     * Creates a handler for administrative team operations.
     * Registers an {@link AdminTeamHandler} as the generic handler for single teams.
     */
    public AdminTeamsHandler()
    {
        super("teams");
        setGenericRequestHandler(new AdminTeamHandler());
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.admin.teams";
    }

    @Override
    public TeamListResponseData listTeams(@Nonnull HttpServletRequest request,
                                             @Nonnull HttpServletResponse response,
                                             @Nullable TeamCreateRequestData data,
                                             boolean validateOnly) throws IOException
    {
        // Any method other than GET or POST is rejected before permissions are checked.
        if (!"GET".equalsIgnoreCase(request.getMethod()) && !isMethodAllowedForData(request))
        {
            throw new ClientMessageException("Only GET and POST are supported for administrative teams.");
        }

        // Only fetches the teams for which the user is a team admin.
        List<CoWorkTeam> teams = new ArrayList<>();
        // Returns null for GET, which falls through to listing, and after a 403, which ends here.
        CoWorkTeam team = createTeam(request, response, data, validateOnly);
        if (team == null && isMethodAllowedForData(request))
        {
            return null;
        }
        if (team != null)
        {
            teams = Arrays.asList(team);
            // The reply is written here directly, as a list of the created team.
            ResponseWriter.json(response, TeamListResponseData.from(teams));
        }
        else
        {
            CoWorkManager instance = CoWorkManager.getInstance();
            teams.addAll(instance.getTeams());
            // Only non-predefined teams the caller administers are listed, matching what
            // AdminTeamHandler lets the caller change.
            teams.removeIf(t -> !t.isAdmin() || t.isPredefined());
            // Only reached when no 403 has been written by the permission check in createTeam.
            ResponseWriter.json(response, TeamListResponseData.from(teams));
        }

        return TeamListResponseData.from(teams);
    }

    // Returns false because listTeams writes its own JSON response.
    public boolean shouldSendJsonResponse()
    {
        return false;
    }

    /**
     * Only {@link #isMethodAllowedForData allowed} methods with data will lead to creating a team.
     *
     * @param request A {@link HttpServletRequest}.
     * @param response A {@link HttpServletResponse}.
     * @param data The data that was send in the request body.
     * @param validateOnly If true, the created team is not saved.
     * @return The created team, or null if no team was created.
     */
    private CoWorkTeam createTeam(HttpServletRequest request,
                                     HttpServletResponse response,
                                     @Nullable TeamCreateRequestData data,
                                     boolean validateOnly)
    {
        boolean dataMethod = isMethodAllowedForData(request);
        // Only creation needs the CoWork admin permission; listing is filtered per team instead.
        if (dataMethod && !SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK_ADMIN))
        {
            ResponseWriter.forbidden(response, CoWorkPermissions.PERMISSION_COWORK_ADMIN);
            return null;
        }
        else
        {
            if (dataMethod && data == null)
            {
                throw new ClientMessageException("Team creation requested, but no data sent.");
            }

            if (data == null)
            {
                // If no data is sent, return.
                return null;
            }

            // Only the name is checked; the member and admin sets may be null or empty.
            if (StringFunctions.isEmpty(data.getDisplayName()))
            {
                throw new ClientMessageException("The 'displayName' of a team has to be set.");
            }

            // A null id lets CoWorkTeam.create give the new team its id.
            CoWorkTeam cowork = CoWorkTeam.create(null, data.getDisplayName(), data.getMemberUserIDs(), data.getMemberGroupIDs(), data.getAdminUserIDs(), data.getAdminGroupIDs());
            // With validateOnly set, the team is built but not saved, so it has no stored counterpart.
            if (!validateOnly)
            {
                CoWorkManager.getInstance().saveTeam(cowork);
            }
            return cowork;
        }
    }

    @Override
    public boolean isMethodAllowedForData(HttpServletRequest request)
    {
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    @Override
    public Object handle(@Nonnull HttpServletRequest request,
                         @Nonnull HttpServletResponse response,
                         @Nullable TeamCreateRequestData data,
                         boolean validateOnly) throws IOException
    {
        return listTeams(request, response, data, validateOnly);
    }

}
