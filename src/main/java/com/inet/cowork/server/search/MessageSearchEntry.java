/*
 * Exposes one chat message as a read-only map of search fields, computed on demand from the
 * message and its channel id. get switches on the key name and reads the message, the attachment
 * metadata or the parent message through CoWorkManager. The "text" and "mention" values come from
 * one lazy pass in getPlainText that fills both cached fields, so "mention" must run that pass
 * before it returns. entrySet builds a snapshot of five fields once and reuses it afterwards.
 */
package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.server.CoWorkMarkDown;
import com.inet.id.GUID;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.lib.util.StringFunctions;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A map as search entry result.
 *
 * @see #getPlainText()
 */
class MessageSearchEntry extends AbstractMap<String, Object>
{
    /**
     * Shared by every entry; the static block below adds the CoWork markdown extension once,
     * before any parser uses these options.
     */
    private static final MarkDownParserOptions parserOptions = new MarkDownParserOptions();

    static
    {
        parserOptions.setExtension( CoWorkMarkDown.EXTENSION );
    }

    private final GUID channelId;
    private final CoWorkMessage message;
    /**
     * Cached plain text; null until getPlainText first runs, and set only at the end of that run.
     */
    private String text;
    /**
     * Stays null when the text has no extension tokens and there is no parent author, so
     * get("mention") can return null rather than an empty set.
     */
    private HashSet<String> mentions;
    private Set<Entry<String, Object>> entries;

    /**
     * @param channelId the channel id of the message
     * @param message the message to search in
     */
    MessageSearchEntry( @Nonnull GUID channelId, @Nonnull CoWorkMessage message )
    {
        this.channelId = channelId;
        this.message = message;
    }

    @Override
    public Object get( Object key )
    {
        // A key that is not a String fails the cast, and a null key makes the string switch throw
        // NullPointerException.
        switch( (String)key )
        {
            case "text" :
                return getPlainText();
            case "time" :
                return message.getCreated();
            case "from" :
                return message.getUserId();
            case "attachment" :
                List<GUID> attachmentsIds = message.getAttachmentsIds();
                if( attachmentsIds == null )
                {
                    return null;
                }
                CoWorkManager manager = CoWorkManager.getInstance();
                // Attachments whose metadata lookup returns null are skipped, and two attachments
                // with the same name appear once in the result.
                HashSet<String> attachmentNames = new HashSet<>();
                for( GUID attachmentId : attachmentsIds )
                {
                    CoWorkAttachment attachment = manager.getAttachmentMetaData( channelId, attachmentId );
                    if( attachment != null )
                    {
                        attachmentNames.add( attachment.getName() );
                    }
                }
                return attachmentNames;
            case "mention" :
                // fill mentions by calling getPlainText()
                getPlainText();
                return mentions;
            case "parent" :
                GUID parent = message.getParentId();
                return parent;
        }
        return null;
    }

    @Override
    public boolean containsKey( Object key )
    {
        return false;
    }

    /**
     * Extract the plain text from the message.
     * 
     * @return text without any markdown tags
     */
    private @Nonnull String getPlainText()
    {
        if( this.text == null )
        {
            StringBuilder sb = new StringBuilder();
            String messageText = message.getText();
            // Empty text skips tokenizing but still reaches the parent check below, so a reply
            // without text still gets its parent's author as a mention.
            if( !StringFunctions.isEmpty( messageText ) )
            {
                MarkDownParser parser = new MarkDownParser( messageText, parserOptions );
                for( MarkDownToken token : parser.tokenize() )
                {
                    switch( token.getType() )
                    {
                        // Only the contents of Text tokens are kept, joined with no separator
                        // between them; every other token type adds nothing to the text.
                        case Text :
                            sb.append( token.toString() );
                            break;
                        case Extension1 :
                            // extension tokens carry the mention as replacement text
                            if( mentions == null )
                            {
                                mentions = new HashSet<>();
                            }
                            mentions.add( token.getReplaceText() );
                            break;
                        default :
                            break;
                    }
                }
            }

            // a reply mentions the author of its parent message
            GUID parent = this.message.getParentId();
            if( parent != null )
            {
                CoWorkManager manager = CoWorkManager.getInstance();
                CoWorkMessage parentEntry = manager.getMessage( this.channelId, parent );
                if( parentEntry != null )
                {
                    GUID userId = parentEntry.getUserId();
                    if( userId != null )
                    {
                        if( mentions == null )
                        {
                            mentions = new HashSet<>();
                        }
                        // Parent author ids get the "@user:" prefix, e.g. author id X is stored as
                        // "@user:X"; the set collapses a repeat of the same string.
                        mentions.add( "@user:" + userId );
                    }
                }
            }
            // Assigned only after every step above has succeeded, so an exception leaves text null
            // and the next call repeats the whole pass.
            this.text = sb.toString();
        }

        return this.text;
    }

    @Override
    public Set<Entry<String, Object>> entrySet()
    {
        if( entries == null )
        {
            // Set.of gives an immutable set; entries may still hold null values, such as a null
            // attachment list. "parent" is answered by get but not listed here.
            entries = Set.of( new SimpleEntry<>( "text", get( "text" ) ),
                              new SimpleEntry<>( "time", get( "time" ) ),
                              new SimpleEntry<>( "from", get( "from" ) ),
                              new SimpleEntry<>( "attachment", get( "attachment" ) ),
                              new SimpleEntry<>( "mention", get( "mention" ) ) );
        }
        return entries;
    }
}
