package com.inet.cowork.waitingqueue.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to draw a waiting number in the queue of a room user.
 */
@JsonData
public class DrawWaitingNumberRequest
{

    /**
     * Owner of the queue; the drawing user is not part of the request but always the current
     * session user.
     */
    private GUID   roomUserId;

    /**
     * Channel, message and topic are passed through unchanged into the queued request.
     */
    private GUID   channelId;

    private GUID   messageId;

    private String topic;

    private DrawWaitingNumberRequest()
    {
        // for de-serialization
    }

    /**
     * @return the user in whose queue the number is drawn
     */
    public GUID getRoomUserId()
    {
        return roomUserId;
    }

    /**
     * @return the room in which the request appeared, or null
     */
    public GUID getChannelId()
    {
        return channelId;
    }

    /**
     * @return the message from which the request originated, or null
     */
    public GUID getMessageId()
    {
        return messageId;
    }

    /**
     * @return the topic, or null
     */
    public String getTopic()
    {
        return topic;
    }
}
