package com.inet.cowork.server.search;

import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A basic {@link com.inet.search.SearchDataCache} implementation for GUIDs that holds no data of its own. It returns no
 * entry for any key and an empty iterator; its listeners are notified from outside.
 */
class ChannelSearchCache extends AbstractSearchDataCache<GUID>
{
  /**
   * Internal method for testing access.
   * @return listeners from superclass
   */
  @Override
  protected SearchDataCacheChangeListener<GUID>[] getListeners()
  {
    // Widened to the package so CoWorkSearch and MessageDataCache can notify the channel index
    // listeners directly.
    return super.getListeners();
  }

  /**
   * Method to return the entry belonging to the passed key. Returns null regardless of the key.
   *
   * @param key is ignored
   * @return null
   */
  @Nullable
  public Map<String, Object> getEntry( @Nonnull GUID key )
  {
    // The channel index gets its entries only through listener events, so no entry is ever read
    // back from here.
    return null;
  }

  /**
   * Supports creating an iterator over all mapped values in this search data cache. Returns an empty iterator.
   *
   * @return an empty iterator
   */
  @Override
  public Iterator<GUID> iterator()
  {
    // Empty so that a reindex of the channel index adds nothing itself; the message cache iterator
    // feeds it instead.
    return Collections.emptyIterator();
  }

  /**
   * Method to return the entry belonging to the given cache key. Returns null regardless of the key.
   *
   * @param cacheKey has to be a GUID object but otherwise is ignored
   * @return null
   */
  @Nullable
  @Override
  public Map getCacheEntry( @Nonnull Object cacheKey )
  {
    // A non-GUID key throws ClassCastException.
    return getEntry( (GUID)cacheKey );
  }
}
