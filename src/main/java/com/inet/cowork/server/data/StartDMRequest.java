package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A request to start a DM. This contains the user to chat with.
 */
@JsonData
public class StartDMRequest {

    /**
     * Null if the client omits it; nothing here checks it.
     */
    private GUID userId;

    private StartDMRequest() {
        // for de-serialization
    }

    /**
     * @return the userId
     */
    public GUID getUserId() {
        return userId;
    }

}
