package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * Request for the emojis that match a phrase.
 */
@JsonData
public class EmojisRequest {

    /**
     * The text typed so far; stays null if the client omits it.
     */
    private String phrase;

    private EmojisRequest() {
        // for de-serialization
    }

    /**
     * @return the phrase typed so far
     */
    public String getPhrase() {
        return phrase;
    }
}
