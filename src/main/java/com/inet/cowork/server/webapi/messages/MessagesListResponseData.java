package com.inet.cowork.server.webapi.messages;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Serialised as a plain JSON array of message ids in the order of the given list, not as full
 * message objects.
 */
@JsonData
@Schema(description = "List of message identifiers in a channel")
@io.swagger.v3.oas.annotations.media.ArraySchema(schema = @Schema(description = "Message identifier", type = "string", format = "uuid"))
public class MessagesListResponseData extends ArrayList<GUID> {

  /**
   * Create a new list from existing messages.
   *
   * @param messagesInChannel the messages which should be added to this list.
   * @return the created list.
   */
  public static MessagesListResponseData from(List<CoWorkMessage> messagesInChannel) {
    MessagesListResponseData list = new MessagesListResponseData();
    // Only ids are kept; a null list throws and an empty list gives an empty array.
    list.addAll(messagesInChannel.stream().map(t -> t.getId()).collect(Collectors.toList()));
    return list;
  }

}
