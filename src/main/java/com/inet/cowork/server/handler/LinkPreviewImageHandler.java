/*
 * Streams the preview image of a link-preview attachment into the servlet response instead of
 * returning a data object. loadLinkPreviewImage reads the channel and attachment ids from the
 * query parameters channel and id, and parses the stored attachment content as JSON into a
 * LinkPreviewAttachment. It then opens a URL connection to the image URL recorded there and copies
 * the image straight to the response. It always returns null; its outcome is only what it wrote to
 * the response.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.LinkPreviewAttachment;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import javax.annotation.SuppressFBWarnings;

/**
 * Handler to load the preview image of a link attachment.
 */
public class LinkPreviewImageHandler extends CoWorkHandler<Void, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Internal data image URLs." )
  public Void handle( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
  {
    return loadLinkPreviewImage( request, response, data );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "cowork.linkpreviewimage";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 2;
  }

  /**
   * @param request {@link HttpServletRequest}
   * @param response {@link HttpServletResponse}
   * @param data null
   * @return void
   * @throws IOException on error
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Internal data image URLs." )
  public Void loadLinkPreviewImage( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
  {
    GUID channelId = GUID.valueOf( request.getParameter( "channel" ) );
    GUID messageOrAttachmentId = GUID.valueOf( request.getParameter( "id" ) );

    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
    // Only an unknown or unavailable channel produces an explicit 404. Every later early return
    // writes nothing and leaves the response empty.
    if( channel == null || !channel.isAvailable() )
    {
      response.sendError( HttpServletResponse.SC_NOT_FOUND, "File not found" );
      return null;
    }

    CoWorkAttachment attachment = CoWorkManager.getInstance().getAttachmentMetaData( channelId, messageOrAttachmentId );
    if( attachment == null )
    {
      return null;
    }

    // Attachments of any other type are ignored, since only linkpreview attachments hold the JSON
    // parsed below.
    if( !"linkpreview".equals( attachment.getType() ) )
    {
      return null;
    }

    // try-with-resources closes the attachment stream on every path, including the early returns
    // inside the block.
    try( InputStream stream = CoWorkManager.getInstance().getAttachmentStream( channelId, messageOrAttachmentId, false ) )
    {
      if( stream == null )
      {
        return null;
      }

      Json json = new Json();
      LinkPreviewAttachment linkPreviewAttachment = json.fromJson( stream, LinkPreviewAttachment.class );
      if( linkPreviewAttachment == null )
      {
        return null;
      }

      String imageUrl = linkPreviewAttachment.getImageUrl();
      if( imageUrl == null )
      {
        return null;
      }

      // A malformed URL or an unreachable host raises an IOException (MalformedURLException is a
      // subclass), which propagates out of this method.
      URLConnection con = new URL( imageUrl ).openConnection();

      try( InputStream imageStream = con.getInputStream() )
      {
        if( imageStream != null )
        {
          // The attachment's name is used for the content disposition, and the content type comes
          // from the remote server's response. The current time is passed as the modification
          // time, together with a 30-day duration of 2,592,000,000 ms.
          ServletUtils.setContentDisposition( response, attachment.getName(), true );
          AngularContentService.serveStaticContent( request, response, imageStream, System.currentTimeMillis(), con.getContentType(),
                                                    TimeUnit.DAYS.toMillis( 30 ) );
        }
      }
    }
    return null;
  }

}
