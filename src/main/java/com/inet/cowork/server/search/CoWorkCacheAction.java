package com.inet.cowork.server.search;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.IndexerStatus;

/**
 * Action for the maintenance cache entry. The implemented methods provide all the server side
 * logic like sending a message to the client.
 */
@JsonData
public class CoWorkCacheAction extends MaintenanceCacheAction
{
  /**
   * Filled only by updateAction; getStatus returns null until updateAction has run once.
   */
  private transient IndexerStatus indexerStatus;

  /**
   * default constructor
   */
  public CoWorkCacheAction()
  {
    super( "reloadCoWorkCache" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateAction()
  {
    // The state reflects the message index only, since that is the index a reindex spends its time
    // on.
    IndexSearchEngine<GUID> messageEngine = CoWorkSearch.getInstance().getMessageSearchEngine();
    boolean running = messageEngine.isReindexRunning();
    indexerStatus = messageEngine.getIndexerStatus( messageEngine.getIndexCountOfIDs() );
    setDefaultState( running );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String executeAction() throws ClientMessageException
  {
    // Starts a reindex and returns the default message without waiting for it to finish.
    CoWorkSearch.getInstance().reindex();
    return getDefaultExecuteActionMessage();
  }

  /**
   * Return the IndexStatus of the MsgSearchEngine
   *
   * @return the index status of the MsgSearchEngine
   */
  IndexerStatus getStatus()
  {
    return indexerStatus;
  }

}
