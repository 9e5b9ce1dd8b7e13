/*
 * Carries a client's draft for one channel; both fields are filled only through deserialization
 * using the private no-argument constructor, since nothing else sets them.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.Draft;
import com.inet.id.GUID;

@JsonData
public class SaveDraftRequest {

    private GUID channelId;

    private Draft draft;

    private SaveDraftRequest() {
        // for de-serialization
    }

    /**
     * @return the channelId
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the draft
     */
    public Draft getDraft() {
        return draft;
    }

}
