/*
 * Builds the JSON view of a single message: identity, timestamps, author id with display name,
 * plain or formatted text, reactions and attachments, all filled in by the static from method.
 */
package com.inet.cowork.server.webapi.messages;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.server.webapi.attachments.AttachmentsListResponseData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

@JsonData
@Schema(description = "Response data for a message request")
public class MessageResponseData {

  @Schema(description = "Unique identifier of the message")
  private GUID id;

  @Schema(description = "Timestamp when the message was created", example = "1612345678000")
  private long created;

  @Schema(description = "Timestamp when the message was last modified", example = "1612345678000")
  private long modified;

  @Schema(description = "Unique identifier of the message author")
  private GUID userId;

  @Schema(description = "Display name of the message author", example = "John Doe")
  private String userDisplayName;

  @Schema(description = "Message content, can be plain text or HTML depending on request parameters")
  private String text;

  /**
   * Starts empty and keeps insertion order, so a message without reactions leaves this as an empty
   * map.
   */
  @Schema(description = "Map of reactions to the message, keyed by emoji with sets of users who reacted")
  private Map<String, Set<CoWorkMessage.ReactionEntry>> reactions = new LinkedHashMap<>();

  @Schema(description = "List of attachments associated with the message")
  private AttachmentsListResponseData attachments = null;

  private MessageResponseData() {
    // use from
  }

  /**
   * Create a new response data from the given parameters.
   *
   * @param message message to get the data from.
   * @param channel where the message got written to.
   * @param html true if the message should be formatted to html
   * @return the created response data object.
   */
  public static MessageResponseData from(CoWorkMessage message, CoWorkChannel channel, boolean html) {
    MessageResponseData response = new MessageResponseData();
    response.id = message.getId();
    response.created = message.getCreated();
    response.modified = message.getModified();
    response.userId = message.getUserId();
    // putAll copies the entries into this object's map, but each Set of reaction entries is the
    // same object as in the message.
    @Nullable LinkedHashMap<String, Set<CoWorkMessage.ReactionEntry>> reactions = message.getReactions();
    if (reactions != null) {
      response.reactions.putAll(reactions);
    }
    // A null user id, as used for bot messages, and an id without a user account both fall back to
    // the localized bot name.
    UserAccount user = response.userId == null ? null : UserManager.getInstance().getUserAccount(response.userId);
    if (user == null) {
      response.userDisplayName = CoWorkI18n.MSG_CLIENT.getMsg("cowork.username.bot");
    } else {
      response.userDisplayName = user.getDisplayName();
    }
    // In MessageHandler the html flag comes from the format=html request parameter.
    response.text = html ? message.getFormattedText() : message.getText();
    response.attachments = AttachmentsListResponseData.from(message, channel);
    return response;
  }

}
