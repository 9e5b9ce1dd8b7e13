package com.inet.cowork.klipy.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class KlipySendMessageRequest
{

    private String clientId;

    private GUID channelId;

    private GUID parentId;

    private String klipyId;

    private String type;

    private String url;

    private String previewUrl;

    /**
     * Primitive int: if never set it stays 0, so a missing width cannot be told from zero.
     */
    private int width;

    /**
     * Same as width: an unset height reads as 0.
     */
    private int height;

    /**
     * Private so no other class can construct this; instances are meant to be filled from JSON.
     */
    private KlipySendMessageRequest()
    {
    }

    /**
     * @return the channelId
     */
    public GUID getChannelId()
    {
        return channelId;
    }

    /**
     * @return the parentId
     */
    public GUID getParentId()
    {
        return parentId;
    }

    /**
     * @return the clientId
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the previewUrl
     */
    public String getPreviewUrl()
    {
        return previewUrl;
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @return the klipyId
     */
    public String getKlipyId()
    {
        return klipyId;
    }

}
