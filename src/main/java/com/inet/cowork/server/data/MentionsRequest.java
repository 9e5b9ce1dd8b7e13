package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request for the mentions that match a phrase in a channel.
 */
@JsonData
public class MentionsRequest {

    /**
     * Mentions are looked up within this channel; null if the client omits it.
     */
    private GUID channelId;

    private String phrase;

    /**
     * The polling id of the client that asks.
     */
    private String clientId;

    private MentionsRequest() {
        // for de-serialization
    }

    /**
     * @return the channelId
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the phrase typed so far
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * @return the clientId
     */
    public String getClientId() {
        // Returns the polling id of the asking client, not a user id.
        return clientId;
    }
}
