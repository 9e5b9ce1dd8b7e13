/*
 * Serves one message of a channel: GET returns it, POST replaces its text and DELETE removes it.
 * processRequest first rejects other methods and a missing message id, then resolves the channel
 * from the 'channels' path segment and looks up the message within it. DELETE runs in its own
 * branch with an ownership-or-admin check. GET and POST share a path where updateMessageText is
 * tried first and the stored message is returned when no update happened. Sub-handlers registered
 * in the constructor serve the message's attachments and reactions, and dry-run requests run the
 * checks but store or delete nothing.
 */
package com.inet.cowork.server.webapi.messages;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.server.webapi.attachments.AttachmentsListRequestHandler;
import com.inet.cowork.server.webapi.reactions.ReactionsHandler;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.user.UserManager;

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
 * WebAPI channel for accessing messages
 */
@Tag(name = "Messages", description = "Message operations within channels")
@SwaggerOperationMappings( {
    @SwaggerOperationMapping(methods = "GET", operation = @Operation(summary = "Get message", description = "Retrieves a specific message. Can return the message text in HTML format using the 'format=html' parameter.",
        responses = {
                      @ApiResponse(responseCode = "200", description = "Message retrieved successfully", content = @Content(schema = @Schema(implementation = MessageResponseData.class))),
                      @ApiResponse(responseCode = "404", description = "Message or channel not found")
                    }
)
),
    @SwaggerOperationMapping(methods = "POST", operation = @Operation(summary = "Update message", description = "Updates the text of a specific message from the request body.",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, description = "Message update data", content = @Content(schema = @Schema(implementation = CreateMessageRequestData.class))),
        responses = {
                      @ApiResponse(responseCode = "200", description = "Message updated successfully", content = @Content(schema = @Schema(implementation = MessageResponseData.class))),
                      @ApiResponse(responseCode = "400", description = "Invalid message data or empty update text"),
                      @ApiResponse(responseCode = "403", description = "User not authorized to update message"),
                      @ApiResponse(responseCode = "404", description = "Message or channel not found")
                    }
)
),
    @SwaggerOperationMapping(methods = "DELETE", operation = @Operation(summary = "Delete message", description = "Deletes a specific message.",
        responses = {
                      @ApiResponse(responseCode = "204", description = "Message deleted successfully"),
                      @ApiResponse(responseCode = "400", description = "Invalid deletion request"),
                      @ApiResponse(responseCode = "403", description = "User not authorized to delete message"),
                      @ApiResponse(responseCode = "404", description = "Message or channel not found")
                    }
)
)
} )
public class MessageHandler extends RequestHandlerWithGUIDPathToken<CreateMessageRequestData, MessageResponseData> {

  /**
   * Create request handler for accessing messages
   */
  public MessageHandler() {
    super("message");
    // These sub-handlers answer paths below a single message id, for its attachments and
    // reactions.
    registerRequestHandler(new AttachmentsListRequestHandler());
    registerRequestHandler(new ReactionsHandler());
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.teams.channels.messages.id";
  }

  public MessageResponseData processRequest(HttpServletRequest request, HttpServletResponse response,
                                            @Nullable CreateMessageRequestData data, @Nullable GUID messageId,
                                            boolean dryRun) throws IOException {
    String method = request.getMethod();
    // POST is let through via isMethodAllowedForData, so the accepted set is GET, DELETE and POST;
    // anything else is a client error.
    if (!"GET".equalsIgnoreCase(method) && !"DELETE".equalsIgnoreCase(method) && !isMethodAllowedForData(request)) {
      throw new ClientMessageException("Only GET, POST and DELETE are supported for messages.");
    }

    if (messageId == null) {
      ResponseWriter.notFound(response, "Message ID is missing.");
      return null;
    }
    CoWorkManager coWorkManager = CoWorkManager.getInstance();
    // The handler's own GUID is the message id, so the channel id has to be taken from the path
    // segment after 'channels'.
    GUID channelId = CoWorkWebAPIUtils.getGUIDFromPathInfo(request, "channels");
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelId);
    if (channel == null) {
      return null;
    }
    // The message is looked up by channel id and message id together; a null result ends with 404.
    CoWorkMessage message = coWorkManager.getMessage(channel.getId(), messageId);
    if (message == null) {
      ResponseWriter.notFound(response, "Message could not be found.");
      return null;
    }

    // check if it is allowed to delete the message
    if ("DELETE".equalsIgnoreCase(request.getMethod())) {
      boolean isTeamAdmin = coWorkManager.getTeam(channel.getTeamId()).isAdmin();
      UserManager um = UserManager.getInstance();
      GUID currentUser = um.getCurrentUserAccountID();
      // The owner of a message may always delete it; anyone else, including a request without a
      // current user, needs both team admin rights and membership of the channel.
      if (currentUser == null || !currentUser.equals(message.getUserId())) {
        // only check memebership if the user is not the owner of the message
        boolean isMember = coWorkManager.isMemberOfChannel(channelId, currentUser);
        // Example: for another user's message, a team admin who is not a member of the channel
        // gets 403, and so does a member who is not a team admin.
        if (!isTeamAdmin || !isMember) {
          // you need to be a member of the channel and teamadmin to delete any message
          ResponseWriter.forbidden(response, "User is not owner of message and does not have admin priviledges for the message.");
          return null;
        }
      }
      // check is complete, delete the message
      if (!dryRun) {
        coWorkManager.deleteMessage(channelId, messageId);
      }

      // DELETE answers with 204 and no body, so null is returned instead of response data.
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return null;
    }

    String format = request.getParameter("format");
    // format=html, in any letter case, switches to the formatted text, for both the updated and
    // the unchanged message.
    boolean html = format != null && format.equalsIgnoreCase("html");

    // update a message if only text is give
    CoWorkMessage messageUpdate = updateMessageText(request, response, channel, message, data, dryRun);
    if (messageUpdate != null) {
      MessageResponseData messageResponse = MessageResponseData.from(messageUpdate, channel, html);
      return messageResponse;
    }

    // A POST that arrives here produced no updated message, which is reported as a client error.
    if (isMethodAllowedForData(request)) {
      throw new ClientMessageException("A Message was expected but not given.");
    }

    // Plain GET: the stored message is returned unchanged.
    MessageResponseData messageResponse = MessageResponseData.from(message, channel, html);
    return messageResponse;
  }

  // Changes only the text of an existing message owned by the current user; returns null when
  // there is no data or when the caller is not the owner, the latter after writing a 403.
  private CoWorkMessage updateMessageText(HttpServletRequest request, HttpServletResponse response,
                                          CoWorkChannel channel, CoWorkMessage message,
                                          CreateMessageRequestData data, boolean dryRun) {
    if (data == null) {
      return null;
    }
    UserManager um = UserManager.getInstance();
    GUID currentUser = um.getCurrentUserAccountID();
    // A request without a current user can never match the message owner.
    if (currentUser == null || !currentUser.equals(message.getUserId())) {
      // only the owner of the message may change its text
      ResponseWriter.forbidden(response, "Only the owner can update the message text.");
      return null;
    }
    // An empty attachment list is accepted; only a non-empty one is rejected.
    if (data.getAttachments() != null && data.getAttachments().size() > 0) {
      throw new ClientMessageException("Attachments are not allowed when updateing a message");
    }
    String text = data.getText();
    if (StringFunctions.isEmpty(text)) {
      throw new ClientMessageException("A non-empty text has to be set when updating a message");
    }
    if (dryRun) {
      // The dry-run copy keeps the id, author, parent, creation time, attachments and reactions
      // and swaps in only the new text, without storing anything.
      return new CoWorkMessage(message.getId(), message.getUserId(), message.getParentId(), data.getText(), message.getCreated(), message.getAttachmentsIds(), message.getReactions());
    }

    CoWorkManager coWorkManager = CoWorkManager.getInstance();
    coWorkManager.updateMessage(channel.getId(), message.getId(), data.getText());
    // The message is read again after the update, so the response reflects the stored state rather
    // than the request data.
    return coWorkManager.getMessage(channel.getId(), message.getId());
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest req) {
    // POST is the only method whose body is treated as message data.
    return "POST".equalsIgnoreCase(req.getMethod());
  }

  @Override
  public Object handle(HttpServletRequest req, HttpServletResponse res, @Nullable CreateMessageRequestData data, @Nullable GUID parent,
              boolean isDryRun) throws IOException {
    // The GUID path token here is the message id.
    return processRequest(req, res, data, parent, isDryRun);
  }
}
