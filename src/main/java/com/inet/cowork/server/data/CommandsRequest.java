package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request for the commands that start with a phrase.
 */
@JsonData
public class CommandsRequest {

    /**
     * The start of the command as typed; matching commands begin with it.
     */
    private String phrase;

    /**
     * Filled by de-serialization; stays null if the client omits it.
     */
    private GUID channelID;

    private CommandsRequest() {
        // for de-serialization
    }

    /**
     * @return the phrase typed so far
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * @return the id of the channel the command is typed in
     */
    public GUID getChannelID() {
        return channelID;
    }
}
