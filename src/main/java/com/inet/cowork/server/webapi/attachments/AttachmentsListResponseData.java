package com.inet.cowork.server.webapi.attachments;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Response data for the message attachments list GET endpoint.
 */
@JsonData
@Schema(description = "List of attachments associated with a message")
public class AttachmentsListResponseData extends ArrayList<AttachmentsListResponseData.Attachment>
{

  /**
   * Instances come only from the from factory, so an empty list always means that a message exists
   * but has no attachment ids.
   */
  private AttachmentsListResponseData()
  {

  }

  /**
   * Metadata of the attachment
   */
  @JsonData
  @Schema(description = "Metadata for a message attachment")
  public static class Attachment
  {
    /**
     * ID of the attachment
     */
    @Schema(description = "Unique identifier of the attachment")
    private GUID id;

    /**
     * Name of the attachment
     */
    @Schema(description = "Name of the attachment file")
    private String name;

    /**
     * Properties of the attachment
     */
    @Schema(description = "Additional properties of the attachment")
    private HashMap<String, String> properties;

    /**
     * Creates a Attachment instance from the specified CoWorkAttachment.
     *
     * @param attachmentMetaData the meta data of the attachment
     * @return a new Attachment instance
     */
    public static Attachment from( CoWorkAttachment attachmentMetaData)
    {
      Attachment result = new Attachment();
      result.id = attachmentMetaData.getId();
      result.name = attachmentMetaData.getName();
      // The properties are copied into a new HashMap, so later changes to the response do not
      // reach the metadata object. This throws if getProperties returns null.
      result.properties = new HashMap<>(attachmentMetaData.getProperties());
      return result;
    }
  }

  /**
   * Creates an instance of AttachmentsListResponseData based on the provided message.
   *
   * @param message the message object from which to extract the list of attachment ids
   * @param channel the channel of the message
   * @return a new AttachmentsListResponseData instance or null if message is null
   */
  public static AttachmentsListResponseData from( CoWorkMessage message, CoWorkChannel channel )
  {
    // A null message gives null rather than an empty list. Callers must tell "no message" apart
    // from "no attachments".
    if (message == null)
    {
      return null;
    }

    AttachmentsListResponseData responseData = new AttachmentsListResponseData();

    List<GUID> attachmentsList = message.getAttachmentsIds();
    // A null id list leaves the response empty.
    if (attachmentsList != null)
    {
      CoWorkManager coWorkManager = CoWorkManager.getInstance();
      // There is one metadata lookup per id, in message order. If an id has no metadata,
      // Attachment.from receives null and throws.
      responseData.addAll( attachmentsList.stream().map( attachmentID ->
              Attachment.from( coWorkManager.getAttachmentMetaData( channel.getId(), attachmentID ) )
          ).collect( Collectors.toList() ));
    }

    return responseData;
  }
}
