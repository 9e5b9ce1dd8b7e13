package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * Request for the HTML preview of an attachment.
 */
@JsonData
public class GetAttachmentPreviewHtmlRequest {

    /**
     * Plain strings; the handler parses them.
     */
    private String channelId;

    /**
     * Like channelId a plain string, so a malformed id reaches the handler unparsed.
     */
    private String attachmentId;

    private GetAttachmentPreviewHtmlRequest() {
        // for de-serialization
    }

    /**
     * @return the channelId
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * @return the attachmentId
     */
    public String getAttachmentId() {
        return attachmentId;
    }
}
