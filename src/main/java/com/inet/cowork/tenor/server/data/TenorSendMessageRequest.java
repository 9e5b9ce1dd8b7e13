package com.inet.cowork.tenor.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Transfer model to send a message to a given channel on a given parent id
 */
@JsonData
public class TenorSendMessageRequest
{
    /**
     * Plain text, unlike the GUID channel and parent ids.
     */
    private String clientId;

    private GUID channelId;

    private GUID parentId;

    private String tenorId;

    /**
     * Per its getter, either gif or mp4, but nothing here checks the value.
     */
    private String type;

    private String url;

    private String previewUrl;

    private int width;

    private int height;

    /**
     * Only the deserializer uses this. Nothing assigns the fields afterwards, so values missing
     * from the JSON stay null, and width and height stay 0.
     */
    @SuppressWarnings( "unused")
    private TenorSendMessageRequest() {
        // use for de-serialization
    }

    /**
     * @return the target channelId
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the parentId of the message
     */
    public GUID getParentId() {
        return parentId;
    }

    /**
     * @return the clientId of the message
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return the type of this gif. gif or mp4
     */
    public String getType() {
        return type;
    }

    /**
     * @return the url of this gif
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the url for the preview of this gif
     */
    public String getPreviewUrl() {
        return previewUrl;
    }

    /**
     * @return the gif width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the gif height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the tenor id
     */
    public String getTenorId() {
        return tenorId;
    }
}
