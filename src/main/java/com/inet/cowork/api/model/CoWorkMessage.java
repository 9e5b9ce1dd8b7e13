package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.cowork.server.CoWorkMarkDownExtension;
import com.inet.cowork.server.CoWorkMarkDownHelper;
import com.inet.editor.HtmlConverter;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * A message in a channel: text in markdown, attachments and reactions.
 */
@JsonData
public class CoWorkMessage
{
    /**
     * The kind of a message.
     */
    public enum MessageType
    {
        /** written by a user or a bot */
        NORMAL,
        /** written by the server, e.g. when the members of a channel change */
        SYSTEM
    }

    /**
     * One user that has given a reaction.
     */
    @JsonData
    public static class ReactionEntry
    {
        private GUID userId;

        private long timestamp;

        /**
         * for de-serialization
         */
        private ReactionEntry()
        {
        }

        /**
         * Creates a new instance.
         * 
         * @param userId the reacting user, null for the bot
         * @param timestamp the time of the reaction
         */
        public ReactionEntry( @Nullable GUID userId, long timestamp )
        {
            this.userId = userId;
            this.timestamp = timestamp;
        }

        /**
         * @return the reacting user, null for the bot
         */
        @Nullable
        public GUID getUserId()
        {
            return userId;
        }

        /**
         * @return the time of the reaction
         */
        public long getTimestamp()
        {
            return timestamp;
        }
    }

    /** the last time used for a message id, so ids of one server never repeat a time */
    private static final AtomicLong                          LAST_TIME = new AtomicLong();

    private GUID                                             id;

    private GUID                                             userId;

    private MessageType                                      type;

    private GUID                                             parentId;

    private String                                           text;

    private long                                             created;

    private long                                             modified;

    private List<GUID>                                       attachmentsIds;

    /**
     * A LinkedHashMap keeps the reactions in the order they were first given.
     */
    private LinkedHashMap<String, Set<ReactionEntry>>        reactions;

    /**
     * for de-serialization
     */
    private CoWorkMessage()
    {
    }

    /**
     * Creates a new message, created now.
     * 
     * @param userId the author, null for the bot
     * @param text the text in markdown
     */
    public CoWorkMessage( @Nullable GUID userId, String text )
    {
        // The clock is read once and modified is copied from created, so a new message has equal
        // times. The time in the id may be later than created when ids are made faster than once
        // per millisecond.
        this( generateSortableGuid(), userId, MessageType.NORMAL, null, text, System.currentTimeMillis(), 0, null, null );
        this.modified = this.created;
    }

    /**
     * Creates a changed copy of a message, modified now.
     * 
     * @param id the id of the message
     * @param userId the author, null for the bot
     * @param parentId the message this one answers, or null
     * @param text the text in markdown
     * @param created the creation time
     * @param attachmentIds the ids of the attachments, or null
     * @param reactions the reactions, or null
     */
    public CoWorkMessage( GUID id, @Nullable GUID userId, @Nullable GUID parentId, String text, long created, @Nullable List<GUID> attachmentIds,
                          @Nullable LinkedHashMap<String, Set<ReactionEntry>> reactions )
    {
        // Keeps the given creation time and sets modified to now.
        this( id, userId, MessageType.NORMAL, parentId, text, created, System.currentTimeMillis(), attachmentIds, reactions );
    }

    /**
     * Creates a message with all values.
     * 
     * @param id the id of the message
     * @param userId the author, null for the bot or the system
     * @param type the kind of the message
     * @param parentId the message this one answers, or null
     * @param text the text in markdown
     * @param created the creation time
     * @param modified the time of the last change
     * @param attachmentIds the ids of the attachments, or null
     * @param reactions the reactions, or null
     */
    public CoWorkMessage( GUID id, @Nullable GUID userId, MessageType type, @Nullable GUID parentId, String text, long created, long modified,
                          @Nullable List<GUID> attachmentIds, @Nullable LinkedHashMap<String, Set<ReactionEntry>> reactions )
    {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.parentId = parentId;
        this.text = text;
        this.created = created;
        this.modified = modified;
        this.attachmentsIds = attachmentIds;
        this.reactions = reactions;
    }

    /**
     * Generates a new id whose string form sorts by time: 9 base-36 digits of the time in milliseconds, then 16 random base-36 digits.
     * 
     * @return the new id with 25 characters
     */
    public static GUID generateSortableGuid()
    {
        // Strictly increasing within this JVM. With last at 1000 and the clock at 1000 or 990, the
        // time is 1001. With the clock at 1005, it is 1005.
        long time = LAST_TIME.updateAndGet( last -> Math.max( last + 1, System.currentTimeMillis() ) );
        StringBuilder id = new StringBuilder( Long.toString( time, 36 ) );
        // Current times have 8 base-36 digits. Padding to 9 keeps the string order equal to the
        // time order up to 36^9 ms, over 3,000 years.
        while( id.length() < 9 )
        {
            id.insert( 0, '0' );
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // 16 random digits, about 82 bits, keep ids apart when servers create them in the same
        // millisecond. Long.toString and forDigit both give lowercase, so all 25 characters are
        // 0-9 or a-z.
        while( id.length() < 25 )
        {
            id.append( Character.forDigit( random.nextInt( 36 ), 36 ) );
        }
        return GUID.valueOf( id.toString() );
    }

    /**
     * @return the id of the message
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the author, null for the bot or the system
     */
    @Nullable
    public GUID getUserId()
    {
        return userId;
    }

    /**
     * @return the kind of the message
     */
    public MessageType getType()
    {
        // A message stored without a type reads as NORMAL. isSystemMessage checks the field, so
        // null is not SYSTEM either.
        return type == null ? MessageType.NORMAL : type;
    }

    /**
     * @return true if the server has written the message
     */
    public boolean isSystemMessage()
    {
        return type == MessageType.SYSTEM;
    }

    /**
     * @return the message this one answers, or null
     */
    @Nullable
    public GUID getParentId()
    {
        return parentId;
    }

    /**
     * @param parentId the message this one answers, or null
     */
    public void setParentId( @Nullable GUID parentId )
    {
        this.parentId = parentId;
    }

    /**
     * @return the text in markdown
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the text without markdown, with mentions and emojis as plain text
     */
    public String getPlainText()
    {
        // Empty or null text gives "" without calling the converters.
        return StringFunctions.isEmpty( text ) ? "" : HtmlConverter.html2text( CoWorkMarkDownExtension.plainEmojiConverter.convert( text ) );
    }

    /**
     * @return the text as HTML; a command is highlighted, other text converted from markdown
     */
    public String getFormattedText()
    {
        if( StringFunctions.isEmpty( text ) )
        {
            return "";
        }
        String command = CoWorkMarkDownHelper.highlightCommand( text );
        // Compared by identity: getting back the same String means no command, so the markdown
        // converter runs. Any other instance is taken as highlighted.
        return command != text ? command : CoWorkMarkDownExtension.defaultConverter.convert( text );
    }

    /**
     * @return the creation time
     */
    public long getCreated()
    {
        return created;
    }

    /**
     * @return the time of the last change
     */
    public long getModified()
    {
        return modified;
    }

    /**
     * @return the ids of the attachments, or null
     */
    @Nullable
    public List<GUID> getAttachmentsIds()
    {
        return attachmentsIds;
    }

    /**
     * @param attachmentsIds the ids of the attachments
     */
    public void setAttachmentsIds( List<GUID> attachmentsIds )
    {
        this.attachmentsIds = attachmentsIds;
    }

    /**
     * @return the reactions: reaction (emoji short name) to the reacting users, or null
     */
    @Nullable
    public LinkedHashMap<String, Set<ReactionEntry>> getReactions()
    {
        return reactions;
    }

    /**
     * Adds the reaction of a user, or removes it if the user has already given it.
     * 
     * @param reaction the reaction (emoji short name)
     * @param userId the reacting user, null for the bot
     * @return true if the reaction was added, false if removed
     */
    public synchronized boolean toggleReaction( String reaction, @Nullable GUID userId )
    {
        // Synchronized on the message. null means no reaction yet, and the map is only created on
        // the first toggle.
        if( reactions == null )
        {
            reactions = new LinkedHashMap<>();
        }
        // ReactionEntry has no equals, so the set does not stop duplicates. The user's entry is
        // found by userId instead.
        Set<ReactionEntry> users = reactions.computeIfAbsent( reaction, key -> new LinkedHashSet<>() );
        // Objects.equals also matches null, so the bot's reaction toggles like a user's.
        if( users.removeIf( entry -> Objects.equals( entry.getUserId(), userId ) ) )
        {
            if( users.isEmpty() )
            {
                // A reaction without users is dropped, so no empty entry stays in the map.
                reactions.remove( reaction );
            }
            return false;
        }
        // Toggling twice gives the same users back, but the user moves to the end of the set with
        // a new timestamp.
        users.add( new ReactionEntry( userId, System.currentTimeMillis() ) );
        return true;
    }
}
