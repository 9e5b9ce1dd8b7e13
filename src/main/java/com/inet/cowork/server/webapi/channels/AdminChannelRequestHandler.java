package com.inet.cowork.server.webapi.channels;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.server.webapi.messages.BotMessageHandler;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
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
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler for administrative operations on a single channel. This handler provides REST endpoints for administrators to
 * manage individual channels including GET, POST, and DELETE operations.
 *
 */
@Tag(name = "Admin Channels", description = "Administrative channel management operations")
@SwaggerOperationMappings({
		@SwaggerOperationMapping(methods = "GET", operation = @Operation(summary = "Get administrative channel details", description = "Retrieves detailed information about a specific channel within a team. Requires team admin permission.", responses = {
				@ApiResponse(responseCode = "200", description = "Channel details retrieved successfully", content = @Content(schema = @Schema(implementation = ChannelResponseData.class))),
				@ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin"),
				@ApiResponse(responseCode = "404", description = "Channel not found") })),
		@SwaggerOperationMapping(methods = "POST", operation = @Operation(summary = "Update administrative channel", description = "Updates a specific channel from the request body. Requires team admin permission.", requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Channel update data", required = true, content = @io.swagger.v3.oas.annotations.media.Content(schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = ChannelCreateRequestData.class))), responses = {
				@ApiResponse(responseCode = "200", description = "Channel updated successfully", content = @Content(schema = @Schema(implementation = ChannelResponseData.class))),
				@ApiResponse(responseCode = "400", description = "Invalid channel update data"),
				@ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin"),
				@ApiResponse(responseCode = "404", description = "Channel not found") })),
		@SwaggerOperationMapping(methods = "DELETE", operation = @Operation(summary = "Delete administrative channel", description = "Deletes a specific channel by its GUID. Requires team admin permission.", responses = {
				@ApiResponse(responseCode = "204", description = "Channel deleted successfully"),
				@ApiResponse(responseCode = "400", description = "Invalid deletion request"),
				@ApiResponse(responseCode = "403", description = "Access denied - user is not a team admin"),
				@ApiResponse(responseCode = "404", description = "Channel not found") }))
})
public class AdminChannelRequestHandler extends ChannelRequestHandler {

	/**
	 * Creates a new administrative channel request handler.
	 */
	public AdminChannelRequestHandler() {
		// Registers under the path token "channel", with BotMessageHandler as a sub handler
		// beneath it.
		super("channel");
		registerRequestHandler(new BotMessageHandler());
	}

	@Override
	public String getHelpPageKey() {
		return "webapi.cowork.admin.teams.channels.id";
	}

	/**
	 * Handles administrative operations on a channel. Supports only GET, POST, and DELETE methods for administrative
	 * operations.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 * @param channelData
	 *            the channel data from the request body (may be null)
	 * @param channelGUID
	 *            the channel GUID from the URL path
	 * @param rest
	 *            any remaining path segments
	 * @param validateOnly
	 *            true to check the request without changing anything
	 * @return the channel response data for GET/POST operations, null for DELETE
	 * @throws IOException
	 *             if an I/O error occurs during request processing
	 */
	public ChannelResponseData handleAdminRequest(HttpServletRequest request, HttpServletResponse response,
			@Nullable ChannelCreateRequestData channelData, @Nullable GUID channelGUID, List<String> rest,
			boolean validateOnly) throws IOException {
		String httpMethod = request.getMethod();
		// GET and DELETE always pass. Any other method passes only when isMethodAllowedForData
		// accepts it, which here means POST.
		if (!"GET".equalsIgnoreCase(httpMethod) && !"DELETE".equalsIgnoreCase(httpMethod)
				&& !isMethodAllowedForData(request)) {
			throw new ClientMessageException("Only GET, POST and DELETE are supported for administrative channels.");
		}

		// A null result means the lookup has already answered the request, so nothing more is
		// written.
		CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelGUID);
		if (channel == null) {
			return null;
		}

		if ("DELETE".equalsIgnoreCase(request.getMethod())) {
			// DELETE must end the path. Trailing tokens mean the request was aimed at a deeper
			// handler, so it is refused instead of deleting the channel.
			if (rest.size() > 0) {
				throw new ClientMessageException(
						"Channel deletion requested, but this was probably the wrong handler. You also sent the following tokens along: "
								+ String.join("/", rest));
			}
			// The channel is deleted only when validateOnly is false. Either way the status is 204 and
			// no body is returned.
			if (!validateOnly) {
				CoWorkManager.getInstance().deleteChannel(channel.getTeamId(), channel.getId());
			}
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			return null;
		}

		// Passing true makes the response include member sets and the inherited flag.
		CoWorkChannel updatedChannel = saveChannelChanges(request, channel, channelData, validateOnly);

		// Return response data
		return ChannelResponseData.from(updatedChannel, true);
	}

	/**
	 * Saves the changes to the channel.
	 *
	 * @param request
	 *            the http request
	 * @param channel
	 *            database entity
	 * @param channelData
	 *            request data
	 * @param validateOnly
	 *            if true, the changes are not saved
	 * @return the updated instance of the channel
	 */
	private CoWorkChannel saveChannelChanges(HttpServletRequest request, CoWorkChannel channel,
			ChannelCreateRequestData channelData, boolean validateOnly) {
		CoWorkChannel updatedChannel;
		// A missing body is an error only for POST. GET returns the stored channel unchanged.
		if (channelData == null) {
			if (isMethodAllowedForData(request)) {
				throw new ClientMessageException("Channel update requested, but no data sent.");
			}
			updatedChannel = channel;
		} else {
			// With inherited members, the channel is rebuilt without member sets, and any sets
			// that were sent are discarded.
			if (channelData.isMembersInherited()) {
				// Id and team always come from the stored channel, so a body can never move the
				// channel to another team or id.
				updatedChannel = CoWorkChannel.create(channel.getId(), channel.getTeamId(), channelData.getDisplayName(),
						channelData.getDescription());
			} else {
				updatedChannel = CoWorkChannel.create(channel.getId(), channel.getTeamId(), channelData.getDisplayName(),
						channelData.getDescription(), channelData.getMemberUserIDs(), channelData.getMemberGroupIDs());
			}
			// Saves only when validateOnly is false, the same rule as for deletion. The rebuilt channel
			// is returned in both cases.
			if (!validateOnly) {
				CoWorkManager.getInstance().saveChannel(updatedChannel);
			}
		}
		return updatedChannel;
	}

	@Override
	public boolean isMethodAllowedForData(HttpServletRequest request) {
		return "POST".equalsIgnoreCase(request.getMethod());
	}

	@Override
	public Object handle(HttpServletRequest request, HttpServletResponse response, @Nullable ChannelCreateRequestData data,
			@Nullable GUID guid, List rest, boolean validateOnly) throws IOException {
		// The raw framework arguments are cast to the types this handler declares.
		return handleAdminRequest(request, response, data, guid, rest, validateOnly);
	}
}
