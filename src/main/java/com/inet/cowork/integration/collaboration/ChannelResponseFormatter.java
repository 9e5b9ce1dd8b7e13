/*
 * Turns bot command results into CoWork channel messages: plain text is posted directly, while a
 * title, link and field list are rendered as a card. The constructor takes the channel and user
 * ids from the bot context as GUIDs. For a card, the fields are converted to bold-labelled keys,
 * serialized to JSON, stored as a "card" attachment of the channel, and then posted as a message
 * that carries only that attachment.
 */
package com.inet.cowork.integration.collaboration;

import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.CardAttachment;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes the result of a command for the channel.
 */
public class ChannelResponseFormatter implements BotResponseFormatter {

    private GUID channelId;

    private GUID userId;

    public ChannelResponseFormatter( BotCommandContext context ) {
        this.channelId = GUID.valueOf( context.getChannelId() );
        this.userId = GUID.valueOf( context.getUserId() );
    }

    @Override
    public void formatResponse( String text ) {
        // The message carries only the text; sender, reply and attachment arguments are left null.
        CoWorkManager.getInstance().addMessage( null, channelId, null, null, text, null);
    }

    @Override
    public void formatResponse( String title, String link, List<BotResponseField> fieldData ) {
        List<LocalizedKey> fields = new ArrayList<>();
        for (BotResponseField field : fieldData) {
            String name = field.getLabel();
            BotResponseValue entry = field.getValue();
            String value = entry.getStringValue();
            // Link values become Markdown links, so a value "Docs" with URL u becomes "[Docs](u)";
            // any other value keeps its plain string.
            if (entry instanceof BotResponseLinkValue) {
                value = "[" + value + "](" + ((BotResponseLinkValue)entry).getURL() + ")";
            }
            // The label is wrapped in double asterisks so that it renders bold in the card.
            LocalizedKey key = new LocalizedKey("**"+name+"**", value);
            fields.add(key);
        }

        CardAttachment cardAttachment = new CardAttachment(title,link,fields);

        String cardContent = new Json().toJson(cardAttachment);

        byte[] content = cardContent.getBytes(StandardCharsets.UTF_8);

        // The declared size is the UTF-8 byte count rather than the string length, so it stays
        // correct for non-ASCII card text.
        CoWorkAttachment attachment = CoWorkAttachment.create(null, "card.json", content.length);
        attachment.setType("card");

        InputStream inputStream = new FastByteArrayInputStream(content);
        // The attachment is saved before the message is posted, so the message's attachment id
        // already refers to stored content.
        CoWorkManager.getInstance().saveAttachment( channelId, attachment, inputStream );

        List<GUID> attachments = new ArrayList<>();
        attachments.add( attachment.getId() );
        CoWorkManager.getInstance().addMessage( null, channelId, null, null, null, attachments );
    }
}
