package com.inet.cowork.server.search;

import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.search.SearchDataCacheChangeListener;

import java.util.Collections;

/**
 * Adds, updates or deletes entries in {@link CoWorkSearch} when a message has been changed.
 */
public class MessageSearchUpdater
{

    /**
     * Adds a message into the tag and text searches.
     *
     * @param channelId The channel id where the message is added in.
     * @param newMessage The new message.
     */
    public void messageAdded( GUID channelId, CoWorkMessage newMessage )
    {
        GUID msgId = newMessage.getId();
        CoWorkSearch coWorkSearch = CoWorkSearch.getInstance();

        for( SearchDataCacheChangeListener listener : coWorkSearch.getChannelDataCache().getListeners() )
        {
            // The channel cache records each message id as a child entry of its channel, so
            // channel-based filters can map a message back to its channel.
            listener.entryAdded( channelId, Collections.singletonMap( "msgid", msgId.toString() ) );
        }

        MessageSearchEntry entry = new MessageSearchEntry( channelId, newMessage );
        for( SearchDataCacheChangeListener listener : coWorkSearch.getMessageDataCache().getListeners() )
        {
            // The entry is built once and shared by all listeners, so its lazily computed text and
            // mentions are parsed only once.
            listener.entryAdded( msgId, entry );
        }

        // CoWorkSearch is notified after all listeners have seen the new entry.
        coWorkSearch.messageEntryAdded( entry );
    }

    /**
     * Update an existing message in the tag and text searches.
     *
     * @param channelId The channel id where the message is changed in.
     * @param newMessage The new message text.
     * @param message The old message.
     */
    public void messageChanged( GUID channelId, CoWorkMessage newMessage, CoWorkMessage message )
    {
        // This compares references, not GUID values, so it only holds when both messages share the
        // same id instance.
        assert ( newMessage.getId().equals( message.getId() ) );
        GUID msgId = newMessage.getId();

        MessageSearchEntry newValue = new MessageSearchEntry( channelId, newMessage );
        MessageSearchEntry oldValue = new MessageSearchEntry( channelId, message );
        // Only the message cache is told about the change; the channel cache keeps its msgid entry
        // because the channel does not change.
        for( SearchDataCacheChangeListener listener : CoWorkSearch.getInstance().getMessageDataCache().getListeners() )
        {
            listener.entryChanged( msgId, oldValue, newValue );
        }
    }

    /**
     * Remove an existing message from the tag and text searches.
     * <p>
     * Note: This method is only called before the actual delete case.
     *
     * @param channelId The channel id of the message to delete
     * @param oldMessage The old message.
     */
    public void beforeMessageDeleted( GUID channelId, CoWorkMessage oldMessage )
    {
        GUID msgId = oldMessage.getId();
        CoWorkSearch coWorkSearch = CoWorkSearch.getInstance();
        // Must run while the message still exists, because the listeners receive the old values to
        // remove.
        for( SearchDataCacheChangeListener listener : coWorkSearch.getChannelDataCache().getListeners() )
        {
            listener.entryRemoved( channelId, Collections.singletonMap( "msgid", msgId.toString() ) );
        }

        // The old entry is rebuilt from the message, so its text and mentions reflect the state
        // just before deletion.
        MessageSearchEntry oldValue = new MessageSearchEntry( channelId, oldMessage );
        for( SearchDataCacheChangeListener listener : coWorkSearch.getMessageDataCache().getListeners() )
        {
            listener.entryRemoved( msgId, oldValue );
        }

    }
}
