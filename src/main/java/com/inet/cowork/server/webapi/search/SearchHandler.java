/*
 * Handles a POST message search. It validates the JSON body, then asks CoWorkSearch for enough IDs
 * to cover the offset, the page size and one extra. It then cuts the requested page out of that
 * list and converts it into entries with SearchResponseData.from. The extra ID only decides where
 * the page ends; it is never returned.
 */
package com.inet.cowork.server.webapi.search;

import com.inet.cowork.api.model.MessageId;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sub request handler for message search via the public REST API.
 */
@Tag(name = "Search", description = "Message search operations")
public class SearchHandler extends RequestHandlerBase<SearchRequestData, SearchResponseData> {

  /**
   * Registers the handler under the path segment "search".
   */
  public SearchHandler() {
    super("search");
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.search";
  }

  @Operation(
      method = "POST",
      summary = "Search messages",
      description = "Searches for messages across all accessible channels using a CoWork search phrase containing text, fields, "
          + "message IDs, or message links. Supports pagination and text format options.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Search results retrieved successfully",
              content = @Content(schema = @Schema(implementation = SearchResponseData.class))),
          @ApiResponse(responseCode = "400", description = "Invalid search parameters (empty query, invalid message count or offset)")
      }
  )
  public SearchResponseData searchMessages(
      @Nonnull HttpServletRequest request,
      @Nonnull HttpServletResponse response,
      @Nullable SearchRequestData data,
      @Nonnull List<String> pathTokens,
      boolean checkOnly) throws IOException {
    // A null body means the JSON was missing or could not be mapped onto SearchRequestData.
    if (data == null) {
      throw new ClientMessageException("No input was given or the JSON was incorrect. Please check the documentation for the correct JSON format of this request.");
    }
    if (StringFunctions.isEmpty(data.getQuery())) {
      throw new ClientMessageException("No query or an empty query was given.");
    }
    // A count of zero or less is rejected, so every accepted page asks for at least one message.
    if (data.getMessageCount() <= 0) {
      throw new ClientMessageException("Your requested messageCount must be greater than zero.");
    }
    if (data.getStartOffset() < 0) {
      throw new ClientMessageException("Your requested startOffset must be greater or equal than zero.");
    }

    // request one more than needed to detect whether more results are available
    Set<MessageId> list = CoWorkSearch.getInstance().searchMessages(data.getQuery(), data.getStartOffset() + data.getMessageCount() + 1);
    // The set is copied into a list so that a sub-range can be taken, and the list keeps the set's
    // iteration order.
    List<MessageId> resultList = new ArrayList<>(list);
    // Example: with offset 5 and count 10, 16 IDs are requested, and getting all 16 back means
    // more exist beyond this page.
    boolean moreAvailable = resultList.size() > data.getStartOffset() + data.getMessageCount();
    int start = data.getStartOffset();
    // The offset shifts the fetched window: with count 10 and offset 5,
    // at most entries 5 to 14 are returned.
    int end = moreAvailable ? start + data.getMessageCount() : resultList.size();

    // Math.min keeps the range valid when fewer results exist than the offset. For example, with
    // offset 5 and only 3 hits, end is 3 and subList(3, 3) returns an empty page.
    return SearchResponseData.from(resultList.subList(Math.min(start, end), end), data.getTextFormat());
  }

  @Operation(
      method = "POST",
      summary = "Search messages",
      description = "Searches for messages across all accessible channels using a CoWork search phrase containing text, fields, "
          + "message IDs, or message links. Supports pagination and text format options.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Search results retrieved successfully",
              content = @Content(schema = @Schema(implementation = SearchResponseData.class))),
          @ApiResponse(responseCode = "400", description = "Invalid search parameters (empty query, invalid message count or offset)")
      }
  )
  public Object handle(
      @Nonnull HttpServletRequest request,
      @Nonnull HttpServletResponse response,
      @Nullable SearchRequestData data,
      @Nonnull List pathTokens,
      boolean checkOnly) throws IOException {
    // Passes the untyped path-token list on unchanged; searchMessages does not read it.
    return searchMessages(request, response, data, pathTokens, checkOnly);
  }
}
