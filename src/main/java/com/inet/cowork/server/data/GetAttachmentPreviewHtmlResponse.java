package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * The HTML preview of an attachment.
 */
@JsonData
public class GetAttachmentPreviewHtmlResponse {

    /**
     * HTML sent to the client as is; this class does not escape it.
     */
    private String previewHtml;

    /**
     * Creates a new instance.
     *
     * @param previewHtml the preview
     */
    public GetAttachmentPreviewHtmlResponse( String previewHtml ) {
        this.previewHtml = previewHtml;
    }
}
