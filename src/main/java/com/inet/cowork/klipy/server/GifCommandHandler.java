/*
 * Turns a chat message that starts with "gif " into a gif message. The rest of the text goes to
 * KlipyProxyMethod.fetchFromApi as a search query, and one random result's mp4 is chosen, or its
 * gif plus gif preview when no mp4 exists. A content-less attachment is saved whose properties
 * carry everything the client needs to show it, and the original message is then overwritten so it
 * holds only that attachment. A missing API key or a failed fetch propagates as the exception
 * fetchFromApi throws, not as false.
 */
package com.inet.cowork.klipy.server;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.klipy.server.handler.KlipyProxyMethod;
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
 * Handles the "gif" command: searches Klipy for the given text and replaces the command message with a randomly
 * picked gif from the results. If nothing is found, the message is kept as is.
 *
 */
@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Picks one image from the given list. Prediction is not a problem here.")
public class GifCommandHandler implements CoWorkCommandHandler
{

    /**
     * One shared generator, used only to pick an index into the result list.
     */
    private static final Random random = new Random();

    /**
     * @see CoWorkCommandHandler#handleCommandMessage(GUID, GUID, GUID, String)
     */
    @Override
    public boolean handleCommandMessage(@Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID channelMemberId, @Nonnull String text)
    {
        // Case-sensitive and needs the trailing space, so "gif" alone or "GIF cats" is not treated
        // as the command.
        if (!text.startsWith("gif "))
        {
            return false; // no gif command
        }

        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelId);
        if (channel == null)
        {
            return false;
        }

        if (CoWorkManager.getInstance().getTeam(channel.getTeamId()) == null)
        {
            return false;
        }

        final HashMap<String, String> parameters = new HashMap<>();
        // Everything after the prefix, including further spaces, becomes the query; "gif " yields
        // an empty query.
        parameters.put("q", text.substring("gif ".length())); // write the search string
        parameters.put("limit", "50"); // fetch up to 50 entries
        parameters.put("media_filter", "gif,gifpreview,mp4"); // announce interest in a gif, a gif preview and a mp4

        // Cached lookup: the same query and locale can return the same result list from the cache,
        // but the random pick below still varies.
        HashMap<?, ?> response = KlipyProxyMethod.fetchFromApi("search", parameters, true);

        if (response == null || response.isEmpty())
        {
            return false;
        }

        List<?> list = (List<?>)response.get("results");
        if (list == null || list.isEmpty())
        {
            return false;
        }

        // The list is non-empty here, so nextInt(size) is valid and yields 0 to size-1; with 50
        // results any of the 50 can be picked.
        Map<?, ?> gif = (Map<?, ?>)list.get(random.nextInt(list.size()));
        if (gif == null)
        {
            return false;
        }

        Map<?, ?> mediaFormats = (Map<?, ?>)gif.get("media_formats");
        if (mediaFormats == null)
        {
            return false;
        }

        // mp4 is preferred. previewurl is only ever filled in the gif fallback, so mp4 attachments
        // carry no preview address.
        Map<?, ?> gifMedia = (Map<?, ?>)mediaFormats.get("mp4");
        String previewurl = null;
        String type = "mp4";
        if (gifMedia == null)
        {
            // fall back to the gif format with its preview image
            gifMedia = (Map<?, ?>)mediaFormats.get("gif");
            type = "gif";
            Map<?, ?> preview = (Map<?, ?>)mediaFormats.get("gifpreview");
            if (preview != null)
            {
                previewurl = (String)preview.get("url");
            }
        }
        if (gifMedia == null)
        {
            return false;
        }

        List<?> dims = (List<?>)gifMedia.get("dims");
        if (dims == null)
        {
            return false;
        }

        // dims is read as [width, height] Integers.
        int width = ((Integer)dims.get(0)).intValue();
        int height = ((Integer)dims.get(1)).intValue();

        // limit the preview width to 500, keep aspect ratio
        if (width > 500)
        {
            double scale = width / 500.0;
            width = 500;
            height = (int)Math.ceil(height / scale);
        }

        // set up the picture attachment
        CoWorkAttachment attachment = CoWorkAttachment.create(null, "gif.json", 0);
        attachment.addProperty("type", type);
        attachment.addProperty("url", (String)gifMedia.get("url"));
        attachment.addProperty("klipyId", (String)gif.get("id"));
        attachment.addProperty("previewWidth", String.valueOf(width));
        attachment.addProperty("previewHeight", String.valueOf(height));
        if (!StringFunctions.isEmpty(previewurl))
        {
            attachment.addProperty("previewurl", previewurl);
        }
        // The attachment type becomes "klipy.mp4" or "klipy.gif", matching the type property.
        attachment.setType("klipy." + type); //$NON-NLS-1$
        CoWorkManager.getInstance().saveAttachment(channelId, attachment, new FastByteArrayInputStream(new byte[0]));

        // set up the gif message
        List<GUID> attachmentIds = List.of(attachment.getId());
        // Reuses the existing message id and parent, with null text and a new timestamp, so
        // updateMessage replaces the typed command with the attachment in place.
        CoWorkMessage message = new CoWorkMessage(messageId, channelMemberId, CoWorkManager.getInstance().getMessage(channelId, messageId).getParentId(), null,
                System.currentTimeMillis(), attachmentIds, null);
        CoWorkManager.getInstance().updateMessage(channelId, message);
        return true;

    }
}
