package com.inet.cowork.server.webapi.teams;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.webapi.channels.ChannelsRequestHandler;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

@Tag(name = "Teams", description = "Team management operations")
public class TeamHandler extends RequestHandlerWithGUIDPathToken<TeamCreateRequestData, TeamGUIDResponseData>
{

    /**
     * Creates a new handler for team endpoint.
     */
    public TeamHandler()
    {
        // Only the plain handler adds channel sub paths; subclasses built through the path
        // constructor register their own handlers.
        super("team");
        registerRequestHandler(new ChannelsRequestHandler());
    }


    /**
     * Leaves the sub handlers unregistered, so AdminTeamHandler can add the admin channel handler
     * instead.
     */
    public TeamHandler(String... path)
    {
        super(path);
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.cowork.teams.id";
    }

    /**
     * Retrieves the id and display name of a specific team.
     * Updates are rejected and deletions are forbidden outside the admin context.
     *
     * @param request The HTTP request from the client.
     * @param response The HTTP response.
     * @param data Implemented for overwriting. No data is send for any GET, DELETE or HEAD request.
     * @param guid The unique identifier of the team to retrieve.
     * @param tokens A list of strings that were in the URL.
     * @param validateOnly true to check the request without changing anything; not used here.
     * @return The team data, or null if the team is not available or the deletion is forbidden.
     * @throws IOException If writing the response fails.
     */
    @Operation(method = "GET", summary = "Get team details", description = "Retrieves detailed information about a specific team including its channels",
               responses = {
                   @ApiResponse(responseCode = "200", description = "Team details retrieved successfully",
                                content = @Content(schema = @Schema(implementation = TeamGUIDResponseData.class))),
                   @ApiResponse(responseCode = "403", description = "Team update or deletion attempted without admin context"),
                   @ApiResponse(responseCode = "404", description = "Team not found or not available")
               })
    public TeamGUIDResponseData getTeamDetails(HttpServletRequest request,
                                               HttpServletResponse response,
                                               @Nullable TeamCreateRequestData data,
                                               @Nullable GUID guid,
                                               List<String> tokens,
                                               boolean validateOnly) throws IOException
    {
        boolean deleteRequest = "DELETE".equalsIgnoreCase(request.getMethod());

        CoWorkManager manager = CoWorkManager.getInstance();
        // The lookup happens before the method checks, so an unknown id gives 404 even for POST or
        // DELETE.
        CoWorkTeam team = manager.getTeam(guid);
        if (team == null)
        {
            ResponseWriter.notFound(response, "Team is not available.");
            return null;
        }

        // POST throws a client error here, while DELETE below gets a 403 response.
        if (isMethodAllowedForData(request))
        {
            throw new ClientMessageException("Team update attempted, but admin context not requested");
        }

        if (deleteRequest)
        {
            ResponseWriter.forbidden(response, "User did not request admin privileges.");
            return null;
        }

        // Never returns the member or admin sets outside the admin context.
        return TeamGUIDResponseData.from(team, false);
    }

    @Override
    @Operation(method = "GET", summary = "Get team details", description = "Retrieves detailed information about a specific team including its channels",
               responses = {
                   @ApiResponse(responseCode = "200", description = "Team details retrieved successfully",
                                content = @Content(schema = @Schema(implementation = TeamGUIDResponseData.class))),
                   @ApiResponse(responseCode = "403", description = "Team update or deletion attempted without admin context"),
                   @ApiResponse(responseCode = "404", description = "Team not found or not available")
               })
    public Object handle(HttpServletRequest request,
                         HttpServletResponse response,
                         @Nullable TeamCreateRequestData data,
                         @Nullable GUID token,
                         List subPath,
                         boolean validateOnly) throws IOException
    {
        return getTeamDetails(request, response, data, token, subPath, validateOnly);
    }
}
