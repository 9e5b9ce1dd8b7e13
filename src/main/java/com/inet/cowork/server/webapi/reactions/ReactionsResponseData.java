package com.inet.cowork.server.webapi.reactions;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkMessage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Response data containing the current message reactions via the public REST API.
 */
@JsonData
@Schema(description = "Map of reactions on a message, keyed by emoji with sets of users who reacted")
public class ReactionsResponseData extends LinkedHashMap<String, Set<CoWorkMessage.ReactionEntry>> {

  /**
   * Creates an empty reactions response.
   */
  private ReactionsResponseData() {
  }

  /**
   * Creates a response from the reactions of a message.
   *
   * @param message the message
   * @return the reactions response
   */
  public static ReactionsResponseData from(CoWorkMessage message) {
    // The result is a copy taken when this runs; a toggle made after it is not reflected here.
    ReactionsResponseData reactions = new ReactionsResponseData();
    LinkedHashMap<String, Set<CoWorkMessage.ReactionEntry>> messageReactions = message.getReactions();
    // A message with no reactions yields an empty map rather than a null response, so clients
    // always get a JSON object.
    if (messageReactions != null) {
      reactions.putAll(messageReactions);
    }
    return reactions;
  }

}
