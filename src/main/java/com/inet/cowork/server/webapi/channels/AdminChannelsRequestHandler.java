package com.inet.cowork.server.webapi.channels;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for administrative operations on a single team's channels.
 *
 */
@Tag(name = "Admin Channels", description = "Administrative channel management operations")
@SwaggerOperationMappings({
		@SwaggerOperationMapping(methods = "GET", operation = @Operation(summary = "List administrative channels", description = "Lists all channels in a team the current user can administer.", responses = {
				@ApiResponse(responseCode = "200", description = "List of channels retrieved successfully", content = @Content(schema = @Schema(implementation = ChannelListResponseData.class))),
				@ApiResponse(responseCode = "400", description = "Team missing or invalid"),
				@ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin or team is predefined"),
				@ApiResponse(responseCode = "404", description = "Team not found") })),
		@SwaggerOperationMapping(methods = "POST", operation = @Operation(summary = "Create administrative channel", description = "Creates a new channel in a team. Requires team admin permission.", requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Channel creation data", required = true, content = @io.swagger.v3.oas.annotations.media.Content(schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = ChannelCreateRequestData.class))), responses = {
				@ApiResponse(responseCode = "200", description = "Channel created successfully", content = @Content(schema = @Schema(implementation = ChannelResponseData.class))),
				@ApiResponse(responseCode = "400", description = "Invalid channel creation data or missing team"),
				@ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin or team is predefined"),
				@ApiResponse(responseCode = "404", description = "Team not found") })) })
public class AdminChannelsRequestHandler extends ChannelsRequestHandler {

	/**
	 * Creates a new administrative channels request handler.
	 */
	public AdminChannelsRequestHandler() {
		super("channels");
		// Requests that carry a channel id below this path go to AdminChannelRequestHandler.
		setGenericRequestHandler(new AdminChannelRequestHandler());
	}
	
	@Override
	public String getHelpPageKey() {
		return "webapi.cowork.admin.teams.channels";
	}

	/**
	 * Lists channels for a team or creates a new channel if channelData is provided.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 * @param channelData
	 *            the channel data for creation (may be null for GET requests)
	 * @param teamGUID
	 *            the team GUID from the URL path
	 * @param rest
	 *            any remaining path segments
	 * @param validateOnly
	 *            true to check the request without changing anything
	 * @return the created channel or the channels of the team as list
	 * @throws IOException
	 *             if an I/O error occurs during request processing
	 */
	@Override
	public ChannelListResponseData listChannels(HttpServletRequest request, HttpServletResponse response,
			@Nullable ChannelCreateRequestData channelData, @Nullable GUID teamGUID, List<String> rest,
			boolean validateOnly) throws IOException {
		String httpMethod = request.getMethod();
		// Only GET lists channels and only POST creates one. Every other method is refused before
		// the team is looked up.
		if (!"GET".equalsIgnoreCase(httpMethod) && !isMethodAllowedForData(request)) {
			throw new ClientMessageException("Only GET and POST are supported for administrative channels.");
		}

		CoWorkManager manager = CoWorkManager.getInstance();
		CoWorkTeam team = manager.getTeam(teamGUID);
		if (team == null) {
			throw new ClientMessageException("Team could not be not found or is not available for the user.");
		}
		// Predefined teams are refused even for their admins, so their channels cannot be listed
		// or created here.
		if (!team.isAdmin() || team.isPredefined()) {
			throw new AccessForbiddenException("User is not an admin of the given team.");
		}
		// Returns null for GET without a body, which selects the listing branch below.
		CoWorkChannel channel = createChannel(request, team, channelData, validateOnly);
		List<CoWorkChannel> channels;
		if (channel != null) {
			// shouldSendJsonResponse is false, so this handler writes the body itself. After a
			// creation the body is the single new channel, while the returned value is a
			// one-element list.
			channels = Arrays.asList(channel);
			ResponseWriter.json(response, ChannelResponseData.from(channel));
		} else {
			// If no channel was created, return the list of channels
			channels = manager.getAllChannelsInTeam(teamGUID);
			ResponseWriter.json(response, ChannelListResponseData.from(channels, false));
		}
		// The returned list is not sent, because the response body was already written above.
		return ChannelListResponseData.from(channels, false);
	}

	@Override
	public boolean shouldSendJsonResponse() {
		// Stops the framework from writing the return value as a second body after
		// ResponseWriter.json.
		return false;
	}

	/**
	 * Creates a channel from the given data. Data can be null if no channel creation is requested.
	 *
	 * @param request
	 *            the http request
	 * @param team
	 *            the team the channel will be created for
	 * @param channelData
	 *            the data to create the channel from
	 * @param validateOnly
	 *            if true, the created channel is not saved
	 * @return the new channel or null if no channel was created
	 */
	private CoWorkChannel createChannel(HttpServletRequest request, @Nonnull CoWorkTeam team,
			@Nullable ChannelCreateRequestData channelData, boolean validateOnly) {
		final CoWorkChannel channel;
		if (channelData == null) {
			if (isMethodAllowedForData(request)) {
				throw new ClientMessageException("Channel creation requested, but no data sent.");
			}
			return null;
		}
		// A null or empty name is refused before anything is built. Update requests do not run
		// this check.
		if (StringFunctions.isEmpty(channelData.getDisplayName())) {
			throw new ClientMessageException("The 'displayName' of a channel has to be set.");
		}
		if (channelData.isMembersInherited()) {
			// A null id makes create produce a new channel in the team taken from the URL.
			channel = CoWorkChannel.create(null, team.getId(), channelData.getDisplayName(),
					channelData.getDescription());
		} else {
			channel = CoWorkChannel.create(null, team.getId(), channelData.getDisplayName(),
					channelData.getDescription(), channelData.getMemberUserIDs(), channelData.getMemberGroupIDs());
		}
		// Saves only when validateOnly is false. The built channel is returned in both cases.
		if (!validateOnly) {
			CoWorkManager.getInstance().saveChannel(channel);
		}
		return channel;
	}

	@Override
	public boolean isMethodAllowedForData(HttpServletRequest request) {
		return "POST".equalsIgnoreCase(request.getMethod());
	}

	@Override
	public Object handle(HttpServletRequest request, HttpServletResponse response, @Nullable ChannelCreateRequestData data,
			@Nullable GUID guid, List rest, boolean validateOnly) throws IOException {
		return listChannels(request, response, data, guid, rest, validateOnly);
	}
}
