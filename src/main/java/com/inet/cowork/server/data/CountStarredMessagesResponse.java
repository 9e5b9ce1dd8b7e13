package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The number of starred messages that still exist, and the references that no longer match.
 */
@JsonData
public class CountStarredMessagesResponse {

    /**
     * Counts only references that resolved to existing messages.
     */
    private int count;

    /**
     * References from the request that matched no message; they are not part of count.
     */
    private List<StarredMessageReference> missingReferences;

    /**
     * Creates a new instance.
     *
     * @param count the number of resolved starred messages
     * @param missingReferences references which could not be resolved
     */
    public CountStarredMessagesResponse( int count, List<StarredMessageReference> missingReferences ) {
        this.count = count;
        this.missingReferences = missingReferences;
    }
}
