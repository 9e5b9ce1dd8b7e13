/*
 * Provides a "msgid" tag for the message index whose values come from the msgid keys of the
 * channel index, not from the message data. search lowercases the term, lets the channel index
 * narrow the keys by that term for Equals and StartsWith, then checks each returned key with
 * matchesOperator and adds it as a GUID; getAllIds reuses search with an empty term.
 */
package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.ApiSearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * a {@link ApiSearchTag} using a search on simple ids.
 */
class MessageIdSearchTag extends ApiSearchTag<GUID>
{
  /**
   * the searchEngine the tag is searching in
   */
  @Nonnull
  private final IndexSearchEngine<GUID> searchEngine;
  /**
   * the tag that contains the full msgid
   */
  @Nonnull
  private final SearchTag messageIdTag;

  /**
   * Constructor of the Tag
   *
   * @param searchEngine the index used for searching the message ids
   * @param messageIdTag the tag that contains the full msgid
   */
  MessageIdSearchTag( @Nonnull IndexSearchEngine<GUID> searchEngine, @Nonnull SearchTag messageIdTag )
  {
    super( "msgid", GuidTokenizer.INSTANCE, 0, () -> CoWorkI18n.MSG_SERVER.getMsg( "search.messageid" ), null, null );
    this.searchEngine = searchEngine;
    this.messageIdTag = messageIdTag;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void search( SearchCondition cond, SearchResultHolder<GUID> entries, String searchTerm )
  {
    // A null term is treated as empty; Locale.ROOT keeps the lowercasing independent of the
    // default locale so it matches the stored keys.
    String lowerTerm = searchTerm == null ? "" : searchTerm.toLowerCase( Locale.ROOT );
    SearchCondition.SearchTermOperator operator = cond.getOperator();
    // get the msgids from searchEngine using createEntryIterator
    String searchKey = operator == SearchCondition.SearchTermOperator.Equals
                       || operator == SearchCondition.SearchTermOperator.StartsWith
                       ? lowerTerm
                       : null;
    // For operators other than Equals and StartsWith no key is passed, so the operator check in
    // the loop alone decides which keys match.
    Iterator<Map.Entry<String, Set<GUID>>> iterator = searchEngine.createEntryIterator( messageIdTag, searchKey );
    while( iterator.hasNext() )
    {
      String key = iterator.next().getKey();
      if( matchesOperator( key, lowerTerm, operator ) )
      {
        // The second argument marks an exact hit when the key equals the term; when add returns
        // false the search stops at once.
        if( !entries.add( GUID.valueOf( key ), key.equals( lowerTerm ), getTag(), searchTerm, cond ) )
        {
          return;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void getAllIds( SearchResultHolder<GUID> entries, SearchCondition predicate )
  {
    // With an empty term, StartsWith and Contains match every key, GT and Unequals match every
    // non-empty key, and Equals matches only an empty key.
    search( predicate, entries, "" );
  }

  private static boolean matchesOperator( @Nonnull String key, @Nonnull String term, @Nonnull SearchCondition.SearchTermOperator operator )
  {
    // compareTo is ordinal string order, so ranges follow characters, not numbers: with GT and
    // term "5" the key "6a" matches but "4z" does not.
    int i = key.compareTo( term );
    switch( operator )
    {
      case Equals:
        return i == 0;
      case StartsWith:
        return key.startsWith( term );
      case Contains:
        return key.contains( term );
      case GT:
        return i > 0;
      case GE:
        return i >= 0;
      case LT:
        return i < 0;
      case LE:
        return i <= 0;
      case Unequals:
        return i != 0;
      default:
        // Any operator not listed here matches no key.
        return false;
    }
  }
}
