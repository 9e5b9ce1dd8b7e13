/*
 * Posts a message into a channel without an author user id, reusing the inherited message creation
 * of the channel message list handler. A POST is checked against the channel, turned into a
 * message by createMessage with a null user id, and answered with the new message id. Unlike the
 * list handler, it neither checks channel availability nor reads existing messages. Any request
 * that creates no message is refused with an access error.
 */
package com.inet.cowork.server.webapi.messages;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * WebAPI channel for sending bot messages as admin
 */
@Tag(name = "Bot Messages", description = "Bot message operations in channels")
@SwaggerOperationMapping(methods = "POST", operation = @Operation(summary = "Send bot message", description = "Sends a message as a bot into a channel. This endpoint allows admin users to post messages without requiring read access to the channel. " +
    "Attachments can be sent either as pure JSON metadata or as multipart/form-data with a 'json' part plus binary parts named attachment0, attachment1, and so on.",
    requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, description = "Bot message data. For attachment uploads, use multipart/form-data " +
        "with a 'json' part containing the message payload and binary parts named attachment0, attachment1, and so on " +
        "in the same order as json.attachments.",
        content = { @Content(mediaType = "application/json; charset=utf-8",
            schema = @Schema(implementation = CreateMessageRequestData.class)),
            @Content(mediaType = "multipart/form-data",
                schema = @Schema(implementation = CreateMultipartMessageRequestData.class)) }),
    responses = {
                  @ApiResponse(responseCode = "200", description = "Bot message sent successfully", content = @Content(schema = @Schema(implementation = MessagesListResponseData.class))),
                  @ApiResponse(responseCode = "403", description = "Access forbidden - only bot message sending is allowed"),
                  @ApiResponse(responseCode = "404", description = "Channel not found")
                }
)
)
public class BotMessageHandler extends MessagesHandler {

  /**
   * Creates a new request handler to send bot messages
   */
  public BotMessageHandler() {
    // Uses the path-only constructor, so unlike the no-argument MessagesHandler constructor it
    // registers no single-message sub-handler below this path.
    super("botmessage");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.admin.teams.channels.botmessage";
  }

  @Override
  public MessagesListResponseData processRequest(HttpServletRequest req, HttpServletResponse res,
                                                 @Nullable CreateMessageRequestData data, @Nullable GUID channelId,
                                                 boolean omitSideEffects) throws IOException {

    // Admin may post a message to that channel, but must not read the other messages.
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(req, res, channelId);
    // The channel lookup helper yields null when the channel id is not usable; the request then
    // ends here without a result.
    if (channel == null) {
      return null;
    }
    // The null user id leaves the message without an author, which MessageResponseData shows under
    // the localized bot name. With omitSideEffects set, createMessage only builds an unsaved
    // message.
    CoWorkMessage msg = createMessage(req, channel, data, null, omitSideEffects);
    if (msg != null) {
      // The inherited shouldSendJsonResponse returns false, so the new message id is written to
      // the response here; the returned list holds the same single id.
      ResponseWriter.json(res, msg.getId());
      return MessagesListResponseData.from(Arrays.asList(msg));
    }

    // Reached only when createMessage returned null, which happens for a request without data
    // whose method is not POST, such as a GET; a POST without data has already failed inside
    // createMessage.
    throw new AccessForbiddenException("Only sending bot messages is allowed here.");
  }

  @Override
  public Object handle(HttpServletRequest req, HttpServletResponse res, @Nullable CreateMessageRequestData data, @Nullable GUID parent,
              boolean isDryRun) throws IOException {
    // The GUID path token is the channel id.
    return processRequest(req, res, data, parent, isDryRun);
  }

}
