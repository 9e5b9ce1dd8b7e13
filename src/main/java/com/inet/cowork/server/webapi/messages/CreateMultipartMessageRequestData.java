/*
 * Describes the multipart/form-data request body for the API schema only; the shown handlers name
 * it in annotations and never read its fields.
 */
package com.inet.cowork.server.webapi.messages;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonData
@Schema(description = "Multipart message upload. Send the message payload in the 'json' part " +
    "and add one binary part per attachment as attachment0, attachment1, and so on, " +
    "matching the order of json.attachments.")
public class CreateMultipartMessageRequestData {

  @Schema(description = "JSON message payload with the same structure as the application/json request body.")
  private CreateMessageRequestData json;

  /**
   * Only the first binary part is declared; further parts follow the same naming, matched by
   * position in json.attachments.
   */
  @Schema(description = "Binary content of the first attachment listed in json.attachments. " +
      "Additional files are sent as attachment1, attachment2, and so on.",
      type = "string", format = "binary")
  private String attachment0;

  private CreateMultipartMessageRequestData() {
  }

}
