package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.MessageId;
import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom cache for messages. In essence this simulates a cache always returning an entry because the Iterator always returns all entries in
 * the database.
 */
class MessageDataCache extends AbstractSearchDataCache<GUID>
{

  /**
   * Its listeners receive channel-to-message mappings as the message iterator advances.
   */
  private ChannelSearchCache channelCache;

  /**
   * the channel index used to look up the channel of a message
   */
  private IndexSearchEngine<GUID> searchEngine;

  /**
   * Constructs a new messageSearchCache for the tags from the given message
   *
   * @param searchEngine the channel index used to look up the channel of a message
   * @param channelCache the data cache of the channel index
   */
  MessageDataCache( IndexSearchEngine<GUID> searchEngine, ChannelSearchCache channelCache )
  {
    this.searchEngine = searchEngine;
    this.channelCache = channelCache;
  }

  /**
   * Internal method for testing access.
   *
   * @return listeners from superclass
   */
  @Override
  protected SearchDataCacheChangeListener<GUID>[] getListeners()
  {
    return super.getListeners();
  }

  /**
   * Returns the message search entry with the given data, associated with the msgId key.
   *
   * @param msgId the id of the message to return as a SearchDataMap, is needed to find the entry in the ChannelIndex
   * @return The search entry of the given message
   */
  @Nullable
  public Map<String, Object> getEntry( @Nonnull GUID msgId )
  {
    SearchCommand command = new SearchCommand( "msgid", SearchCondition.SearchTermOperator.Equals, msgId );
    Set<GUID> channelIds = searchEngine.simpleSearch( command );
    // A message not yet in the channel index yields no entry, so it is left out of indexing.
    if( channelIds.isEmpty() )
    {
      return null;
    }
    GUID channelId = channelIds.iterator().next();
    // A message deleted since indexing also yields null.
    CoWorkMessage message = CoWorkManager.getInstance().getMessage( channelId, msgId, false );
    if( message != null )
    {
      return new MessageSearchEntry( channelId, message );
    }
    return null;
  }

  /**
   * Supports creating an iterator over all mapped values in this search data cache. This iterator only returns the msgId
   *
   * @return An iterator yielding the msgIds in this cache.
   */
  @Override
  public Iterator<GUID> iterator()
  {
    // Each call starts a new pass over every message in the database.
    return new Iterator<GUID>() {
      /**
       * An iterator over the IDs of all messages
       */
      private Iterator<MessageId> messageIdIterator = CoWorkManager.getInstance().getAllMessageIDs();

      /**
       * If this messageCache contains more entries
       *
       * @return if there is another message
       */
      @Override
      public boolean hasNext()
      {
        return messageIdIterator.hasNext();
      }

      /**
       * returns the ID of the next message and notifies the listeners of the channel cache about it
       *
       * @return the ID of the next message
       */
      public GUID nextMessageId()
      {
        if( messageIdIterator.hasNext() )
        {
          MessageId next = messageIdIterator.next();
          GUID channelId = next.getChannelId();
          GUID messageId = next.getMessageId();
          //send Change in listeners
          Map<String, Object> entry = Collections.singletonMap( "msgid", messageId.toString() );
          // Side effect: every step of the iterator adds a msgid entry under the channel to the
          // channel index, which is how a reindex fills that index. Calling next without consuming
          // the results still produces these events.
          for( SearchDataCacheChangeListener<GUID> listener : channelCache.getListeners() )
          {
            listener.entryAdded( channelId, entry );
          }
          return messageId;
        }
        // Keeps the Iterator contract when next is called after the end.
        throw new NoSuchElementException();
      }

      /**
       * returns the ID of the next message
       *
       * @return the ID of the next message
       */
      @Override
      public GUID next()
      {
        return nextMessageId();
      }

    };
  }

  /**
   * Method to return the entry belonging to the passed key.
   *
   * @param cacheKey only an object but will be cast to the necessary GUID-type
   * @return the value of the entry belonging to the cacheKey argument
   * @throws ClassCastException if cacheKey is not of type GUID
   */
  @Nullable
  @Override
  public Map getCacheEntry( @Nonnull Object cacheKey )
  {
    // A non-GUID key throws ClassCastException.
    return getEntry( (GUID)cacheKey );
  }
}
