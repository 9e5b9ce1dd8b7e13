/*
 * Serves one attachment of a message addressed by channel, message and attachment IDs in the
 * request path. serveAttachment rejects non-GET requests and resolves the channel through
 * CoWorkWebAPIUtils. It then confirms the message exists, loads the attachment metadata, and
 * writes either that metadata as JSON or the attachment's bytes, depending on the Accept header.
 * Every path writes the response itself and returns null, or throws for a wrong method. The handle
 * override is the entry point and only delegates.
 */
package com.inet.cowork.server.webapi.attachments;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.webapi.CoWorkWebAPIUtils;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * Request handler for a single message attachment. Serves either the attachment's metadata as JSON or its binary
 * content, depending on the Accept header.
 */
@Tag(name = "Attachments", description = "Operations for managing message attachments")
public class AttachmentRequestHandler extends RequestHandlerWithGUIDPathToken<Void, AttachmentsListResponseData.Attachment>
{

  /**
   * Creates a new attachments request handler instance.
   */
  public AttachmentRequestHandler()
  {
    // The ID token following "attachments" arrives as the GUID parameter of handle.
    super( "attachments" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.teams.channels.messages.attachments.id";
  }

  @Override
  public boolean shouldSendJsonResponse()
  {
    // Returns false; serveAttachment writes both the JSON and the binary response itself and
    // always returns null.
    return false;
  }

  @Operation(
      method = "GET",
      summary = "Get attachment by ID",
      description = "Retrieves an attachment by its ID, either as binary data stream or metadata in JSON format based on Accept header",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Attachment retrieved successfully",
              content = {
                  @Content(mediaType = "application/json; charset=utf-8", schema = @Schema(implementation = AttachmentsListResponseData.Attachment.class)),
                  @Content(mediaType = "application/octet-stream", schema = @Schema(type = "string", format = "binary"))
              }
          ),
          @ApiResponse(responseCode = "404", description = "Channel, message or attachment not found")
      }
  )
  public AttachmentsListResponseData.Attachment serveAttachment( HttpServletRequest req, HttpServletResponse resp,
                                                                 @Nullable Void parent, @Nullable GUID id, boolean validateOnly )
                                                                     throws IOException
  {
    if (!"GET".equalsIgnoreCase( req.getMethod() ))
    {
      // A wrong method throws ClientMessageException instead of writing a response directly.
      throw new ClientMessageException( "Only GET is supported for attachments." );
    }

    CoWorkManager manager = CoWorkManager.getInstance();
    // The channel ID is read from the token after "channels" in the path info, not from the
    // parameters.
    GUID channelID = CoWorkWebAPIUtils.getGUIDFromPathInfo( req, "channels" );
    // On null this method returns without writing anything further.
    CoWorkChannel channel = CoWorkWebAPIUtils.checkAndGetChannelIfIsValid( req, resp, channelID );
    if (channel == null)
    {
      return null;
    }

    // The message ID is likewise taken from the token after "messages" in the path.
    GUID messageId = CoWorkWebAPIUtils.getGUIDFromPathInfo( req, "messages" );
    if (messageId == null)
    {
      ResponseWriter.notFound( resp, "The message could not be determined for the given message id." );
      return null;
    }

    // The message is only checked for existence; the attachment lookup below uses the channel ID
    // and the attachment id, not the message.
    CoWorkMessage message = manager.getMessage( channel.getId(), messageId );
    if (message == null)
    {
      ResponseWriter.notFound( resp, "The message could not be determined for the given attachments id." );
      return null;
    }

    // Uses the channel ID parsed from the path rather than channel.getId().
    CoWorkAttachment attachmentMetaData = manager.getAttachmentMetaData( channelID, id);
    if (attachmentMetaData == null)
    {
      ResponseWriter.notFound( resp, "The attachment could not be determined for the id." );
      return null;
    }

    AttachmentsListResponseData.Attachment attachment = AttachmentsListResponseData.Attachment.from(attachmentMetaData);
    if (acceptsJson( req ))
    {
      ResponseWriter.json( resp, attachment );
    }
    else
    {
      // The third argument to setContentDisposition is false only when this parameter equals
      // "true" ignoring case; any other value, or none, gives true.
      String download = req.getParameter( "download" );

      // Try-with-resources closes the stream after serving and tolerates a null resource. When the
      // stream is null nothing is written, and the method still returns null.
      try (InputStream stream = CoWorkManager.getInstance().getAttachmentStream( channelID, id, false ))
        {
          if (stream != null)
            {
              ServletUtils.setContentDisposition( resp, attachmentMetaData.getName(), !"true".equalsIgnoreCase( download ) );
              // The MIME type is derived from the attachment's file name, and the current time is
              // passed as the timestamp argument.
              AngularContentService.serveStaticContent( req, resp, stream, System.currentTimeMillis(),
                      MimeTypes.getMimeType( attachmentMetaData.getName()), true );
            }
        }
    }

    return null;
  }

  private static boolean acceptsJson( HttpServletRequest request )
  {
    // The header is lower-cased so the substring test ignores case; "application/json" may appear
    // anywhere in the list.
    String accept = request.getHeader( "Accept" );
    if ( accept != null)
    {
      return accept.toLowerCase().contains( "application/json" );
    }
    return false;
  }

  @Override
  @Operation(
      method = "GET",
      summary = "Get attachment by ID",
      description = "Retrieves an attachment by its ID, either as binary data stream or metadata in JSON format based on Accept header",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Attachment retrieved successfully",
              content = {
                  @Content(mediaType = "application/json; charset=utf-8", schema = @Schema(implementation = AttachmentsListResponseData.Attachment.class)),
                  @Content(mediaType = "application/octet-stream", schema = @Schema(type = "string", format = "binary"))
              }
          ),
          @ApiResponse(responseCode = "404", description = "Channel, message or attachment not found")
      }
  )
  public Object handle( HttpServletRequest req, HttpServletResponse resp, @Nullable Void parent, @Nullable GUID id,
                        boolean validateOnly ) throws IOException
  {
    // Only delegates to serveAttachment with the same arguments.
    return serveAttachment( req, resp, parent, id, validateOnly );
  }
}
