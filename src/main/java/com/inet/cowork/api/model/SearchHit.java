package com.inet.cowork.api.model;

import com.inet.id.GUID;

/**
 * A message found by a search.
 */
public interface SearchHit
{
    /**
     * @return the id of the channel that holds the message
     */
    GUID getChannelId();

    /**
     * @return the id of the message
     */
    GUID getMessageId();
}
