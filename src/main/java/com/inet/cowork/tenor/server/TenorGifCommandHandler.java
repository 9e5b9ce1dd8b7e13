/*
 * Turns a "gif <text>" chat message into a Tenor attachment. It searches Tenor through the proxy
 * service's cached fetch and picks one of up to 50 results at random, preferring mp4 over gif. It
 * caps the preview width at 500 px and saves an empty attachment that carries the media data as
 * properties. It then replaces the original message with one that holds only that attachment. Any
 * failed lookup returns false before anything is saved.
 */
package com.inet.cowork.tenor.server;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.tenor.server.handler.TenorProxyService;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Command handler that searches Tenor for a random matching GIF
 */
@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Picks one image from the given list. Prediction is not a problem here.")
public class TenorGifCommandHandler implements CoWorkCommandHandler
{
    /**
     * One shared generator serves all calls and is only used to choose a result index.
     */
    private static final Random random = new Random();

    /**
     * @see com.inet.cowork.api.commands.CoWorkCommandHandler#handleCommandMessage(GUID, GUID, GUID, String)
     */
    @Override
    public boolean handleCommandMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID userId, @Nonnull String message )
    {
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelId);
        if (channel == null) {
            return false;
        }

        // Both the channel and its team must still exist before any Tenor request is made.
        if (CoWorkManager.getInstance().getTeam(channel.getTeamId()) == null) {
            return false;
        }

        // The trailing space is part of the prefix, so "gif" alone or "gifs cat" is rejected.
        // substring(4) strips exactly "gif ", so "gif funny cat" searches "funny cat".
        if (!message.startsWith("gif ")) {
            return false;
        }
        // skip the command prefix
        String gifText = message.substring(4);

        HashMap<String, String> query = new HashMap<>();
        query.put("q", gifText);
        query.put("limit", "50");
        query.put("media_filter", "gif,gifpreview,mp4");

        // fetchFromTenor adds the API key, locale and content filter itself, and with true it may
        // reuse a cached response. It throws ClientMessageException when no API key is set or
        // Tenor answers with an error code, so those cases do not return false here.
        HashMap<?, ?> response = TenorProxyService.fetchFromTenor("search", query, true);
        if (response == null || response.isEmpty()) {
            return false;
        }
        List<HashMap<?, ?>> results = (List<HashMap<?, ?>>)response.get("results");
        if (results == null || results.isEmpty()) {
            return false;
        }

        // nextInt(size) yields 0 to size-1, so any returned result can be chosen.
        Map<?, ?> result = results.get(random.nextInt(results.size()));
        if (result == null) {
            return false;
        }
        Map<?, ?> formats = (Map<?, ?>)result.get("media_formats");
        if (formats == null) {
            return false;
        }
        // mp4 is preferred. A preview URL is taken from "gifpreview" only in the gif fallback.
        Map<?, ?> fileDescription = (Map<?, ?>)formats.get("mp4");
        String previewUrl = null;
        String type = "mp4";
        if (fileDescription == null) {
            fileDescription = (Map<?, ?>)formats.get("gif");
            type = "gif";

            Map<?, ?> previewDescription = (Map<?, ?>)formats.get("gifpreview");
            if (previewDescription != null) {
                previewUrl = (String)previewDescription.get("url");
            }
        }
        if (fileDescription == null) {
            return false;
        }
        List<?> dims = (List<?>)fileDescription.get("dims");
        if (dims == null) {
            return false;
        }

        // "dims" holds width then height.
        int width = (Integer)dims.get(0);
        int height = (Integer)dims.get(1);
        // Limit the image size to 500px
        if (width > 500) {
            // For 1000x600 the ratio is 2.0, giving 500x300. For 750x500 the ratio is 1.5, and
            // 500/1.5 = 333.3 is rounded up to 334.
            double ratio = (width / 500.0);
            width = 500;
            height = (int)Math.ceil(height / ratio);

        }

        // The attachment has no content: the stored stream is empty, and the media data travels
        // only in the properties.
        CoWorkAttachment attachment = CoWorkAttachment.create( null, "gif.json", 0 );
        attachment.addProperty( "type", type );
        attachment.addProperty( "url", (String)fileDescription.get("url") );
        attachment.addProperty( "tenorId", (String)result.get("id") );
        attachment.addProperty( "previewWidth", String.valueOf(width) );
        attachment.addProperty( "previewHeight", String.valueOf(height) );
        if (!StringFunctions.isEmpty(previewUrl)) {
            attachment.addProperty( "previewurl", previewUrl );
        }
        // The type becomes "tenor.mp4" or "tenor.gif", matching the chosen format.
        attachment.setType( "tenor."+type );
        CoWorkManager.getInstance().saveAttachment( channelId, attachment, new FastByteArrayInputStream( new byte[0] ) );

        List<GUID> attachments = List.of(attachment.getId());
        // The rebuilt message keeps the original ID, user and parent but takes a new timestamp.
        // Its text is null and it holds only the attachment, so the "gif ..." text is replaced.
        CoWorkMessage newMessage = new CoWorkMessage( messageId, userId, CoWorkManager.getInstance().getMessage( channelId, messageId ).getParentId(), null,
                                                    System.currentTimeMillis(), attachments, null );
        CoWorkManager.getInstance().updateMessage(channelId, newMessage);

        // true tells the caller the command was handled.
        return true;
    }

}
