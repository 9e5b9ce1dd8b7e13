/*
 * Lists the attachments of one message as a JSON-ready list of metadata entries. listAttachments
 * rejects non-GET requests and needs the message ID from the parent path token. It resolves the
 * channel from the request path, confirms the message exists in that channel, then builds the
 * result with AttachmentsListResponseData.from. A token after "attachments" is handed to
 * AttachmentRequestHandler, installed as the generic handler.
 */
package com.inet.cowork.server.webapi.attachments;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Request handler listing the attachments of a message. Requests for a single attachment are passed on to the
 * AttachmentRequestHandler.
 */
@Tag(name = "Attachments", description = "Operations for managing message attachments")
public class AttachmentsListRequestHandler extends RequestHandler.WithParentPathToken<Void, AttachmentsListResponseData, GUID>
{
  /**
   * Creates a new attachments request handler instance.
   */
  public AttachmentsListRequestHandler()
  {
    // Path token of this endpoint; the message ID comes from the token before it.
    super( "attachments" );

    // That handler re-reads the channel and message IDs from the path itself.
    this.setGenericRequestHandler( new AttachmentRequestHandler() );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.teams.channels.messages.attachments";
  }

  @Operation(
      method = "GET",
      summary = "List message attachments",
      description = "Retrieves a list of attachments for a specific message in a channel",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "List of attachments retrieved successfully",
              content = @Content(schema = @Schema(implementation = AttachmentsListResponseData.class))
          ),
          @ApiResponse(responseCode = "404", description = "Channel or message not found")
      }
  )
  public AttachmentsListResponseData listAttachments( HttpServletRequest req, HttpServletResponse resp,
                                                      @Nullable Void parent, @Nullable GUID messageId, boolean validateOnly )
                                                          throws IOException
  {
    // A wrong method throws ClientMessageException rather than writing a response.
    if (!"GET".equalsIgnoreCase( req.getMethod() ))
    {
      throw new ClientMessageException( "Only GET is supported for listing message attachments." );
    }

    // A missing parent GUID is answered with not found before any lookup is made.
    if (messageId == null)
    {
      ResponseWriter.notFound( resp, "Message ID is missing." );
      return null;
    }

    CoWorkManager manager = CoWorkManager.getInstance();
    // The channel ID is read from the token after "channels"; an invalid channel ends with a null
    // result and nothing more written here.
    GUID channelID = CoWorkWebAPIUtils.getGUIDFromPathInfo( req, "channels" );
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( req, resp, channelID );
    if (channel == null)
    {
      return null;
    }

    // The lookup uses the resolved channel's own ID.
    CoWorkMessage message = manager.getMessage( channel.getId(), messageId );
    if (message == null)
    {
      ResponseWriter.notFound( resp, "Message is not available." );
      return null;
    }

    // A message whose attachment ID list is null yields an empty list. Otherwise each ID is mapped
    // in order to its metadata entry, so two IDs give two entries.
    return AttachmentsListResponseData.from( message, channel );
  }

  @Override
  @Operation(
      method = "GET",
      summary = "List message attachments",
      description = "Retrieves a list of attachments for a specific message in a channel",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "List of attachments retrieved successfully",
              content = @Content(schema = @Schema(implementation = AttachmentsListResponseData.class))
          ),
          @ApiResponse(responseCode = "404", description = "Channel or message not found")
      }
  )
  public Object handle( HttpServletRequest req, HttpServletResponse resp, @Nullable Void parent,
                        @Nullable GUID messageId, boolean validateOnly ) throws IOException
  {
    // Only delegates to listAttachments with the same arguments.
    return listAttachments( req, resp, parent, messageId, validateOnly );
  }
}
