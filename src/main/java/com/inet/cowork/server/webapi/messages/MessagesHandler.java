/*
 * Handles the message list of one channel: GET returns the ids of a window of messages, optionally
 * positioned by a target message id, and POST creates a message from text and attachments.
 * processRequest checks the method and validates the channel and its availability. It then lets
 * createMessage decide: for a POST it builds or stores a message, and for a GET it returns null,
 * so the request falls through to the listing. Both branches write their JSON body themselves.
 * BotMessageHandler extends this class and reuses createMessage with a null author.
 */
package com.inet.cowork.server.webapi.messages;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.CoWorkAttachmentUtils;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.server.data.CoWorkAttachmentDescription;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * WebAPI channel for accessing messages
 */
@Tag(name = "Messages", description = "Message operations within channels")
@SwaggerOperationMappings(
    {
      @SwaggerOperationMapping(methods = "GET", operation = @Operation(summary = "List messages", description = "Retrieves messages from a channel. The response is windowed using an optional target message GUID as fixed point.",
    responses = {
                  @ApiResponse(responseCode = "200", description = "Messages retrieved successfully", content = @Content(schema = @Schema(implementation = MessagesListResponseData.class))),
                  @ApiResponse(responseCode = "400", description = "Invalid message data or channel not available"),
                  @ApiResponse(responseCode = "404", description = "Channel not found")
                }
)
),
      @SwaggerOperationMapping(methods = "POST", operation = @Operation(summary = "Create message", description = "Creates a new message in the channel from text and optional attachments in the request body. " +
    "Attachments can be sent either as pure JSON metadata or as multipart/form-data with a 'json' part plus binary parts named attachment0, attachment1, and so on.",
    requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, description = "Message creation data. For attachment uploads, use multipart/form-data " +
        "with a 'json' part containing the message payload and binary parts named attachment0, attachment1, and so on " +
        "in the same order as json.attachments.",
        content = { @Content(mediaType = "application/json; charset=utf-8",
            schema = @Schema(implementation = CreateMessageRequestData.class)),
            @Content(mediaType = "multipart/form-data",
                schema = @Schema(implementation = CreateMultipartMessageRequestData.class)) }),
    responses = {
                  @ApiResponse(responseCode = "200", description = "Message created successfully", content = @Content(schema = @Schema(implementation = MessagesListResponseData.class))),
                  @ApiResponse(responseCode = "400", description = "Invalid message data or channel not available"),
                  @ApiResponse(responseCode = "404", description = "Channel not found")
                }
) )
}
)
public class MessagesHandler extends RequestHandler.WithParentPathToken<CreateMessageRequestData, MessagesListResponseData, GUID> {

  /**
   * Create request handlers for accessing messages
   */
  public MessagesHandler() {
    super("messages");
    // Requests with an id below this path go to MessageHandler, which serves a single message.
    setGenericRequestHandler(new MessageHandler());
  }

  /**
   * Create request handlers for accessing messages
   *
   * @param reqPath the request path.
   */
  public MessagesHandler(String... reqPath) {
    // Registers no single-message handler; BotMessageHandler uses this constructor.
    super(reqPath);
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.teams.channels.messages";
  }

  public MessagesListResponseData processRequest(HttpServletRequest request, HttpServletResponse response,
                                                 @Nullable CreateMessageRequestData data, @Nullable GUID channelId,
                                                 boolean dryRun) throws IOException {
    // POST passes via isMethodAllowedForData; any method other than GET or POST is a client error.
    if (!"GET".equalsIgnoreCase(request.getMethod()) && !isMethodAllowedForData(request)) {
      throw new ClientMessageException("Only GET and POST are supported for messages.");
    }
    CoWorkManager coWorkManager = CoWorkManager.getInstance();

    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelId);
    if (channel == null) {
      return null;
    }
    // An unavailable channel rejects both listing and posting.
    if (!channel.isAvailable()) {
      throw new ClientMessageException("Messages are not available.");
    }
    UserManager um = UserManager.getInstance();
    // The current user becomes the author; a null id is passed on unchanged and would show as the
    // bot name in MessageResponseData.
    GUID currentUser = um.getCurrentUserAccountID();
    // createMessage returns null only for a request without data that is not a POST, which sends a
    // GET on to the listing below.
    CoWorkMessage msg = createMessage(request, channel, data, currentUser, dryRun);
    if (msg != null) {
      // Only the new message id is written as the response body.
      ResponseWriter.json(response, msg.getId());
      return MessagesListResponseData.from(Arrays.asList(msg));
    }

    GUID targetMessageId = null;
    String targetMessage = request.getParameter("targetMessage");
    if (targetMessage != null) {
      try {
        // A malformed id is ignored, so the listing behaves as if targetMessage had not been
        // given.
        targetMessageId = GUID.valueOf(targetMessage);
      } catch (IllegalArgumentException e) {
        // ignore as this is the same as if the parameter was not set
      }
    }
    // The response lists message ids only, not message contents.
    MessagesListResponseData messages = MessagesListResponseData.from(coWorkManager.getMessagesInChannel(channel.getId(), targetMessageId));
    ResponseWriter.json(response, messages);
    return messages;
  }

  @Override
  public boolean shouldSendJsonResponse() {
    // Returns false; processRequest writes its JSON through ResponseWriter.json on both success
    // paths.
    return false;
  }

  /**
   * Create a new message with a text and if needed also with attachments.
   *
   * @param request http servlet request where the data should be read, multipart/form is supported.
   * @param channel the channel where the message should be added.
   * @param data the text of the message and the description to the attachement.
   * @param userId the user id creating the message.
   * @param dryRun true if the message should not be saved.
   * @return a created message or null if no data was given for a request that does not expect any.
   */
  protected CoWorkMessage createMessage(HttpServletRequest request, CoWorkChannel channel, CreateMessageRequestData data,
                                        GUID userId, boolean dryRun) {
    // Without data, a POST is an error, and any other method gets null and continues with the
    // listing.
    if (data == null) {
      if (isMethodAllowedForData(request)) {
        throw new ClientMessageException("A Message was expected but not given.");
      }
      return null;
    }
    CoWorkManager coWorkManager = CoWorkManager.getInstance();
    String text = data.getText();

    List<CoWorkAttachmentDescription> attachments = data.getAttachments();
    // Only a missing attachment list counts as no attachments: empty text with an empty list
    // passes this check, while empty text with null attachments is rejected.
    if (StringFunctions.isEmpty(text) && attachments == null) {
      throw new ClientMessageException("Message did not contain any text or attachments.");
    }
    Set<GUID> usersOfChannel = channel.getMemberUserIds();
    // A direct message channel with only one member left is treated as closed and accepts no new
    // message.
    if (CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals(channel.getTeamId()) && usersOfChannel.size() == 1) {
      throw new ClientMessageException("Direct messages channel is already closed."
          + " You have to open a new direct messages channel");
    }
    // Dry run: the message exists only in memory, and each attachment description gets a newly
    // generated GUID (two descriptions give two new ids); nothing is saved.
    if (dryRun) {
      CoWorkMessage message = new CoWorkMessage(userId, text);
      if (attachments != null && !attachments.isEmpty()) {
        message.setAttachmentsIds(attachments.stream()
            .map(d -> GUID.generateNew())
            .collect(Collectors.toList()));
      }
      return message;
    }

    // Attachments are stored first, with the request passed along so multipart parts can be read,
    // and the message is then added with references to them.
    List attachmentRefs = CoWorkAttachmentUtils.saveAttachmentsForRequest(channel.getId(), attachments, request);
    return coWorkManager.addMessage(null, channel.getId(), userId, null, text, attachmentRefs);
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest req) {
    // POST is the only method whose body is taken as a new message.
    return "POST".equalsIgnoreCase(req.getMethod());
  }

  @Override
  public Object handle(HttpServletRequest req, HttpServletResponse res, @Nullable CreateMessageRequestData data, @Nullable GUID parent,
              boolean isDryRun) throws IOException {
    // The parent path token is the channel id.
    return processRequest(req, res, data, parent, isDryRun);
  }
}
