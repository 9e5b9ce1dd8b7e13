package com.inet.cowork.server.webapi.teams;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.webapi.directmessages.DirectMessageListHandler;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles team operations.
 * Provides endpoints for listing and viewing teams available to the user.
 */
@Tag(name = "Teams", description = "Team management operations")
public class TeamsHandler extends RequestHandler<TeamCreateRequestData, TeamListResponseData>
{

    /**
     * Creates a handler for team operations.
     * Registers a {@link TeamHandler} as the generic handler for single teams.
     */
    public TeamsHandler()
    {
        // The single-team handler answers any GUID path token; direct messages get their own named
        // sub path.
        super("teams");
        setGenericRequestHandler(new TeamHandler());
        registerRequestHandler(new DirectMessageListHandler());
    }

    public TeamsHandler(String... path)
    {
        super(path);
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.teams";
    }

    /**
     * Lists all teams available to the current user.
     * Only GET requests without data are allowed outside the admin context.
     * Teams that are not available to the user are left out.
     *
     * @param request The HTTP request from the client
     * @param response The HTTP response
     * @param data Implemented for overwriting. No data is send for any GET, DELETE or HEAD request.
     * @param validateOnly true to check the request without changing anything; not used here.
     * @return List of available teams the user has access to
     * @throws IOException If writing the response fails
     */
    @Operation(method = "GET", summary = "List available teams", description = "Returns a list of teams that the current user has access to based on team and channel permissions",
            responses = {
                    @ApiResponse(responseCode = "200", description = "List of available teams retrieved successfully",
                                 content = @Content(schema = @Schema(implementation = TeamListResponseData.class))),
                    @ApiResponse(responseCode = "403", description = "Team creation attempted without admin context")
            })
    public TeamListResponseData listTeams(@Nonnull HttpServletRequest request,
                                             @Nonnull HttpServletResponse response,
                                             @Nullable TeamCreateRequestData data,
                                             boolean validateOnly) throws IOException
    {
        // This check rejects every method except GET, so the data check below can never trigger
        // unless a subclass widens it.
        if (!"GET".equalsIgnoreCase(request.getMethod()))
        {
            ResponseWriter.forbidden(response, "Only GET is supported for listing teams outside the admin context.");
            return null;
        }

        // Kept for subclasses that allow data methods; AdminTeamsHandler overrides listTeams
        // completely.
        if (isMethodAllowedForData(request) && data != null)
        {
            ResponseWriter.forbidden(response, "Team creation attempted, but admin context not requested");
            return null;
        }

        // Only fetches the teams available for the user.
        CoWorkManager instance = CoWorkManager.getInstance();
        // Copied into a new list because removeIf changes it in place.
        List<CoWorkTeam> teams = new ArrayList<>(instance.getTeams());
        // Remove the teams that are not available.
        teams.removeIf(team -> !team.isAvailable());
        return TeamListResponseData.from(teams);
    }

    @Override
    @Operation(method = "GET", summary = "List available teams", description = "Returns a list of teams that the current user has access to based on team and channel permissions",
            responses = {
                    @ApiResponse(responseCode = "200", description = "List of available teams retrieved successfully",
                                 content = @Content(schema = @Schema(implementation = TeamListResponseData.class))),
                    @ApiResponse(responseCode = "403", description = "Team creation attempted without admin context")
            })
    public Object handle(@Nonnull HttpServletRequest request,
                         @Nonnull HttpServletResponse response,
                         @Nullable TeamCreateRequestData data,
                         boolean validateOnly) throws IOException
    {
        return listTeams(request, response, data, validateOnly);
    }

}
