/*
 * Serves the reactions of one message, with the message GUID coming in as the parent path token
 * and the channel GUID read from the "channels" segment of the request path. handle passes
 * straight to processReaction. That method checks the HTTP method, resolves the channel and
 * message, and for a request carrying an emoji narrows the free-form text to a single emoji short
 * name through several lookup stages before toggling it for the current user. The response is
 * always built from the message object fetched before any toggle happens.
 */
package com.inet.cowork.server.webapi.reactions;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.cowork.server.webapi.CoWorkWebApiExtension;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.remote.gui.emoji.EmojiData;
import com.inet.remote.gui.emoji.EmojiData.EmojiMatch;
import com.inet.usersandgroups.api.user.UserManager;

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
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Sub request handler for message reactions via the public REST API.
 * GET returns the current reactions, POST toggles a reaction for the current user.
 */
@SwaggerOperationMappings({
    @SwaggerOperationMapping(methods = "GET",
        operation = @Operation(
            summary = "Get message reactions",
            description = "Retrieves reactions on a message.",
            responses = {
                @ApiResponse(responseCode = "200", description = "Reactions retrieved successfully",
                    content = @Content(schema = @Schema(implementation = ReactionsResponseData.class))),
                @ApiResponse(responseCode = "403", description = "Channel not available or access forbidden"),
                @ApiResponse(responseCode = "404", description = "Message or channel not found")
            }
        )),
    @SwaggerOperationMapping(methods = "POST",
        operation = @Operation(
            summary = "Toggle message reaction",
            description = "Toggles a reaction for the current user. The emoji can be specified by shortname or Unicode.",
            requestBody = @RequestBody(required = true, description = "Reaction toggle data",
                content = @Content(schema = @Schema(implementation = ReactionsRequestData.class))),
            responses = {
                @ApiResponse(responseCode = "200", description = "Reaction toggled successfully",
                    content = @Content(schema = @Schema(implementation = ReactionsResponseData.class))),
                @ApiResponse(responseCode = "400", description = "Invalid emoji or missing post data"),
                @ApiResponse(responseCode = "403", description = "Channel not available or access forbidden"),
                @ApiResponse(responseCode = "404", description = "Message or channel not found")
            }
        ))
})
@Tag(name = "Reactions", description = "Message reaction operations")
public class ReactionsHandler extends RequestHandler.WithParentPathToken<ReactionsRequestData, ReactionsResponseData, GUID> {

  // Registers the handler under the path segment "reactions"; the GUID type parameter is the
  // message ID taken from the parent segment.
  public ReactionsHandler() {
    super("reactions");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.teams.channels.messages.reactions";
  }

  // Returns null after an error response has been written; otherwise returns the reactions of the
  // message. When checkOnly is true the emoji is validated but no reaction is changed.
  public ReactionsResponseData processReaction(HttpServletRequest request, HttpServletResponse response, @Nullable ReactionsRequestData data,
                                               @Nullable GUID messageId, boolean checkOnly) throws IOException {
    // Methods other than GET and POST, compared case-insensitively, are rejected before any
    // lookup.
    if (!"GET".equalsIgnoreCase(request.getMethod()) && !isMethodAllowedForData(request)) {
      throw new ClientMessageException("Only GET and POST are supported for message reactions.");
    }
    // A missing message ID writes a 404 and ends the request without reading the channel.
    if (messageId == null) {
      ResponseWriter.notFound(response, "Message ID is missing.");
      return null;
    }
    CoWorkManager mgr = CoWorkManager.getInstance();
    // The channel ID comes from the path, not from the message, so the message must be looked up
    // inside that channel.
    GUID channelId = CoWorkWebAPIUtils.getGUIDFromPathInfo(request, "channels");
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid(request, response, channelId);
    // A null channel ends the request here without any further output from this method.
    if (channel == null) {
      return null;
    }
    CoWorkMessage message = mgr.getMessage(channel.getId(), messageId);
    if (message == null) {
      ResponseWriter.notFound(response, "Message is not available.");
      return null;
    }

    // A GET without data falls through to return the reactions, while a POST without an emoji is
    // rejected.
    if (data == null || StringFunctions.isEmpty(data.getEmoji())) {
      if (isMethodAllowedForData(request)) {
        // POST requires the emoji to toggle
        throw new ClientMessageException(CoWorkWebApiExtension.messages.getMsg("response.noPostData"));
      }
    } else {
      // Stage one searches the emoji catalogue; the later stages run only when it finds nothing.
      List<EmojiMatch> results = EmojiData.searchEmojis(data.getEmoji());
      if (results.isEmpty()) {
        // try to search intuitively for the given entered emoji

        // look up the given text in the text emoji map
        String encodedEmoji = EmojiData.getTextEmojiMap().get(data.getEmoji());

        // Stage three runs only when the text-emoji map has no entry, and takes the key of the
        // longest path found in the Unicode search tree.
        if (StringFunctions.isEmpty(encodedEmoji)) {
          // looks in the unicode encoded reaction list for a string match
          var match = EmojiData.getUnicodeSearchTree().findPath(data.getEmoji());
          if (match != null) {
            encodedEmoji = match.getKey();
          }
        }

        // This adds a match only when the stages above produced a code that has a short name, so
        // results can still be empty afterwards.
        addEmojiMatch(results, encodedEmoji);
      } else if (!results.get(0).isMatchedByShortName()) {
        // the top match was not found by its short name, add a short name match for its code
        addEmojiMatch(results, results.get(0).getCode());
      }

      // The top entry must have sort priority 0. For example, if the search found matches but none
      // by short name and the code has no short name, the original top match keeps its own
      // priority and decides whether the request fails.
      if (results.isEmpty() || results.get(0).getSortPriority() != 0) {
        // without relying on the sort order, the given emoji cant be matched to a single unique reaction
        throw new ClientMessageException(CoWorkWebApiExtension.messages.getMsg("response.emojiNotFound", data.getEmoji()));
      }

      if (!checkOnly) {
        // The toggle uses the channel ID from the path and the clean short name of the single
        // accepted match.
        mgr.toggleReaction(channelId, messageId, UserManager.getInstance().getCurrentUserAccountID(),
            results.get(0).getCleanEmojiShortName());
      }
    }

    return ReactionsResponseData.from(message);
  }

  @Override
  public boolean isMethodAllowedForData(HttpServletRequest request) {
    // Only POST carries a request body, and this check also decides where a missing emoji counts
    // as an error.
    return "POST".equalsIgnoreCase(request.getMethod());
  }

  /**
   * Add the given emoji as a valid top match if the given emoji is not empty and has a short name
   *
   * @param results the current already found results
   * @param emoji   the emoji to add
   */
  private void addEmojiMatch(List<EmojiMatch> results, String emoji) {
    // Scans the short-name map linearly and takes the first key whose value equals the code, so if
    // several names share a code, the map's iteration order picks one.
    if (!StringFunctions.isEmpty(emoji)) {
      var cleanShortname = EmojiData.getShortNameMap().entrySet().stream()
          .filter(entry -> emoji.equals(entry.getValue()))
          .map(Map.Entry::getKey).findFirst().orElse(null);

      if (cleanShortname != null) {
        // The new match goes in at index 0 with priority 0 and the short-name flag set, so it
        // becomes the top match and passes the uniqueness check in processReaction.
        results.add(0, new EmojiMatch(emoji, cleanShortname, 0, true));
      }
    }
  }

  @Override
  public Object handle(HttpServletRequest request, HttpServletResponse response, @Nullable ReactionsRequestData data, @Nullable GUID parentToken,
                       boolean checkOnly) throws IOException {
    // The parent path token is the message GUID expected by processReaction.
    return processReaction(request, response, data, parentToken, checkOnly);
  }
}
