package com.inet.cowork.server.webapi.channels;

import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.server.webapi.directmessages.LeaveDirectMessageHandler;
import com.inet.cowork.server.webapi.members.MembersHandler;
import com.inet.cowork.server.webapi.messages.MessagesHandler;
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

import javax.annotation.Nullable;

/**
 * Handler for channel operations.
 *
 */
@Tag(name = "Channels", description = "Channel management operations within teams")
public class ChannelRequestHandler
		extends
		RequestHandlerWithGUIDPathToken<ChannelCreateRequestData, ChannelResponseData> {

	/**
	 * Creates a new channel request handler.
	 */
	public ChannelRequestHandler() {
		// The public channel endpoint with messages, members and leave handlers below it. The
		// admin subclass uses the other constructor and registers its own sub handlers.
		super("channel");
		registerRequestHandler(new MessagesHandler());
		registerRequestHandler(new MembersHandler());
		registerRequestHandler(new LeaveDirectMessageHandler(false));
	}

	/**
	 * Internal constructor used by sub-handlers.
	 *
	 * @param strings
	 *            path tokens
	 */
	public ChannelRequestHandler(String... strings) {
		// Lets subclasses choose their own path tokens without inheriting the sub handlers
		// registered above.
		super(strings);
	}

	@Override
	public String getHelpPageKey() {
		return "webapi.cowork.teams.channels.id";
	}

	/**
	 * Gets detailed information about a specific channel within a team.
	 *
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 * @param channelData
	 *            the channel data from request body, {@code null} if no body
	 * @param channelGUID
	 *            the unique identifier of the channel to retrieve details for
	 * @param validateOnly
	 *            true to check the request without changing anything
	 * @return channel details including ID, display name, and description
	 * @throws IOException
	 *             if an I/O error occurs during request processing
	 */
	@Operation(method = "GET", summary = "Get channel details", description = "Retrieves detailed information about a specific channel within a team", responses = {
			@ApiResponse(responseCode = "200", description = "Channel details retrieved successfully", content = @Content(schema = @Schema(implementation = ChannelResponseData.class))),
			@ApiResponse(responseCode = "403", description = "Channel update/deletion attempted without admin context"),
			@ApiResponse(responseCode = "404", description = "Channel not found or not available") })
	public ChannelResponseData getChannel(HttpServletRequest request, HttpServletResponse response,
			@Nullable ChannelCreateRequestData channelData, @Nullable GUID channelGUID, boolean validateOnly)
			throws IOException {
		// Outside the admin context every method but GET gets a 403. DELETE gets its own message
		// pointing to the missing admin context.
		if (!"GET".equalsIgnoreCase(request.getMethod())) {
			if ("DELETE".equalsIgnoreCase(request.getMethod())) {
				ResponseWriter.forbidden(response, "User did not request admin privileges.");
			} else {
				ResponseWriter.forbidden(response,
						"Only GET is supported for channel details outside the admin context.");
			}
			return null;
		}

		// A null result means the lookup has already written the error response.
		CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelGUID);
		if (channel == null) {
			return null;
		}
		// Uses the non-admin form, so member sets are never exposed here.
		return ChannelResponseData.from(channel);
	}

	@Operation(method = "GET", summary = "Get channel details", description = "Retrieves detailed information about a specific channel within a team", responses = {
			@ApiResponse(responseCode = "200", description = "Channel details retrieved successfully", content = @Content(schema = @Schema(implementation = ChannelResponseData.class))),
			@ApiResponse(responseCode = "403", description = "Channel update/deletion attempted without admin context"),
			@ApiResponse(responseCode = "404", description = "Channel not found or not available") })
	@Override
	public Object handle(HttpServletRequest request, HttpServletResponse response,
			@Nullable ChannelCreateRequestData data, @Nullable GUID guid, boolean validateOnly) throws IOException {
		// The raw framework arguments are cast to the types this handler declares.
		return getChannel(request, response, data, guid, validateOnly);
	}
}
