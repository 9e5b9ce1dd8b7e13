package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The meta data of an attachment of a message, as sent to the client.
 */
@JsonData
public class AttachmentMetaDataDescription {

    private GUID id;

    private String name;

    /**
     * One of the attachment types, e.g. file, image or markdown.
     */
    private String type;

    private String mimeType;

    /**
     * The size in bytes.
     */
    private long size;

    /**
     * The attachment's properties, e.g. previewWidth and previewHeight.
     */
    private Map<String, String> properties;

    /**
     * Stays null unless a preview is set; markdown attachments get none.
     */
    private String previewHtml;

    /**
     * Creates a new instance.
     *
     * @param id the id of the attachment
     * @param name the file name
     * @param type the attachment type
     * @param mimeType the MIME type found from the name
     * @param size the size in bytes
     * @param properties the properties of the attachment
     */
    public AttachmentMetaDataDescription( GUID id, String name, String type, String mimeType, long size, Map<String, String> properties ) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.mimeType = mimeType;
        this.size = size;
        // The map is kept by reference. Changes the caller makes after construction show up in
        // what is sent.
        this.properties = properties;
    }

    /**
     * Sets the HTML preview shown for the attachment.
     *
     * @param previewHtml the preview, can be null
     */
    public void setPreviewHtml( @Nullable String previewHtml ) {
        // Can be called again; the last value wins, and null removes a preview set before.
        this.previewHtml = previewHtml;
    }
}
