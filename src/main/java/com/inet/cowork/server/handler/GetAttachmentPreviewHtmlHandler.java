/*
 * Serves the HTML preview of a stored attachment to the client. handle delegates to
 * loadAttachmentPreviewHtml, which resolves the channel and attachment ids from the request data.
 * It checks that the channel exists and is available and that the attachment has the type
 * markdown, then wraps the HTML built by CoWorkAttachmentUtils in a response object. Every
 * rejection is raised as a ClientMessageException, so nothing is written to the servlet response
 * directly.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.CoWorkAttachmentUtils;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.GetAttachmentPreviewHtmlRequest;
import com.inet.cowork.server.data.GetAttachmentPreviewHtmlResponse;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to load the attachment preview html.
 */
public class GetAttachmentPreviewHtmlHandler extends CoWorkHandler<GetAttachmentPreviewHtmlRequest, GetAttachmentPreviewHtmlResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public GetAttachmentPreviewHtmlResponse handle( HttpServletRequest request, HttpServletResponse response, GetAttachmentPreviewHtmlRequest data ) throws IOException
  {
    return loadAttachmentPreviewHtml( request, response, data );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "cowork.getattachmentpreviewhtml";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * @param request {@link HttpServletRequest}
   * @param response {@link HttpServletResponse}
   * @param data {@link GetAttachmentPreviewHtmlRequest}
   * @return the {@link GetAttachmentPreviewHtmlResponse}
   * @throws IOException on error
   */
  public GetAttachmentPreviewHtmlResponse loadAttachmentPreviewHtml( HttpServletRequest request, HttpServletResponse response,
                                                                     GetAttachmentPreviewHtmlRequest data ) throws IOException
  {
    // Both ids arrive as strings in the request data and are converted to GUIDs before any lookup.
    GUID channelId = GUID.valueOf( data.getChannelId() );
    GUID messageOrAttachmentId = GUID.valueOf( data.getAttachmentId() );

    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
    // A channel that exists but is not available is rejected in exactly the same way as a missing
    // one.
    if( channel == null || !channel.isAvailable() )
    {
      throw new ClientMessageException( "File not found" );
    }

    CoWorkAttachment attachment = CoWorkManager.getInstance().getAttachmentMetaData( channelId, messageOrAttachmentId );
    if(attachment == null)
    {
      // This is the same message as for a missing channel, so the client cannot tell whether the
      // channel or the attachment was not found.
      throw new ClientMessageException( "File not found" );
    }

    // Only attachments whose type is exactly the string markdown get a preview. Comparing from the
    // literal means a null type raises no exception and is rejected like any other type.
    if( !"markdown".equals( attachment.getType() ) )
    {
      throw new ClientMessageException( "Preview html is not supported for this attachment type" );
    }

    String previewHtml = CoWorkAttachmentUtils.getPreviewHtml( channelId, attachment );
    return new GetAttachmentPreviewHtmlResponse( previewHtml );
  }

}
