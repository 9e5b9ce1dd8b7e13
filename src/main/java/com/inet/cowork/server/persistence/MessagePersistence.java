package com.inet.cowork.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.MessageId;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores all messages.
 *
 * Format of a database entry:
 *
 * <pre>
 * Name: cowork/message/CHANNELID/FIRST4MESSAGEIDIGITS/RESTMESSAGEIDIGITS.msg
 * </pre>
 */
public class MessagePersistence extends TaggedBinaryCodec {

    /**
     * The cache for the messages
     */
    private static final MemoryStoreMap<String, CoWorkMessage> messageCache =
        new MemoryStoreMap<>( 300, true );

    /**
     * The root entry for all messages in persistence. The method
     * #messageEntry() calculates the entry for a message id.
     */
    private final PersistenceEntry messageRoot;

    /**
     * Create the {@link MessagePersistence}
     */
    public MessagePersistence()
    {
        this( Persistence.getInstance().resolve( "cowork/message" ) );
    }

    /**
     * Create the {@link MessagePersistence}.
     *
     * @param messageRoot The root Path for all messages
     */
    MessagePersistence( @Nonnull PersistenceEntry messageRoot )
    {
        super( "MUM", 0 );
        this.messageRoot = messageRoot;
    }

    /**
     * Get the message-id range depending on an reference id and its direction.
     * The method will always return a list. If the reference id is null or not
     * found, the range ends with the latest message of the channel. If the
     * range reaches beyond the folder of the reference, the neighbouring
     * folders are used too.
     *
     * @param channelId The channel id
     * @param referenceId The reference id for the range
     * @param from from message index, depending on reference id
     * @param to to message index, depending on reference id
     * @return a List of messageid from the query (from -> to); can be empty if
     *         the channel has no messages.
     */
    @Nonnull
    public List<GUID> getMessageIdRange( @Nonnull GUID channelId, @Nullable GUID referenceId, int from, int to )
    {
        // Ids are collected in ascending name order; the preceding-folder helpers insert at index
        // 0 so older ids end up in front of those already collected.
        ArrayList<GUID> ids = new ArrayList<>();

        if( referenceId == null )
        {
            List<PersistenceEntry> entries = sortedChildren( messageRoot.resolve( channelId.toString() ) );
            // nothing to do if no messages exist
            if( entries.size() == 0 )
            {
                return ids;
            }

            // without reference the range is taken from the latest messages
            from--;
            for( int i = entries.size() - 1; i >= 0; i-- )
            {
                // Walks the sub-folders newest first; each call takes up to -from entries from the
                // end of one folder and raises from by that folder's message count.
                from = appendPrecedingIds( ids, entries, i, from );
                // A non-negative from means the newest folders held enough messages.
                if( from >= 0 )
                {
                    // enough messages collected
                    break;
                }
            }

            return ids;
        }

        PersistenceEntry persistenceReference = messageEntry( channelId, referenceId );

        @Nonnull
        PersistenceEntry level = persistenceReference.getParent();
        List<PersistenceEntry> levelEntries = sortedChildren( level );
        // indexOf compares entries for equality; a reference that does not exist in its folder
        // yields -1 and falls back to the latest messages.
        int index = levelEntries.indexOf( persistenceReference );
        if( index < 0 )
        {
            return getMessageIdRange( channelId, null, from, to );
        }
        // from and to are offsets relative to the reference, so the slice is [index+from,
        // index+to), clipped to the folder. For example index 5, from -3, to 2 takes entries 2 to
        // 6.
        addMessageIds( ids, 0, levelEntries, index + from, index + to );
        // After this, a negative from is how many more entries are needed from earlier folders.
        from += index;
        // After this, a positive to is how many more entries are needed from later folders.
        to += index - levelEntries.size();

        // The range runs past the reference's four-digit folder, so the neighbouring folders of
        // the channel are scanned in name order.
        if( from < 0 || to > 0 )
        {
            // we need more elements

            PersistenceEntry channelLevel = level.getParent(); // change from sub-folder to parent
            // folder
            levelEntries = sortedChildren( channelLevel );
            // The index of the reference folder among its siblings; the loops step outward from it
            // in both directions.
            index = levelEntries.indexOf( level );
            int maxIndex = levelEntries.size();

            for( int i = index - 1; from < 0 && i >= 0; i-- )
            {
                from = appendPrecedingIds( ids, levelEntries, i, from );
            }
            for( int i = index + 1; to > 0 && i < maxIndex; i++ )
            {
                to = appendFollowingIds( ids, levelEntries, i, to );
            }
        }
        return ids;
    }

    /**
     * Add a range of message-ids to the supplied list from the named entry
     *
     * @param ids the list of messageids to which the entries shall be added
     * @param entries entries descriptions of the channel
     * @param itemIndex item which describes the entry
     * @param from from message index, depending on reference id
     * @return the index for the next required items
     */
    private static int appendPrecedingIds( ArrayList<GUID> ids, List<PersistenceEntry> entries, int itemIndex, int from )
    {
        List<PersistenceEntry> childs = listMessageEntries( entries, itemIndex );
        int count = childs.size();
        // Takes the last -from entries of the folder, placing them before everything already
        // collected. For example 10 messages and from -3 gives entries 7 to 9.
        addMessageIds( ids, 0, childs, count + from, count );
        from += count;
        return from;
    }

    /**
     * Add a range of message-ids to the supplied list from the named entry
     *
     * @param ids the list of messageids to which the entries shall be added
     * @param entries entries descriptions of the channel
     * @param itemIndex item which describes the entry
     * @param to to message index, depending on reference id
     * @return the index for the next required items
     */
    private static int appendFollowingIds( ArrayList<GUID> ids, List<PersistenceEntry> entries, int itemIndex, int to )
    {
        List<PersistenceEntry> childs = listMessageEntries( entries, itemIndex );
        // Appends up to `to` entries from the start of the folder after everything already
        // collected.
        addMessageIds( ids, ids.size(), childs, 0, to );
        to -= childs.size();
        return to;
    }

    /**
     * Get list with all entries which contains messages.
     *
     * @param entries entries descriptions of the channel
     * @param itemIndex item which describes the entry
     * @return list with all entries which contains messages
     */
    @Nonnull
    private static List<PersistenceEntry> listMessageEntries( List<PersistenceEntry> entries, int itemIndex )
    {
        List<PersistenceEntry> childs = sortedChildren( entries.get( itemIndex ) );
        // Only files with the .msg extension count as messages; other children of the folder are
        // ignored.
        childs.removeIf( e -> !e.getName().endsWith( ".msg" ) );
        return childs;
    }

    /**
     * Get the children of the given entry sorted by name.
     *
     * @param folder the parent entry
     * @return the sorted children
     */
    @Nonnull
    private static List<PersistenceEntry> sortedChildren( @Nonnull PersistenceEntry folder )
    {
        List<PersistenceEntry> childs = folder.getChildren();
        // Names are fixed-length id digits, so sorting by name gives id order, which the range
        // logic depends on.
        childs.sort( Comparator.comparing( PersistenceEntry::getName ) );
        return childs;
    }

    /**
     * Add a range of message-ids to the supplied list from the supplied entries
     *
     * @param ids the list of messageids to which the entries shall be added
     * @param index index in the list for the first message
     * @param entries entries descriptions of the channel
     * @param from entry index
     * @param to entry index
     */
    private static void addMessageIds( ArrayList<GUID> ids, int index, List<PersistenceEntry> entries, int from,
                                       int to )
    {
        // Clipping the bounds lets callers pass offsets outside the list; an empty or inverted
        // range adds nothing.
        from = Math.max( 0, from );
        to = Math.min( to, entries.size() );
        for( int i = from; i < to; i++ )
        {
            try
            {
                GUID id = toMessageId( entries.get( i ) );
                // index is advanced after each insert so the block keeps its own order at the
                // insert position.
                ids.add( index++, id );
            }
            catch( IllegalArgumentException e )
            {
                // An entry whose name does not form a valid id is logged and skipped, so the range
                // may come back shorter.
                CoWorkManager.LOGGER.error( e );
            }
        }
    }

    /**
     * The parent folder holds the first four digits of the message id and the
     * file name the remaining digits plus extension.
     *
     * @param entry the file with message data
     * @return the id of the message
     */
    @Nonnull
    private static GUID toMessageId( @Nonnull PersistenceEntry entry )
    {
        String fileName = entry.getName(); // gets rest of the id plus extension
        // Removes the four-character ".msg" extension and joins the folder prefix with the rest of
        // the name, reversing messageEntry.
        return GUID.valueOf( entry.getParent().getName() + fileName.substring( 0, fileName.length() - 4 ) );
    }

    /**
     * Get the message with the given messageId.
     * 
     * @param channelId the channel id
     * @param messageId the message id
     * @return the found message or null.
     */
    @Nullable
    public CoWorkMessage getMessage( @Nonnull GUID channelId, @Nonnull GUID messageId )
    {
        return getMessage( channelId, messageId, true );
    }

    /**
     * Get the message with the given messageId and optionally cache it.
     * 
     * @param channelId the channel id
     * @param messageId the message id
     * @param putToCache if true, the found message putted to the cache
     * @return the found message or null.
     */
    @Nullable
    public CoWorkMessage getMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, boolean putToCache )
    {
        PersistenceEntry messageEntry = messageEntry( channelId, messageId );
        // The cache key is the full entry path, which includes the channel, so equal message ids
        // in different channels do not collide.
        CoWorkMessage msg = messageCache.get( messageEntry.getPath() );
        if( msg == null )
        {
            // Only a message that was found is cached; a missing message is looked up in storage
            // again on every call.
            msg = (CoWorkMessage)readObject( messageEntry, CoWorkMessage.class );

            if( msg != null && putToCache )
            {
                messageCache.put( messageEntry.getPath(), msg );
            }
        }
        return msg;
    }

    /**
     * Save the supplied message in the data store.
     * 
     * @param channelId the channel to which the supplied message belongs
     * @param message the message to be saved
     */
    public void saveMessage( @Nonnull GUID channelId, @Nonnull CoWorkMessage message )
    {
        PersistenceEntry messageEntry = messageEntry( channelId, message.getId() );
        // The cache is updated before the write.
        messageCache.put( messageEntry.getPath(), message );

        writeObject( messageEntry, message );
    }

    /**
     * Update the supplied message in the data store.
     *
     * @param channelId the channel to which the supplied message belongs
     * @param message the message to be saved
     */
    public void updateMessage( @Nonnull GUID channelId, @Nonnull CoWorkMessage message )
    {
        saveMessage( channelId, message );
    }

    /**
     * Delete the message with the given messageId.
     * 
     * @param channelId the channel to which the supplied message belongs
     * @param messageId the id of the message to be deleted
     */
    public void deleteMessage( @Nonnull GUID channelId, @Nonnull GUID messageId )
    {
        PersistenceEntry entry = messageEntry( channelId, messageId );
        entry.deleteValue();
        messageCache.remove( entry.getPath() );
    }

    /**
     * Delete all messages of a channel.
     * 
     * @param channelId the id of the channel to be deleted
     */
    public void deleteChannel( @Nonnull GUID channelId )
    {
        messageRoot.resolve( channelId.toString() ).deleteTree();
        // Message cache keys are paths, so the channel's entries cannot be picked out; the whole
        // shared cache is cleared.
        messageCache.clear();
    }
    
    /**
     * Evict message cache entry
     * @param channelId the channel of the evicted message
     * @param messageId the id of the evicted message; if null the whole cache is cleared
     */
    public void evictMessage(@Nonnull GUID channelId, GUID messageId)
    {
        if(messageId!=null) {
            PersistenceEntry messageEntry = messageEntry( channelId, messageId );
            messageCache.remove( messageEntry.getPath() );
        } else {
            messageCache.clear();
        }
    }

    /**
     * Get an iterator over all message ids.
     * 
     * @return and iterator over all message ids
     */
    @Nonnull
    public Iterator<MessageId> getAllMessageIDs()
    {
        return new Iterator<MessageId>()
        {
            // The +1 skips the separator after the root path.
            private int rootLength = messageRoot.getPath().length() + 1;

            // Matches only channel/prefix/rest.msg paths with a 25-character channel id, a
            // 4-character folder and a 21-character file part; other files are not returned.
            private Iterator<PersistenceEntry> entries = messageRoot.search( //
                "?????????????????????????/????/?????????????????????.msg" ).iterator();

            private MessageId nextId;

            @Override
            public boolean hasNext()
            {
                // Fetches at most one entry ahead; calling hasNext repeatedly does not skip any
                // ids.
                if( nextId == null && entries.hasNext() )
                {
                    PersistenceEntry entry = entries.next();
                    String path = entry.getPath();
                    int offset = rootLength;
                    GUID channelId = GUID.valueOf( path.substring( offset, offset + 25 ) );
                    // The message id is rebuilt from the 4-character folder name and the 21
                    // characters before ".msg", skipping both separators.
                    GUID messageId = GUID.valueOf( path.substring( offset + 26, offset + 30 ) + path.substring( offset + 31, offset + 52 ) );
                    nextId = new MessageId( channelId, messageId );
                    return true;
                }
                return nextId != null;
            }

            @Override
            public MessageId next()
            {
                if( hasNext() )
                {
                    try
                    {
                        return nextId;
                    }
                    finally
                    {
                        // The buffer is cleared after the return value has been taken, so the next
                        // call moves on.
                        nextId = null;
                    }
                }
                throw new NoSuchElementException();
            }
        };
    }

    /**
     * Get the persistence entry of a message.
     * @param channelId The channel
     * @param messageId The message Id
     * @return The entry of the message
     */
    @Nonnull
    private PersistenceEntry messageEntry( @Nonnull GUID channelId, @Nonnull GUID messageId )
    {
        String messageIdString = messageId.toString();
        // The first four id characters become the sub-folder, which limits the number of files
        // held in one folder.
        return messageRoot.resolve( channelId + "/" + messageIdString.substring( 0, 4 ) + "/"
            + messageIdString.substring( 4 ) + ".msg" );
    }
}
