/*
 * Serves GET, POST and DELETE on one team, in admin context, and overrides the read-only behaviour
 * inherited from TeamHandler. handle passes everything to getTeamDetails. That method checks the
 * HTTP method, loads the team by GUID and writes 404 or 403 where needed. It then deletes the
 * team, returns it, or hands POST data to buildTeam, which rebuilds the team and saves it. With
 * validateOnly set, the same checks run and the same team is built, but deleteTeam and saveTeam
 * are skipped. Nested channel paths go to the AdminChannelsRequestHandler registered in the
 * constructor.
 */
package com.inet.cowork.server.webapi.teams;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.webapi.channels.AdminChannelsRequestHandler;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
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
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler for administrative requests on a single {@link CoWorkTeam}.
 */
@Tag(name = "Admin Teams", description = "Administrative team management operations")
@SwaggerOperationMappings(
{
  @SwaggerOperationMapping(
      methods = "GET",
      operation = @Operation(
          summary = "Get administrative team details",
          description = "Retrieves detailed information about a specific administrative team by its GUID. Requires team admin permission.",
          responses = {
              @ApiResponse(responseCode = "200", description = "Team details retrieved successfully",
                  content = @Content(schema = @Schema(implementation = TeamGUIDResponseData.class))),
              @ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin or team is predefined"),
              @ApiResponse(responseCode = "404", description = "Team not found")
          }
      )
  ),
  @SwaggerOperationMapping(
      methods = "POST",
      operation = @Operation(
          summary = "Update administrative team",
          description = "Updates a specific administrative team from the request body. Requires team admin permission.",
          requestBody = @RequestBody(
              required = true,
              description = "Team update data",
              content = @Content(schema = @Schema(implementation = TeamCreateRequestData.class))
          ),
          responses = {
              @ApiResponse(responseCode = "200", description = "Team updated successfully",
                  content = @Content(schema = @Schema(implementation = TeamGUIDResponseData.class))),
              @ApiResponse(responseCode = "400", description = "Invalid team update data"),
              @ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin or team is predefined"),
              @ApiResponse(responseCode = "404", description = "Team not found")
          }
      )
  ),
  @SwaggerOperationMapping(
      methods = "DELETE",
      operation = @Operation(
          summary = "Delete administrative team",
          description = "Deletes a specific administrative team by its GUID. Requires team admin permission.",
          responses = {
              @ApiResponse(responseCode = "204", description = "Team deleted successfully"),
              @ApiResponse(responseCode = "400", description = "Invalid deletion request"),
              @ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin or team is predefined"),
              @ApiResponse(responseCode = "404", description = "Team not found")
          }
      )
  )
})
public class AdminTeamHandler extends TeamHandler
{

    /**
     * Creates a new handler for administrative team endpoint.
     */
    public AdminTeamHandler()
    {
        super("team");
        // Requests with tokens beyond the team GUID, such as channel paths, are routed to this
        // admin channel handler.
        registerRequestHandler(new AdminChannelsRequestHandler());
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.admin.teams.id";
    }

    @Override
    public TeamGUIDResponseData getTeamDetails(HttpServletRequest request,
                                               HttpServletResponse response,
                                               @Nullable TeamCreateRequestData data,
                                               @Nullable GUID guid,
                                               List<String> subPath,
                                               boolean validateOnly) throws IOException
    {
        String method = request.getMethod();
        // isMethodAllowedForData is true only for POST, so any method other than GET, DELETE or
        // POST, such as PUT, ends here with a client error.
        if (!"GET".equalsIgnoreCase(method) && !"DELETE".equalsIgnoreCase(method) && !isMethodAllowedForData(request))
        {
            throw new ClientMessageException("Only GET, POST and DELETE are supported for administrative teams.");
        }
        boolean deleteRequest = "DELETE".equalsIgnoreCase(request.getMethod());

        CoWorkManager manager = CoWorkManager.getInstance();
        CoWorkTeam team = manager.getTeam(guid);
        if (team == null)
        {
            // The 404 is written directly and null is returned, so no team data follows.
            ResponseWriter.notFound(response, "Team is not available.");
            return null;
        }

        // Only handles the team if the user is a team admin and the team is not predefined.
        if (team.isAdmin() && !team.isPredefined())
        {
            if (deleteRequest)
            {
                // A DELETE that still carries tokens, for example a subPath of ["channels",
                // "abc"], is refused with "channels/abc" in the message. Without this check,
                // deleting a sub-resource on the wrong path would delete the whole team.
                if (subPath.size() > 0)
                {
                    throw new ClientMessageException("Team deletion requested, but this was probably the wrong handler. " +
                                                     "You also sent the following tokens along: " + String.join("/", subPath));
                }

                // With validateOnly set, nothing is deleted, yet 204 is still returned, as for a real
                // delete.
                if (!validateOnly)
                {
                    manager.deleteTeam(team.getId());
                }
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return null;
            }

            // GET and POST both arrive here. GET has no data, so buildTeam returns the stored team
            // unchanged; POST rebuilds it. Passing true selects the admin response, which adds the
            // member and admin ID sets.
            return TeamGUIDResponseData.from(buildTeam(request, team, data, validateOnly), true);
        }
        else
        {
            // The same 403 message is sent for predefined teams, even when the user is an admin.
            ResponseWriter.forbidden(response, "User is not a team admin.");
            return null;
        }
    }

    /**
     * Only {@link #isMethodAllowedForData allowed} methods with data will lead to updating a team.
     *
     * @param request The request to provide data.
     * @param team The existing team.
     * @param data The data that was send in the request body.
     * @param validateOnly If true, the updated team is not saved.
     * @return The updated {@link CoWorkTeam team}.
     */
    private CoWorkTeam buildTeam(HttpServletRequest request, CoWorkTeam team, TeamCreateRequestData data, boolean validateOnly)
    {
        if (data == null)
        {
            // Only POST is required to carry a body, so a POST without data is a client error,
            // while GET falls through to the unchanged team.
            if (isMethodAllowedForData(request))
            {
                throw new ClientMessageException("Team update requested, but no data sent.");
            }
            // Since no data was sent, return the team.
            return team;
        }
        // Only the existing team's id is carried over; the name and all four ID sets come from the
        // request alone, so the saved team reflects just the body.
        CoWorkTeam cowork = CoWorkTeam.create(team.getId(), data.getDisplayName(), data.getMemberUserIDs(), data.getMemberGroupIDs(), data.getAdminUserIDs(), data.getAdminGroupIDs());
        // With validateOnly set, the built team is returned but not saved.
        if (!validateOnly)
        {
            CoWorkManager.getInstance().saveTeam(cowork);
        }
        return cowork;
    }

    @Override
    public boolean isMethodAllowedForData(HttpServletRequest request)
    {
        // POST is the only method that carries a body; this decides both the allowed methods above
        // and whether buildTeam requires data.
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    @Override
    public Object handle(HttpServletRequest request,
                         HttpServletResponse response,
                         @Nullable TeamCreateRequestData data,
                         @Nullable GUID token,
                         List subPath,
                         boolean validateOnly) throws IOException
    {
        // The raw subPath is passed on as the token list checked by the DELETE branch.
        return getTeamDetails(request, response, data, token, subPath, validateOnly);
    }
}
