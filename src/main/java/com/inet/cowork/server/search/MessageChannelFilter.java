package com.inet.cowork.server.search;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Predicate to filter messages by channel.
 */
class MessageChannelFilter implements Predicate<GUID>
{

  /**
   * The search engine to use.
   */
  private final IndexSearchEngine<GUID> searchEngine;

  /**
   * Channel IDs a message must belong to; an empty set makes every message fail the filter.
   */
  private final Set<GUID> channelIds;

  /**
   * Creates a new filter for the given channels.
   *
   * @param searchEngine The search engine where the message index is in.
   * @param channelIds the IDs of the channels to filter
   */
  MessageChannelFilter( @Nonnull IndexSearchEngine<GUID> searchEngine, @Nonnull Set<GUID> channelIds )
  {
    this.searchEngine = searchEngine;
    this.channelIds = channelIds;
  }

  /**
   * Test whether the message with the given GUID belongs to one of the channels defined by {@link #channelIds}.
   *
   * @param messageId The id of the message to test for.
   * @return {@code true} if the message fits filter, {@code false} otherwise.
   */
  public boolean matchesChannel( GUID messageId )
  {
    // The channel index uses msgid as its primary tag and the channel ID as its entry key, so this
    // lookup returns the channel of the message.
    SearchCommand command = new SearchCommand( "msgid", SearchCondition.SearchTermOperator.Equals, messageId );
    Set<GUID> result = searchEngine.simpleSearch( command );
    // A message not yet mapped to a channel is treated as outside every channel.
    if( result.isEmpty() )
    {
      return false;
    }
    // Each message is expected to map to exactly one channel, so only the first result is used.
    GUID channelId = result.iterator().next();
    return channelIds.contains( channelId );
  }

  /**
   * Test whether the message with the given GUID belongs to one of the channels defined by {@link #channelIds}.
   *
   * @param guid The id of the message to test for.
   * @return {@code true} if the message fits filter, {@code false} otherwise.
   */
  @Override
  public boolean test( GUID guid )
  {
    return matchesChannel( guid );
  }
}
