/*
 * Turns a page of message IDs into a JSON array of entries, looking up each ID's channel and
 * message through CoWorkManager. IDs whose channel or message lookup returns null are dropped, so
 * the list can be shorter than the page it was given. The order of the input is kept, and the text
 * field is filled according to the requested format.
 */
package com.inet.cowork.server.webapi.search;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.MessageId;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Response data with found messages via the public REST API.
 */
@JsonData
@Schema(description = "List of messages matching the search query")
@ArraySchema(schema = @Schema(implementation = SearchResponseData.Entry.class))
public class SearchResponseData extends ArrayList<SearchResponseData.Entry> {

  /**
   * Creates a list of messages.
   *
   * @param messages   the messages
   * @param textFormat the wanted format of the message text
   * @return the list of messages
   */
  public static SearchResponseData from(List<MessageId> messages, SearchRequestData.TextFormat textFormat) {
    SearchResponseData list = new SearchResponseData();
    CoWorkManager mgr = CoWorkManager.getInstance();

    // Each ID is mapped to an entry or to null, and nulls are filtered out before the entries are
    // added.
    list.addAll(messages.stream().map(item -> {
      CoWorkChannel channel = mgr.getChannel(item.getChannelId());
      // The channel is needed only for its team ID, but a missing channel drops the whole entry.
      if (channel == null) {
        return null;
      }

      CoWorkMessage msg = mgr.getMessage(item.getChannelId(), item.getMessageId());
      if (msg == null) {
        return null;
      }

      Entry entry = new Entry();
      entry.messageId = item.getMessageId();
      entry.teamId = channel.getTeamId();
      entry.channelId = item.getChannelId();
      entry.userId = msg.getUserId();

      // None hits the default branch and leaves text null.
      switch (textFormat) {
        case Original:
          entry.text = msg.getText();
          break;
        case Plain:
          entry.text = msg.getPlainText();
          break;
        case HTML:
          entry.text = msg.getFormattedText();
          break;
        default:
          break;
      }

      return entry;
    }).filter(m -> m != null).collect(Collectors.toList()));

    return list;
  }

  @JsonData
  @Schema(description = "A single message entry in the search results")
  protected static class Entry {

    @Schema(description = "Unique identifier of the message")
    public GUID messageId;
    @Schema(description = "Unique identifier of the team containing the message")
    public GUID teamId;
    @Schema(description = "Unique identifier of the channel containing the message")
    public GUID channelId;
    @Schema(description = "Unique identifier of the message author")
    public GUID userId;

    /**
     * A null text, as with format None, is left out of the JSON instead of being written as null.
     */
    @JsonExcludeNull
    @Schema(description = "Message content in the requested format (original, plain, or HTML)", nullable = true)
    public String text;

    /**
     * Only the enclosing from method creates entries.
     */
    private Entry() {
    }
  }
}
