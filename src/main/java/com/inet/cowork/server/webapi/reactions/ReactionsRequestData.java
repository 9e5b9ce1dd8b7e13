package com.inet.cowork.server.webapi.reactions;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request data for toggling an emoji reaction on a message via the public REST API.
 */
@JsonData
@Schema(description = "Request data for toggling an emoji reaction on a message")
public class ReactionsRequestData {

  /**
   * The handler passes this raw string to the emoji search and falls back to the text emoji map
   * and the unicode search tree, so several spellings can name the same reaction.
   */
  @Schema(description = "The emoji to toggle on the message. Can be the emoji itself, shortname, or other valid forms", example = ":smile:")
  String toggleEmoji;

  private ReactionsRequestData() {
  }

  /**
   * Gets the emoji to toggle on the message.
   *
   * @return the emoji specifier
   */
  public String getEmoji() {
    return toggleEmoji;
  }

}
