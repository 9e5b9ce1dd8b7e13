package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The mentions found for a {@link MentionsRequest}.
 */
@JsonData
public class MentionsResponse {

    /**
     * Stored as passed in; the constructor does not copy the list.
     */
    private List<MentionSuggestion> mentions;

    /**
     * Creates a new instance.
     *
     * @param mentions the mentions found
     */
    public MentionsResponse( List<MentionSuggestion> mentions ) {
        this.mentions = mentions;
    }
}
