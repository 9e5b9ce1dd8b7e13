package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Request to resolve (or count) the starred messages of the client.
 */
@JsonData
public class ResolveStarredMessagesRequest {

    /**
     * Null if the client omits the field; the same references serve for resolving and counting.
     */
    private List<StarredMessageReference> references;

    private ResolveStarredMessagesRequest() {
        // for de-serialization
    }

    /**
     * @return the references of the starred messages
     */
    public List<StarredMessageReference> getReferences() {
        return references;
    }
}
