package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The emojis found for an {@link EmojisRequest}.
 */
@JsonData
public class EmojisResponse {

    /**
     * Stored as passed in; the constructor does not copy the list.
     */
    private List<EmojiSuggestion> emojis;

    /**
     * Creates a new instance.
     *
     * @param emojis the emojis found
     */
    public EmojisResponse( List<EmojiSuggestion> emojis ) {
        this.emojis = emojis;
    }
}
