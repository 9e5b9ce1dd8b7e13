/*
 * Carries the body of a message create or update request: the text and optional attachment
 * descriptions, which the message handlers read.
 */
package com.inet.cowork.server.webapi.messages;

import com.inet.annotations.JsonData;
import com.inet.cowork.server.data.CoWorkAttachmentDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@JsonData
@Schema(description = "Request data for creating a new message")
public class CreateMessageRequestData {

  @Schema(description = "Content of the message to be sent", example = "Hello, this is a new message!")
  private String text;

  @Schema(description = "List of attachment descriptions to be included with the message. " +
      "For multipart/form-data uploads, provide matching binary parts named " +
      "attachment0, attachment1, and so on in the same order.")
  private List<CoWorkAttachmentDescription> attachments;

  /**
   * The shown code never constructs this class; it only reads instances handed in as request data.
   */
  private CreateMessageRequestData() {
  }

  /**
   * @return the message text.
   */
  public String getText() {
    return text;
  }

  /**
   * @return the attachments to the message.
   */
  public List<CoWorkAttachmentDescription> getAttachments() {
    // May be null; MessagesHandler treats null differently from an empty list when the text is
    // empty.
    return attachments;
  }

}
