package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * Request for a full text search.
 */
@JsonData
public class SearchRequest {

    /**
     * Echoed back as the responseNumber of the SearchResponse so the client can drop answers to
     * older, overtaken searches.
     */
    private long requestNumber;

    private String phrase;

    /**
     * With startOffset this gives one page, e.g. offset 20 and count 10 asks for results 20 to 29;
     * neither value is range checked here.
     */
    private int messageCount;

    private int startOffset;

    private SearchRequest() {
        // for deserialization
    }

    /**
     * The search phrase
     * 
     * @return the search phrase
     */
    public String getPhrase() {
        return phrase;
    }

    /**
     * The number of the request.
     * 
     * @return the number of the request
     */
    public long getRequestNumber() {
        return requestNumber;
    }

    /**
     * The number of messages which should be returned.
     * 
     * @return the number of messages
     */
    public int getMessageCount() {
        return messageCount;
    }

    /**
     * The offset of the first message which should be used.
     * 
     * @return the offset
     */
    public int getStartOffset() {
        return startOffset;
    }

}
