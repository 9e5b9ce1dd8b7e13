package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * Describes an attachment sent with a new message; the i-th description belongs to the multipart
 * part "attachment&lt;i&gt;" which holds the data.
 */
@JsonData
public class CoWorkAttachmentDescription {

    /**
     * The file name only; the data is read from the multipart part with the same index.
     */
    private String name;

    /**
     * The preview size the client measured; 0 if there is none.
     */
    private int previewWidth;

    /**
     * Like the width, 0 when the client measured no preview.
     */
    private int previewHeight;

    private CoWorkAttachmentDescription() {
        // for de-serialization
    }

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the preview width, 0 if unknown
     */
    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * @return the preview height, 0 if unknown
     */
    public int getPreviewHeight() {
        return previewHeight;
    }
}
