/*
 * Client request to post text with attachments into a channel, with a client-side id and a parent
 * id. The class declares no constructor or setters, so all five fields are filled by JSON
 * deserialization and otherwise keep Java's default of null.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

@JsonData
public class SendMessageRequest
{

    private String clientId;

    private GUID channelId;

    private GUID parentId;

    private String text;

    private List<CoWorkAttachmentDescription> attachments;

    /**
     * @return the clientId
     */
    public String getClientId()
    {
        return clientId;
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
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the attachments
     */
    public List<CoWorkAttachmentDescription> getAttachments()
    {
        return attachments;
    }

}
