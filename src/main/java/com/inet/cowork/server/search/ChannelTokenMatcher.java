package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.search.command.FilterTokenMatcher;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link com.inet.search.command.SearchTokenMatcher} that allows searching for channels the user has access to by name.
 */
class ChannelTokenMatcher implements FilterTokenMatcher<GUID>
{

  /**
   * The search engine to search in.
   */
  @Nonnull
  private IndexSearchEngine<GUID> searchEngine;

  /**
   * Inits a new ChannelTokenMatcher.
   *
   * @param searchEngine The search engine to search in.
   */
  ChannelTokenMatcher( @Nonnull IndexSearchEngine<GUID> searchEngine )
  {
    this.searchEngine = searchEngine;
  }

  /**
   * Return {@code true}, since the list of channels is known and completely provided.
   *
   * @return true in any case
   */
  @Override
  public boolean isSuggestedTag()
  {
    return true;
  }

  /**
   * Create a search predicate for the given user input.
   *
   * @param text that the user input in the search field.
   */
  @Nullable
  @Override
  public Predicate<GUID> createSearchFilter( @Nonnull String text )
  {
    // Channels of unavailable teams are skipped, so the filter never matches their messages.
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
        // Only the display name is lowercased, so matching depends on text already being
        // lowercase; for example "gen" matches "General", but "Gen" does not.
        if( channel.getDisplayName().toLowerCase().startsWith( text ) )
        {
          ids.add( channel.getId() );
        }
      }
    }
    // With no matching channel the set is empty and the filter rejects every message rather than
    // returning null.
    return new MessageChannelFilter( searchEngine, ids );
  }

  /**
   * Create {@code Iterator<String>} containing all possible values for this search column.
   *
   * @param text optional text that the lower case display names have to contain
   * @param restriction An optional predicate that limits the definition to a certain set.
   */
  @Nonnull
  @Override
  public Iterator<String> createDisplayValuesIterator( String text, Predicate<GUID> restriction )
  {
    // Suggestions use contains while the filter uses startsWith, so a listed name may match no
    // messages when chosen; for example "eral" lists "General".
    String filter = text instanceof String ? text : null;
    List<String> displayNames = new ArrayList<>();
    CoWorkManager cowork = CoWorkManager.getInstance();
    for( CoWorkTeam team : cowork.getTeams() )
    {
      if( !team.isAvailable() )
      {
        continue;
      }
      for( CoWorkChannel channel : cowork.getChannels( team.getId() ) )
      {
        String displayName = channel.getDisplayName();
        if( filter == null || displayName.toLowerCase().contains( filter ) )
        {
          displayNames.add( displayName );
        }
      }
    }
    // Sorted case-insensitively so the suggestion list reads alphabetically regardless of
    // capitalisation.
    displayNames.sort( String.CASE_INSENSITIVE_ORDER );
    return displayNames.iterator();
  }

  /**
   * Return the "channel" tag.
   */
  @Nonnull
  @Override
  public String getTag()
  {
    return "channel";
  }

  /**
   * Return the display name for this tag
   */
  @Nonnull
  @Override
  public String getDisplayName()
  {
    return CoWorkI18n.MSG_SERVER.getMsg( "search.channel" );
  }
}
