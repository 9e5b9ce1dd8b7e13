/*
 * Adapts the CoWork search index to the maintenance cache list: title and description come from
 * server messages, while the details, polling and progress read the IndexerStatus that the shared
 * CoWorkCacheAction stores on each updateAction call. That status field stays null until then, so
 * updateAction has to run before any of those three methods.
 */
package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.search.index.IndexerStatus;

import javax.annotation.Nonnull;

/**
 * Integrates the CoWork search into the maintenance cache list.
 */
public class CoWorkCacheExtension implements MaintenanceCacheExtension
{

  private final CoWorkCacheAction cacheAction;

  /**
   * Construct the CoWorkCache Extension with the given CoWorkCacheAction.
   * @param cacheAction the CoWorkCacheAction used to access the index status
   */
  public CoWorkCacheExtension( @Nonnull CoWorkCacheAction cacheAction )
  {
    this.cacheAction = cacheAction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MaintenanceCacheAction getCacheAction()
  {
    return cacheAction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return CoWorkI18n.MSG_SERVER.getMsg( "search.cache.title" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return CoWorkI18n.MSG_SERVER.getMsg( "search.cache.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDetailsMessage()
  {
    IndexerStatus status = cacheAction.getStatus();
    return CoWorkI18n.MSG_SERVER.getMsg( "search.cache.details", status.getStatistics() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDetailsLink()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getNeedsPolling()
  {
    return cacheAction.getStatus().isRunning();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getProgress()
  {
    IndexerStatus status = cacheAction.getStatus();
    long sizeToBeIndexed = status.getToBeIndexed();
    if( status.isRunning() )
    {
      // Zero or fewer entries to index while running gives 0 percent and avoids a division by
      // zero.
      if( sizeToBeIndexed <= 0 )
      {
        return 0;
      }
      // Multiplying by 100L before dividing does the math in long and keeps precision, e.g. 250
      // indexed of 1000 gives 25000 / 1000 = 25.
      return (int)( ( status.getIndexed() * 100L ) / sizeToBeIndexed );
    }
    // -1 marks that no reindex is running.
    return -1;
  }
}
