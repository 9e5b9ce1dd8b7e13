/*
 * JSON body of a search request, read through getters by SearchHandler. The field initializers
 * default the page size to 100, the offset to 0 and the text format to None.
 */
package com.inet.cowork.server.webapi.search;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Search request parameters via the public REST API.
 */
@JsonData
@Schema(description = "Search request parameters for finding messages")
public class SearchRequestData {

  @Schema(description = "CoWork search phrase containing text, fields, message IDs, or message links", example = "important announcement")
  private String query;
  @Schema(description = "Maximum number of messages to return", example = "100")
  private int messageCount = 100;
  @Schema(description = "Starting offset for pagination", example = "0")
  private int startOffset = 0;
  @Schema(description = "Format of the returned message text")
  private TextFormat textFormat = TextFormat.None;

  private SearchRequestData() {
  }

  @Schema(description = "Format options for the returned message text")
  public enum TextFormat {
    /**
     * SearchResponseData maps Original to getText, Plain to getPlainText and HTML to
     * getFormattedText, while None leaves the entry text out.
     */
    None, Original, Plain, HTML
  }

  public String getQuery() {
    return query;
  }

  public int getMessageCount() {
    return messageCount;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public TextFormat getTextFormat() {
    return textFormat;
  }
}
