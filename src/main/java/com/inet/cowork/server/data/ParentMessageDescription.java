package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The message a reply answers, quoted with the reply.
 */
@JsonData
public class ParentMessageDescription {

    /**
     * The id of the answered message, not of the reply.
     */
    private GUID id;

    /**
     * Null for a message of a bot or the system.
     */
    private GUID userId;

    /**
     * The quoted text as HTML, possibly shortened.
     */
    private String formattedText;

    /**
     * Creates a new instance.
     *
     * @param id the id of the parent message
     * @param userId the author of the parent message
     * @param formattedText the quoted text as HTML
     */
    public ParentMessageDescription( GUID id, GUID userId, String formattedText ) {
        this.id = id;
        this.userId = userId;
        this.formattedText = formattedText;
    }

    /**
     * @return the author of the parent message, can be null
     */
    public GUID getUserId() {
        // Null for a bot or system message, so check before looking up the author.
        return userId;
    }
}
