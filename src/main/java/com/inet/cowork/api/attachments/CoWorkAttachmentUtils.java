/*
 * Builds client HTML previews for stored card, link-preview and markdown attachments, and stores
 * multipart uploads from a message request with clamped preview sizes. It also derives preview
 * metadata after storage: scaled images for image files and a capped text excerpt for plain text
 * files. It also turns http and https links found in a message into link-preview attachments, each
 * posted as its own message. All reading and writing of attachment data, metadata and messages
 * goes through the CoWorkManager singleton. The type constants stored on each attachment select
 * the branch taken in getPreviewHtml and updateMetaDataForPreview, and readPreviewText serves both
 * the full markdown read and the 50 KiB text excerpt.
 */
package com.inet.cowork.api.attachments;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.server.CoWorkMarkDownExtension;
import com.inet.cowork.server.CoWorkMarkDownHelper;
import com.inet.cowork.server.LinkPreviewLoader;
import com.inet.cowork.server.data.CoWorkAttachmentDescription;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.PreviewGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utils class for attachments
 */
@InternalApi
public class CoWorkAttachmentUtils
{
    // attachment types
    public static final String TYPE_FILE = "file";
    /**
     * Assigned by updateMetaDataForPreview to text-previewable files that are not markdown; only
     * this type gets the previewText and previewTextLineCount properties.
     */
    public static final String TYPE_TEXT = "text";
    /**
     * The upload path sets this for any image mime type, while updateMetaDataForPreview uses it
     * for every image type except exactly image/gif.
     */
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_GIF = "gif";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_MARKDOWN = "markdown";
    public static final String TYPE_CARD = "card";
    /**
     * Attachments of this type hold a LinkPreviewAttachment serialized as UTF-8 JSON under the
     * name linkpreview.json, written by createLinkPreviews and read back by getPreviewHtml.
     */
    public static final String TYPE_LINKPREVIEW = "linkpreview";

    /**
     * Create an HTML string for a preview that can be used in the client
     *
     * @param channelId The channel id to which the attachment belongs
     * @param coWorkAttachment The attachment to generate the preview HTML for
     * @param markdwonFormatter The formatter to convert markdown to HTML
     * @return The HTML string for the preview
     * @throws IOException If there is an error while reading the attachment data
     */
    public static String getPreviewHtml( GUID channelId, CoWorkAttachment coWorkAttachment,
                                         MarkDown2Html markdwonFormatter ) throws IOException
    {
        // create the preview from the stored attachment data
        switch( coWorkAttachment.getType() )
        {
            // The stored data is JSON deserialized into a CardAttachment, rendered as a title div
            // plus an optional two-column field table.
            case TYPE_CARD:
                try( InputStream data = CoWorkManager.getInstance().getAttachmentStream( channelId, coWorkAttachment.getId(), false ) )
                {
                    // A missing data stream yields null instead of an exception, so the caller
                    // gets no preview HTML; try-with-resources still closes nothing because the
                    // resource is null.
                    if( data == null )
                    {
                        return null;
                    }
                    CardAttachment attachment = new Json().fromJson( data, CardAttachment.class );
                    String url = attachment.getUrl();
                    String title = attachment.getTitle();
                    List<LocalizedKey> fields = attachment.getFields();

                    StringBuilder sb = new StringBuilder();
                    sb.append( "<div class=\"coworkattachmentcard\">" );
                    sb.append( "<div class=\"cardtitle\">" );
                    if( !StringFunctions.isEmpty( url ) )
                    {
                        // With a non-empty URL the title is wrapped in markdown link syntax, e.g.
                        // title Build becomes [Build](url), so the formatter emits an anchor;
                        // without a URL the title is converted alone.
                        sb.append( markdwonFormatter.convert( "[" + title + "](" + url + ")" ) );
                    }
                    else
                    {
                        sb.append( markdwonFormatter.convert( title ) );
                    }
                    sb.append( "</div>" );
                    // With a null or empty field list the card is only the title div.
                    if( fields != null && !fields.isEmpty() )
                    {
                        sb.append( "<table class=\"cardfields\">\n" );
                        for( LocalizedKey field : fields )
                        {
                            sb.append( "<tr class=\"cardfield\">\n" );
                            sb.append( "<td class=\"cardfieldlabel\">" );
                            // Each LocalizedKey fills one table row: its key is the label column
                            // and its display name the value column.
                            String labelText = field.getKey();
                            String label = CoWorkMarkDownHelper.highlightCommand( labelText );
                            // Identity comparison: only when highlightCommand returns the very
                            // same String instance is the text run through the markdown formatter;
                            // a different instance is appended as returned.
                            if( label == labelText )
                            {
                                try
                                {
                                    // If conversion throws anything, label keeps the raw text and
                                    // the row is still written, so one bad field never aborts the
                                    // whole card.
                                    label = markdwonFormatter.convert( labelText );
                                }
                                catch( Throwable e )
                                {
                                    // catch VirtualMachineError and others. Throw no exception here
                                    CoWorkManager.LOGGER.error( "Error formatting card attachment label: '" + labelText + "'" );
                                    CoWorkManager.LOGGER.error( e );
                                }
                            }
                            sb.append( label );
                            sb.append( "</td>\n" );

                            sb.append( "<td class=\"cardfieldvalue\">" );
                            String descriptionText = field.getDisplayName();
                            String description = CoWorkMarkDownHelper.highlightCommand( descriptionText );
                            // Same rule as for the label: converted only if highlightCommand
                            // returned the identical instance, and the raw text is kept when
                            // conversion fails.
                            if( description == descriptionText )
                            {
                                try
                                {
                                    description = markdwonFormatter.convert( descriptionText );
                                }
                                catch( Throwable e )
                                {
                                    // catch VirtualMachineError and others. Throw no exception here
                                    CoWorkManager.LOGGER.error( "Error formatting card attachment description: '" + descriptionText + "'" );
                                    CoWorkManager.LOGGER.error( e );
                                }
                            }
                            sb.append( description );
                            sb.append( "</td>\n" );
                            sb.append( "</tr>\n" );
                        }
                        sb.append( "</table>" );
                    }
                    sb.append( "</div>" );

                    return sb.toString();
                }
            // Link previews are built from the stored JSON with every text value HTML-encoded
            // rather than run through the markdown formatter.
            case TYPE_LINKPREVIEW:
                try( InputStream data = CoWorkManager.getInstance().getAttachmentStream( channelId, coWorkAttachment.getId(), false ) )
                {
                    if( data == null )
                    {
                        return null;
                    }
                    LinkPreviewAttachment attachment = new Json().fromJson( data, LinkPreviewAttachment.class );
                    String url = attachment.getUrl();
                    String title = attachment.getTitle();
                    String siteName = attachment.getSiteName();
                    String description = attachment.getDescription();
                    String imageUrl = attachment.getImageUrl();
                    int imageWidth = attachment.getImageWidth();
                    int imageHeight = attachment.getImageHeight();

                    StringBuilder sb = new StringBuilder();
                    sb.append( "<div class=\"coworkattachmentlinkpreview\">" );
                    if( !StringFunctions.isEmpty( imageUrl ) )
                    {
                        sb.append( "<div class=\"linkpreviewimage\">" );
                        // With both stored dimensions positive, the image is sized and fetched
                        // through the cowork.linkpreviewimage method by channel and attachment id;
                        // otherwise the remote image URL is used directly, HTML-encoded, without
                        // size attributes.
                        if( imageWidth > 0 && imageHeight > 0 )
                        {
                            sb.append( "<img width=\"" ).append( imageWidth ).append( "\" height=\"" ).append( imageHeight ).
                              append( "\" src=\"?method=cowork.linkpreviewimage&channel=" ).append( channelId.toString() ).
                              append( "&id=" ).append( coWorkAttachment.getId() ).append( "\">" );
                        }
                        else
                        {
                            sb.append( "<img src=\"" ).append( StringFunctions.encodeHTML( imageUrl ) ).append( "\">" );
                        }
                        sb.append( "</div>" );
                    }
                    sb.append( "<div class=\"linkpreviewdetails\">" );
                    if( !StringFunctions.isEmpty( siteName ) )
                    {
                        sb.append( "<div class=\"sitename\">" ).append( StringFunctions.encodeHTML( siteName ) ).append( "</div>" );
                    }
                    sb.append( "<div class=\"linktitle\">" );
                    if( !StringFunctions.isEmpty( url ) )
                    {
                        // URL and title are encoded before going into the href attribute and the
                        // anchor body; the link opens in a new browsing context.
                        sb.append( "<a href=\"" ).append( StringFunctions.encodeHTML( url ) ).append( "\" target=\"_blank\">" ).append( StringFunctions.encodeHTML( title ) ).append(
                            "</a>" );
                    }
                    else
                    {
                        sb.append( StringFunctions.encodeHTML( title ) );
                    }
                    sb.append( "</div>" );
                    if( !StringFunctions.isEmpty( description ) )
                    {
                        sb.append( "<div class=\"linkdescription\">" );
                        sb.append( StringFunctions.encodeHTML( description ) );
                        sb.append( "</div>" );
                    }
                    sb.append( "</div>" );
                    sb.append( "</div>" );
                    return sb.toString();
                }
            // A threshold of -1 makes readPreviewText read the whole stored file, so markdown
            // previews are never cut, unlike the 50 KiB text excerpt.
            case TYPE_MARKDOWN:
                try( InputStream data = CoWorkManager.getInstance().getAttachmentStream( channelId, coWorkAttachment.getId(), false ) )
                {
                    if( data == null )
                    {
                        return null;
                    }
                    return markdwonFormatter.convert( readPreviewText( data, -1 ) );
                }
        }
        // Every other type, including file, text, image, gif and video, has no HTML preview here
        // and yields null.
        return null;
    }

    /**
     * Create an HTML string for a preview that can be used in the client. Use the default conversion with highlighting.
     *
     * @param channelId The channel id to which the attachment belongs
     * @param coWorkAttachment The attachment to generate the preview HTML for
     * @return The HTML string for the preview
     * @throws IOException If there is an error while reading the attachment data
     */
    public static String getPreviewHtml( GUID channelId, CoWorkAttachment coWorkAttachment ) throws IOException
    {
        // Delegates with CoWorkMarkDownExtension.defaultConverter as the formatter.
        return getPreviewHtml( channelId, coWorkAttachment, CoWorkMarkDownExtension.defaultConverter );
    }

    /**
     * Save the attachments from an HTTP request and add the meta data
     *
     * @param channelId The channel id where to attach the data
     * @param attachments The list of attachment descriptions
     * @param request The request of the message
     * @return List of attachments saved (meta data to uuid of data file) or null if there is no attachment in that request
     */
    public static List<GUID> saveAttachmentsForRequest( GUID channelId, List<CoWorkAttachmentDescription> attachments, HttpServletRequest request )
    {
        // Stays null when there are no descriptions; otherwise the list gets one id per
        // description in order, or the method throws.
        List<GUID> savedAttachmentIds = null;
        if( attachments != null && !attachments.isEmpty() )
        {
            savedAttachmentIds = new ArrayList<>();

            // Descriptions map to parts by position: the i-th description reads part attachmenti.
            // The post-increment means partCount - 1 is the current index inside the loop; the
            // third description reads attachment2, and errors report 2.
            int partCount = 0;
            CoWorkManager coWork = CoWorkManager.getInstance();
            for( CoWorkAttachmentDescription desc : attachments )
            {
                try
                {
                    Part attachPart = request.getPart( "attachment" + partCount++ );
                    // A missing part aborts the remaining descriptions; attachments saved by
                    // earlier iterations stay saved.
                    if( attachPart == null )
                    {
                        throw new ClientMessageException( "Attachment with the message part name 'attachment" + (partCount - 1)
                                + "' could not be found." );
                    }
                    try( InputStream dataStream = attachPart.getInputStream() )
                    {
                        // Name comes from the client description but size from the uploaded part.
                        CoWorkAttachment att = CoWorkAttachment.create( null, desc.getName(), attachPart.getSize() );
                        // The mime type is derived from the file name only, not from the uploaded
                        // bytes.
                        String mimeType = MimeTypes.getMimeType( att.getName() );
                        // Preview size and image or video type are set only when the client sent
                        // both dimensions positive; otherwise the attachment keeps whatever type
                        // create gave it.
                        if( desc.getPreviewWidth() > 0 && desc.getPreviewHeight() > 0 )
                        {
                            int previewWidth = desc.getPreviewWidth();
                            int previewHeight = desc.getPreviewHeight();
                            // The ratio is taken before clamping so both bounds keep the original
                            // aspect ratio.
                            float ratio = ((float)previewWidth) / previewHeight;

                            // adjust if bigger than max size
                            if( previewWidth > 500 )
                            {
                                // Clamps to at most 500 by 500. E.g. 600x1000, ratio 0.6: width
                                // becomes 500 and height floor(500 / 0.6) = 833; the second check
                                // then sets height 500 and width floor(500 * 0.6) = 300.
                                previewWidth = 500;
                                previewHeight = (int)Math.floor( 500 / ratio );
                            }
                            if( previewHeight > 500 )
                            {
                                previewHeight = 500;
                                previewWidth = (int)Math.floor( 500 * ratio );
                            }

                            // For mime types that are neither image nor video the type is
                            // unchanged, but the preview size properties are still stored.
                            if( mimeType.startsWith( "image/" ) )
                            {
                                att.setType( TYPE_IMAGE );
                            }
                            if( mimeType.startsWith( "video/" ) )
                            {
                                att.setType( TYPE_VIDEO );
                            }
                            att.addProperty( "previewWidth", String.valueOf( previewWidth ) );
                            att.addProperty( "previewHeight", String.valueOf( previewHeight ) );
                        }
                        // save the data
                        coWork.saveAttachment( channelId, att, dataStream );
                        // Ids are collected in the same order as the descriptions and parts.
                        savedAttachmentIds.add( att.getId() );
                    }
                }
                catch( ClientMessageException e )
                {
                    // forward any error text
                    throw e;
                }
                catch( Throwable e )
                {
                    // Any other failure is logged and rethrown as a ClientMessageException naming
                    // the part index, with the original message appended after a space when
                    // present.
                    CoWorkManager.LOGGER.error( e );
                    // forward any error text together with the default text
                    String message = e.getMessage() != null ? " " + e.getMessage() : "";
                    throw new ClientMessageException( "Attachment with the message part name 'attachment" + (partCount - 1)
                            + "' could not be added." + message );
                }
            }
        }
        return savedAttachmentIds;
    }

    /**
     * Update the attachment meta data if mime type is image or text for preview.
     *
     * @param channelId The id off the channel
     * @param coWorkAttachment The attachment where to update the meta data
     * @throws IOException If there was an I/O error while reading the attachments data
     */
    public static void updateMetaDataForPreview( GUID channelId, CoWorkAttachment coWorkAttachment ) throws IOException
    {
        CoWorkManager coWork = CoWorkManager.getInstance();

        // check or make an image preview if necessary
        String mimeType = MimeTypes.getMimeType( coWorkAttachment.getName() );
        // The lowercased name feeds the case-sensitive suffix checks in isTextPreviewable and
        // isMarkdownFile, so FILE.LOG and notes.MD are still detected.
        String lowerCaseName = coWorkAttachment.getName().toLowerCase();
        if( mimeType.startsWith( "image/" ) )
        {
            // The generator gets a supplier that reopens the stored stream, the mime subtype as
            // format (png from image/png) and 500 as the size bound.
            PreviewGenerator.ImagePreview previewImage = PreviewGenerator.generatePreviewImage(
                () -> coWork.getAttachmentStream( channelId, coWorkAttachment.getId(), false ), mimeType.substring( "image/".length() ), 500 );

            // A null result leaves the attachment untouched and persists nothing.
            if( previewImage != null )
            {
                coWorkAttachment.setType( "image/gif".equals( mimeType ) ? TYPE_GIF : TYPE_IMAGE );
                coWorkAttachment.addProperty( "previewWidth", String.valueOf( previewImage.getWidth() ) );
                coWorkAttachment.addProperty( "previewHeight", String.valueOf( previewImage.getHeight() ) );
                // Metadata is written before the preview bytes; preview data is stored only when
                // the generator actually produced a separate image.
                coWork.updateAttachmentMetaData( channelId, coWorkAttachment );
                if( previewImage.hasPreviewImage() )
                {
                    coWork.saveAttachmentPreview( channelId, coWorkAttachment, new ByteArrayInputStream( previewImage.getData() ) );
                }
            }
        }
        else if( coWorkAttachment.getSize() > 0 && (TYPE_FILE.equals( coWorkAttachment.getType() ) || TYPE_TEXT.equals(
            coWorkAttachment.getType() ) || TYPE_MARKDOWN.equals( coWorkAttachment.getType() )) && isTextPreviewable( mimeType, lowerCaseName ) )
        {
            // shortened preview for big text files
            boolean metaDataChanged = false;
            // check type
            boolean isMarkdown = isMarkdownFile( mimeType, lowerCaseName );
            // Reached only for non-empty file, text or markdown attachments whose mime type or
            // .log name is text-previewable; a markdown match wins, so a .md file becomes
            // markdown, not text.
            String type = isMarkdown ? TYPE_MARKDOWN : TYPE_TEXT;
            // metaDataChanged collects every change so metadata is written at most once, and not
            // at all when type and properties already fit.
            if( !type.equals( coWorkAttachment.getType() ) )
            {
                // type changed
                coWorkAttachment.setType( type );
                metaDataChanged = true;
            }

            // Text excerpts are read only for text type and only while either property is missing,
            // so repeated calls do not reread the file; markdown gets none, since getPreviewHtml
            // reads it in full.
            if( TYPE_TEXT.equals( type )
                    && (coWorkAttachment.getProperty( "previewText" ) == null || coWorkAttachment.getProperty( "previewTextLineCount" ) == null) )
            {
                try( InputStream attachmentStream = coWork.getAttachmentStream( channelId, coWorkAttachment.getId(), false ) )
                {
                    if( attachmentStream != null )
                    {
                        // max preview text is 50k
                        String previewText = readPreviewText( attachmentStream, 50 * 1024 );

                        // previewText holds at most about 50 KiB of the file, plus the cut notice
                        // when truncated.
                        coWorkAttachment.addProperty( "previewText", previewText );
                        // String.split drops trailing empty strings, so "a\nb\n" counts 2 lines; a
                        // cut excerpt also counts the lines of the appended notice.
                        coWorkAttachment.addProperty( "previewTextLineCount", String.valueOf( previewText.split( "\n" ).length ) );
                        metaDataChanged = true;
                    }
                }
            }

            if( metaDataChanged )
            {
                coWork.updateAttachmentMetaData( channelId, coWorkAttachment );
            }
        }
    }

    /**
     * Check the text message for any URLs that should be prerendered.
     *
     * @param clientId The id of the own client
     * @param channelId The channelId where to add it
     * @param message The channel message to check
     */
    public static void createLinkPreviews( String clientId, GUID channelId, CoWorkMessage message )
    {
        String text = message.getText();
        if( text == null || text.isBlank() )
        {
            return;
        }
        // Parsing uses CoWorkMarkDownExtension.defaultExtension, the same extension object
        // referenced for the default converter setup.
        MarkDownParserOptions options = new MarkDownParserOptions();
        options.setExtension( CoWorkMarkDownExtension.defaultExtension );
        MarkDownParser parser = new MarkDownParser( text, options );
        List<MarkDownToken> allTokens = (List<MarkDownToken>)parser.tokenize();
        for( MarkDownToken token : allTokens )
        {
            if( token.getType() == MarkDownTokenType.Hyperlink )
            {
                String url = token.toString();
                if( StringFunctions.isEmpty( url ) || !(url.toLowerCase().startsWith( "http://" ) || url.toLowerCase().startsWith( "https://" ) ) )
                {
                    continue;
                }
                // prerender link
                LinkPreviewAttachment previewAttachment = LinkPreviewLoader.loadPreview( url );
                // A null result from LinkPreviewLoader skips the link. Each accepted link, even a
                // repeated URL, creates its own attachment and its own new message.
                if( previewAttachment != null )
                {
                    Json json = new Json();
                    // The JSON is encoded as UTF-8 and its byte length becomes the attachment
                    // size.
                    byte[] data = json.toJson( previewAttachment ).getBytes( StandardCharsets.UTF_8 );
                    CoWorkAttachment att = CoWorkAttachment.create( null, "linkpreview.json", data.length );
                    att.setType( TYPE_LINKPREVIEW );
                    CoWorkManager.getInstance().saveAttachment( channelId, att, new FastByteArrayInputStream( data ) );
                    // add new chat message for the attachment
                    List<GUID> attachments = new ArrayList<>();
                    attachments.add( att.getId() );
                    // The new message carries the original message's user id and only the preview
                    // attachment, passing null for the two arguments between them.
                    CoWorkManager.getInstance().addMessage( clientId, channelId, message.getUserId(), null, null, attachments );
                }
            }
        }
    }

    private static boolean isTextPreviewable( String mimeType, String fileName )
    {
        // Text types, anything starting with application/json, or a .log name qualify; the name is
        // expected lowercased by the caller.
        return mimeType.startsWith( "text/" )
                || mimeType.startsWith( "application/json" )
                || fileName.endsWith( ".log" );
    }

    private static boolean isMarkdownFile( String mimeType, String fileName )
    {
        // The mime check ignores case, but the suffix checks rely on a lowercased name.
        return "text/markdown".equalsIgnoreCase( mimeType )
                || fileName.endsWith( ".md" )
                || fileName.endsWith( ".markdown" );
    }

    /**
     * Reads 1 KiB chunks and checks the threshold after each write, so output can pass it by up to
     * 1023 bytes; with 50 * 1024 a stream of full chunks stops after exactly 50 reads.
     */
    private static String readPreviewText( InputStream is, long previewThresholdAt ) throws IOException
    {
        // reads the whole stream if the threshold is not positive
        byte[] data = new byte[1024];
        int length;
        try( FastByteArrayOutputStream out = new FastByteArrayOutputStream( 50 * 1024 ) )
        {
            while( (length = is.read( data )) != -1 )
            {
                out.write( data, 0, length );
                if( previewThresholdAt > 0 && out.size() >= previewThresholdAt )
                {
                    break;
                }
            }

            // The collected bytes are decoded as UTF-8.
            String previewText = new String( Arrays.copyOf( out.toByteArray(), out.size() ), StandardCharsets.UTF_8 );
            // Whenever the threshold is positive and reached, the cut notice from the CoWorkI18n
            // server messages is appended after a line containing three dots.
            if( previewThresholdAt > 0 && out.size() >= previewThresholdAt )
            {
                // end text
                previewText += "\n...\n";
                previewText += CoWorkI18n.MSG_SERVER.getMsg( "cowork.attachment.textpreview.cutted" );
            }
            return previewText;
        }
    }

}
