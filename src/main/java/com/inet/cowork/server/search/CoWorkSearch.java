package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.MessageId;
import com.inet.cowork.server.CoWorkMarkDownExtension;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IdType;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides access to the search entry point for CoWork. The search contains 2 indices that relate to one
 * another: one index that maps the IDs of the CoWork channels to the IDs of their messages and one that contains all
 * the messages, that may or may not be found by the search fields of the message index.
 */
public class CoWorkSearch
{

  /**
   * Matches a whole whitespace- or pipe-delimited token containing /channel/<25 chars>/message/<25
   * chars> and captures the message ID, so a pasted link searches by that ID.
   */
  private static final Pattern messageLinkPattern =
      Pattern.compile( "(?<![^\\s|])[^\\s|]*/channel/[0-9a-z]{25}/message/([0-9a-z]{25})[^\\s|]*", Pattern.CASE_INSENSITIVE );

  /**
   * instance of this class
   */
  private static CoWorkSearch instance;

  /**
   * the index used for searching through message content
   */
  @Nonnull
  private final IndexSearchEngine<GUID> messageSearchEngine =
      new IndexSearchEngine<>( "coworkmessage", null, true, IdType.series( GUID.class ), false );

  /**
   * the index that maps the channel IDs to the IDs of their messages
   */
  @Nonnull
  private final IndexSearchEngine<GUID> channelSearchEngine = new IndexSearchEngine<GUID>( "coworkchannel", null, true, GUID.class )
  {
    // A channel reindex replays every message ID via the message cache iterator, and the message
    // index is reindexed after it so its channel lookups see the new mapping.
    @Override
    public void reIndex() throws IOException
    {
      super.reIndex();
      messageSearchEngine.reIndexAsync();
    }
  };

  /**
   * the data cache of the channelSearchEngine
   */
  @Nonnull
  private final ChannelSearchCache channelCache = new ChannelSearchCache();

  /**
   * the cache used for retrieving the data values from the messages in the messageSearchEngine
   */
  @Nonnull
  private final MessageDataCache messageCache = new MessageDataCache( channelSearchEngine, channelCache );

  /**
   * the message ID tag in the channel index
   */
  @Nonnull
  private final SearchTag msgIdTag;

  /**
   * the mention tag in the message index
   */
  @Nonnull
  private final SearchTag mentionTag;

  /**
   * the cache for the mention tag in the message index
   */
  private ConcurrentHashMap<String, String> mentionMap;

  /**
   * Constructor for a new CoWorkSearch. Creates all relevant index tags for the indices and the caches.
   */
  private CoWorkSearch()
  {
    try
    {
      msgIdTag = new SearchTag( "msgid", 0 );
      channelSearchEngine.addTag( msgIdTag );
      // The channel index keeps no data itself; its entries arrive through listener events from
      // the message cache iterator.
      channelSearchEngine.setData( channelCache );
      channelSearchEngine.setPrimaryTag( msgIdTag );
      // collectionTokenizer for the index tags that contain values from a collection
      CollectionSearchTokenizer collectionTokenizer = new CollectionSearchTokenizer();

      messageSearchEngine.addTag( new SearchTag( "text",
                                                 TextSearchTokenizer.DEFAULT,
                                                 1000, () -> CoWorkI18n.MSG_SERVER.getMsg( "search.text" ) ) );

      SearchTag timeTag = new SearchTag( "time", SearchDataType.Date, false, 0, () -> CoWorkI18n.MSG_SERVER.getMsg( "search.time" ) );
      messageSearchEngine.addTag( timeTag );

      messageSearchEngine.addTag( new SearchTag( "attachment",
                                                 collectionTokenizer,
                                                 0,
                                                 () -> CoWorkI18n.MSG_SERVER.getMsg( "search.attachment" ) ) );

      mentionTag = new SearchTag( "mention",
                                  SearchDataType.StringMap,
                                  false,
                                  collectionTokenizer,
                                  0,
                                  () -> CoWorkI18n.MSG_SERVER.getMsg( "search.mention" ),
                                  true ) {
        @Override
        public @Nonnull
        Map<? extends Comparable<?>, String> getMapData()
        {
          // Lazy creation without locking may build the map twice under contention; both copies
          // come from the same index, so either is fine.
          ConcurrentHashMap<String, String> map = mentionMap;
          if( map == null )
          {
            mentionMap = map = createMentionMap();
          }
          return map;
        }
      };
      messageSearchEngine.addTag( mentionTag );
      SearchTag fromTag = new SearchTag( "from", 0 );
      messageSearchEngine.addTag( fromTag );

      messageSearchEngine.addTag( new SearchTag( "parent", 0 ) );

      IndexSearchEngine<GUID> userSearchEngine = UserManager.getInstance().getSearchEngine();
      messageSearchEngine.addTokenMatcher( new JoinTokenMatcher<>( messageSearchEngine,
                                                                   fromTag,
                                                                   userSearchEngine,
                                                                   userSearchEngine.getTag( "useraccountdisplayname" ),
                                                                   false ) {
        @Override
        public String getDisplayName()
        {
          return CoWorkI18n.MSG_SERVER.getMsg( "search.from" );
        }

        @Override
        public boolean useTwoStage()
        {
          return false;
        }
      } );

      // Channel and team filters resolve a message's channel through the channel index.
      messageSearchEngine.addTokenMatcher( new ChannelTokenMatcher( channelSearchEngine ) );

      messageSearchEngine.addTokenMatcher( new TeamFilterTokenMatcher( channelSearchEngine ) );

      messageSearchEngine.addTag( new MessageIdSearchTag( channelSearchEngine, msgIdTag ) );

      // Message data is read through MessageDataCache, which looks up the channel and loads the
      // message on demand.
      messageSearchEngine.setData( messageCache, (byte)4 );
      messageSearchEngine.setPrimaryTag( timeTag );
    }
    catch( IOException ex )
    {
      CoWorkManager.LOGGER.error( ex );
      // Rethrows the checked IOException unchecked, so a failed setup fails getInstance.
      throw (RuntimeException)ErrorCode.throwAny( ex );
    }
  }

  /**
   * Returns the one instance of this class.
   *
   * @return the one instance of this class
   */
  public static @Nonnull CoWorkSearch getInstance()
  {
    // Double-checked locking on a non-volatile field; the local copy keeps the returned reference
    // from being read twice.
    CoWorkSearch ret = instance;
    if( ret == null )
    {
      synchronized( CoWorkSearch.class )
      {
        ret = instance;
        if( ret == null )
        {
          instance = ret = new CoWorkSearch();
        }
      }
    }
    return ret;
  }

  /**
   * Getter for the IndexSearchEngine for messages.
   *
   * @return the IndexSearchEngine for messages
   */
  public @Nonnull IndexSearchEngine<GUID> getMessageSearchEngine()
  {
    return messageSearchEngine;
  }

  /**
   * Method to receive suggestions for a given subString-
   *
   * @param subString to generate the suggestions with
   * @param maxValues is the maximal count of suggestions that can be returned
   * @return a list of suggested values or tags
   */
  public @Nonnull List<SuggestedValue> suggestValues( String subString, int maxValues )
  {
    // Suggestions are limited to messages in channels of available teams.
    MessageChannelFilter filter = new MessageChannelFilter( channelSearchEngine, getAvailableChannelIds() );
    return messageSearchEngine.getSuggestedValues( subString, new SuggestedValuesFilter<GUID>() {

      @Override
      public int getMaxValues()
      {
        return maxValues;
      }

      @Override
      public @Nonnull Predicate<GUID> getCondition()
      {
        return filter;
      }
    } );
  }

  /**
   * The main search routine which processes a SearchCommand.
   *
   * @param searchTerm dependent on the values of message and attachment
   * @param maxResults the max results of the filter
   * @return all message entries that match the filter as a list of MessageId objects
   */
  public @Nonnull Set<MessageId> searchMessages( String searchTerm, int maxResults )
  {
    // A null term becomes empty, and message links are reduced to the bare message ID.
    String term = normalizeQuery( searchTerm );
    SearchCommand command = new TextSearchCommandBuilder( messageSearchEngine, term ).build();
    command.setResultLimit( maxResults );
    // limit search to all channels available to our user
    command.addFilter( new MessageChannelFilter( channelSearchEngine, getAvailableChannelIds() ) );
    return runMessageSearch( command );
  }

  /**
   * Replaces links to messages in the query with the ID of the linked message.
   *
   * @param query the query, can be null
   * @return the normalized query, empty if the query is null
   */
  private static @Nonnull String normalizeQuery( @Nullable String query )
  {
    if( query == null )
    {
      return "";
    }

    Matcher matcher = messageLinkPattern.matcher( query );
    return matcher.replaceAll( "$1" );
  }

  /**
   * Returns messages mentioning {@code userId} in {@code channelId} after {@code time}
   *
   * @param channelId search in this channel
   * @param userId search for messages mentioning this user
   * @param time only messages after this time
   * @param maxResults maximum number of messages to return
   * @return messages that mention userId
   */
  public @Nonnull Set<GUID> findMentionedMessages( @Nonnull GUID channelId, @Nonnull GUID userId, long time, int maxResults )
  {
    // add condition for specific user (or channel)

    AndSearchExpression and = new AndSearchExpression();
    and.add( new SearchCondition( "time", SearchCondition.SearchTermOperator.GT, Long.valueOf( time ) ) );
    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
    // In a direct message channel every message counts, so the mention conditions are left out and
    // only the time condition applies.
    if( channel == null || !CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
    {
      // not in a direct user channel: add "or" list
      OrSearchExpression or = new OrSearchExpression();
      or.add( new SearchCondition( "mention", SearchCondition.SearchTermOperator.Equals, "@channel:all" ) );
      or.add( new SearchCondition( "mention", SearchCondition.SearchTermOperator.Equals, "@channel:online" ) );
      // Mention values take the form "@user:<id>", "@group:<id>" or "@channel:all|online", matched
      // exactly.
      or.add( new SearchCondition( "mention", SearchCondition.SearchTermOperator.Equals, "@user:" + userId.toString() ) );
      UserGroupManager groupManager = UserGroupManager.getInstance();
      for( UserGroupInfo group : groupManager.getGroupsForUser( userId ) )
      {
        or.add( new SearchCondition( "mention", SearchCondition.SearchTermOperator.Equals, "@group:" + group.getID().toString() ) );
      }
      and.add( or );
    }
    SearchCommand command = new SearchCommand( new SearchExpression[] { and } );
    command.setResultLimit( maxResults );
    // limit search to the given channel
    command.addFilter( new MessageChannelFilter( channelSearchEngine, Set.of( channelId ) ) );
    return messageSearchEngine.simpleSearch( command );
  }

  /**
   * Returns all direct child messages on given parent message
   *
   * @param parentId ID of parent message
   * @return IDs of child messages
   */
  public @Nonnull Set<GUID> findChildMessages( @Nonnull GUID parentId )
  {
    SearchCommand command = new SearchCommand( "parent", SearchCondition.SearchTermOperator.Equals, parentId );
    return messageSearchEngine.simpleSearch( command );
  }

  /**
   * Runs a search command on the message search engine and looks up the channel of each found message in the channel
   * engine.
   *
   * @param command the search command to run
   * @return the message ids found
   */
  @Nonnull Set<MessageId> runMessageSearch( SearchCommand command )
  {
    Set<MessageId> messageIds = new LinkedHashSet<>();
    // One condition object is reused for every lookup; its operand is changed per message instead
    // of building a new command each time.
    MessageIdCondition idCondition = new MessageIdCondition();
    SearchCommand channelIdSearch = new SearchCommand( new SearchExpression[] { idCondition } );

    for( GUID messageId : messageSearchEngine.simpleSearch( command ) )
    {
      idCondition.setId( messageId );
      Set<GUID> channelIdx = channelSearchEngine.simpleSearch( channelIdSearch );
      // Assumes every found message has a channel entry; an empty result makes next() throw
      // NoSuchElementException.
      messageIds.add( new MessageId( channelIdx.iterator().next(), messageId ) );
    }
    return messageIds;
  }

  /**
   * Collects channel IDs from available teams only.
   */
  private static @Nonnull Set<GUID> getAvailableChannelIds()
  {
    Set<GUID> ids = new HashSet<>();
    CoWorkManager manager = CoWorkManager.getInstance();
    for( CoWorkTeam team : manager.getTeams() )
    {
      if( !team.isAvailable() )
      {
        continue;
      }
      for( CoWorkChannel channel : manager.getChannels( team.getId() ) )
      {
        ids.add( channel.getId() );
      }
    }
    return ids;
  }

  @Nonnull ChannelSearchCache getChannelDataCache()
  {
    return channelCache;
  }

  @Nonnull MessageDataCache getMessageDataCache()
  {
    return messageCache;
  }

  private static class MessageIdCondition extends SearchCondition
  {
    private GUID id;

    /**
     * Constructs a new search predicate for internal use
     */
    MessageIdCondition()
    {
      super( "msgid", SearchCondition.SearchTermOperator.Equals, null );
    }

    void setId( GUID id )
    {
      this.id = id;
    }

    /**
     * Overwrites the {@code getRightOperand()} method of the SearchCondition class to use the chosen ID.
     *
     * @return the chosen ID
     */
    @Override
    public @Nullable Object getRightOperand()
    {
      return id;
    }
  }

  /**
   * Reindex the whole index. Method can be called in the maintenance tab.
   *
   * @throws ClientMessageException with information to the user
   */
  public void reindex() throws ClientMessageException
  {
    CoWorkManager.getInstance().cleanUpMembers();
    try
    {
      // Skips starting a new run while the message index is still being reindexed, because the
      // channel reindex would trigger another message reindex.
      if( !messageSearchEngine.isReindexRunning() )
      {
        channelSearchEngine.reIndex();
      }
    }
    catch( IOException ex )
    {
      throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( ex ) );
    }
  }

  private @Nonnull ConcurrentHashMap<String, String> createMentionMap()
  {
    ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
    // Seeds the map from all mention values already in the index.
    Iterator<String> values = messageSearchEngine.createValuesIterator( mentionTag, true );
    fillMentionMap( map, values );
    return map;
  }

  /**
   * Add cache entry for all mentions of {@code entry} to cache
   *
   * @param entry message with new/changed mentions
   */
  void messageEntryAdded( @Nonnull MessageSearchEntry entry )
  {
    // Only updates an existing map; if it is not built yet, the next getMapData builds it from the
    // index.
    ConcurrentHashMap<String, String> mentionMap2 = mentionMap;
    if( mentionMap2 != null )
    {
      Set<String> mentions = (Set<String>)entry.get( "mention" );
      if( mentions != null )
      {
        fillMentionMap( mentionMap2, mentions.iterator() );
      }
    }
  }

  private static void fillMentionMap( @Nonnull ConcurrentHashMap<String, String> map, @Nonnull Iterator<String> values )
  {
    while( values.hasNext() )
    {
      String mention = values.next();
      // Each mention key is parsed once with the markdown extension, and the last token it yields
      // becomes the display text.
      map.computeIfAbsent( mention, key -> {
        FastStringReader in = new FastStringReader( key );
        String[] value = new String[1];
        CoWorkMarkDownExtension.defaultExtension.read( in.read(), in, (MarkDownToken t) -> {
          value[0] = t.toString();
        }, false );
        return value[0];
      } );
    }

  }

  /**
   * Notify all listeners that the channel {@code channelId} and all its messages were removed.
   *
   * @param channelId ID of the channel that no longer exists
   */
  public void removeEntryCompletely( @Nonnull GUID channelId )
  {
    // Runs asynchronously because it scans the whole channel index; callers return before
    // listeners are notified.
    ForkJoinPool.commonPool().execute( () -> {
      Iterator<Map.Entry<String, Set<GUID>>> iterator = channelSearchEngine.createEntryIterator( msgIdTag, true );
      while( iterator.hasNext() )
      {
        Map.Entry<String, Set<GUID>> map = iterator.next();
        Set<GUID> ids = map.getValue();
        // Message entries are removed before the channel itself, so no message stays mapped to a
        // removed channel.
        if( ids.contains( channelId ) )
        {
          GUID messageId = GUID.valueOf( map.getKey() );
          // Send Change in listeners
          for( SearchDataCacheChangeListener<GUID> listener : messageCache.getListeners() )
          {
            listener.entryRemovedCompletely( messageId );
          }
        }
      }
      for( SearchDataCacheChangeListener<GUID> listener : channelCache.getListeners() )
      {
        listener.entryRemovedCompletely( channelId );
      }
    } );
  }

}
