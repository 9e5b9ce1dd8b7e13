package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request for the online status of a user.
 */
@JsonData
public class GetUserOnlineStatusRequest {

    /**
     * Null if the client sent no id, as the getter documents.
     */
    private GUID userId;

    private GetUserOnlineStatusRequest() {
        // for de-serialization
    }

    /**
     * @return the userId, can be null
     */
    public GUID getUserId() {
        return userId;
    }
}
