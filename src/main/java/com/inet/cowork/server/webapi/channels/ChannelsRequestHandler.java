package com.inet.cowork.server.webapi.channels;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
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
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler for listing channels within teams. This handler provides REST endpoints for retrieving channel lists.
 */
@Tag(name = "Channels", description = "Channel management operations within teams")
public class ChannelsRequestHandler extends RequestHandler.WithParentPathToken<ChannelCreateRequestData, ChannelListResponseData, GUID> {

	/**
	 * Creates a new channels request handler.
	 */
	public ChannelsRequestHandler() {
		super("channels");
		// Requests with a channel id below this path go to ChannelRequestHandler.
		setGenericRequestHandler(new ChannelRequestHandler());
	}

	/**
	 * Internal constructor used by sub-handlers.
	 *
	 * @param strings
	 *            path tokens
	 */
	public ChannelsRequestHandler(String... strings) {
		// Lets the admin subclass set its own token and generic handler.
		super(strings);
	}

	@Override
	public String getHelpPageKey() {
		return "webapi.cowork.teams.channels";
	}

	/**
	 * Lists all channels in a team that the current user has access to based on permissions.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 * @param channelData
	 *            the channel data from the request body, {@code null} if no body
	 * @param teamGUID
	 *            the unique identifier of the team
	 * @param rest
	 *            any remaining path segments
	 * @param validateOnly
	 *            true to check the request without changing anything
	 * @return list of channels accessible to the current user
	 * @throws IOException
	 *             if an I/O error occurs during request processing
	 */
	@Operation(method = "GET", summary = "List team channels", description = "Returns a list of channels in a team that the current user has access to based on permissions", responses = {
			@ApiResponse(responseCode = "200", description = "List of channels retrieved successfully", content = @Content(schema = @Schema(implementation = ChannelListResponseData.class))),
			@ApiResponse(responseCode = "403", description = "Channel creation attempted without admin context"),
			@ApiResponse(responseCode = "404", description = "Team not found or not available for the user") })
	public ChannelListResponseData listChannels(HttpServletRequest request, HttpServletResponse response,
			@Nullable ChannelCreateRequestData channelData, @Nullable GUID teamGUID, List<String> rest,
			boolean validateOnly) throws IOException {
		// Any non-GET method gets a 403 before the team is looked up.
		if (!"GET".equalsIgnoreCase(request.getMethod())) {
			ResponseWriter.forbidden(response, "Only GET is supported for listing channels outside the admin context.");
			return null;
		}
		CoWorkManager manager = CoWorkManager.getInstance();
		CoWorkTeam team = manager.getTeam(teamGUID);
		// An unknown team or a team the user cannot see raises a client error here.
		if (team == null) {
			throw new ClientMessageException("Team could not be not found or is not available for the user.");
		}
		// Only GET reaches this point, so this check applies only if isMethodAllowedForData
		// accepts GET. It refuses a sent body outside the admin context.
		if (isMethodAllowedForData(request) && channelData != null) {
			// data sent but admin context not requested
			ResponseWriter.forbidden(response, "Channel creation attempted, but admin context not requested.");
			return null;
		} 
		// Uses getChannels, unlike the admin listing, which calls getAllChannelsInTeam.
		List<CoWorkChannel> channels = manager.getChannels(teamGUID);
		return ChannelListResponseData.from(channels, false);
	}

	@Operation(method = "GET", summary = "List team channels", description = "Returns a list of channels in a team that the current user has access to based on permissions", responses = {
			@ApiResponse(responseCode = "200", description = "List of channels retrieved successfully", content = @Content(schema = @Schema(implementation = ChannelListResponseData.class))),
			@ApiResponse(responseCode = "403", description = "Channel creation attempted without admin context"),
			@ApiResponse(responseCode = "404", description = "Team not found or not available for the user") })
	@Override
	public Object handle(HttpServletRequest request, HttpServletResponse response,
			@Nullable ChannelCreateRequestData data, @Nullable GUID guid, List rest, boolean validateOnly)
			throws IOException {
		// The raw framework arguments are cast to the types this handler declares.
		return listChannels(request, response, data, guid, rest, validateOnly);
	}
}
