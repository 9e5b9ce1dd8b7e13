package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.ChannelListener;
import com.inet.id.GUID;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * The server side state of one connected client that has one channel open. It is also sent to the other cluster nodes; the listener is not sent
 * with it, the receiving node sets its own.
 */
@JsonData
public class ClientInChannelState
{
    private String                    clientId;

    private GUID                      channelId;

    private GUID                      userId;

    /**
     * Transient, so it is left out when the state is sent to another node. It is null there until
     * setChannelListener is called.
     */
    private transient ChannelListener channelListener;

    private boolean                   focused;

    private boolean                   idle;

    private boolean                   writing;

    /**
     * 0 until set.
     */
    private long                      lastVisible;

    /**
     * null means the client is at the end of the channel, not that the value is missing.
     */
    private GUID                      targetMessageId;

    /**
     * null until setVisibleMessageIds is called. The list is kept as given, not copied.
     */
    private List<GUID>                visibleMessageIds;

    /**
     * A concurrent set, so message ids may be added from several threads. It is created here, so
     * every instance, including one made by the private constructor, starts with an empty set.
     */
    private Set<GUID>                 knownMessages = ConcurrentHashMap.newKeySet();

    /**
     * for de-serialization
     */
    private ClientInChannelState()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param clientId the id of the client connection
     * @param channelId the open channel
     * @param userId the user of the client
     * @param listener receives the changes of the channel for this client
     */
    public ClientInChannelState( String clientId, GUID channelId, GUID userId, ChannelListener listener )
    {
        this.clientId = clientId;
        this.channelId = channelId;
        this.userId = userId;
        // The flags start false and lastVisible at 0. Only the ids and the listener are set here.
        this.channelListener = listener;
    }

    /**
     * @return the id of the client connection
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * @return the open channel
     */
    public GUID getChannelId()
    {
        return channelId;
    }

    /**
     * @return the user of the client
     */
    public GUID getUserId()
    {
        return userId;
    }

    /**
     * @return the listener that receives the changes of the channel
     */
    public ChannelListener getChannelListener()
    {
        return channelListener;
    }

    /**
     * @param channelListener the listener that receives the changes of the channel
     */
    public void setChannelListener( ChannelListener channelListener )
    {
        this.channelListener = channelListener;
    }

    /**
     * @return true if the client window has the focus
     */
    public boolean isFocused()
    {
        return focused;
    }

    /**
     * @param focused true if the client window has the focus
     */
    public void setFocused( boolean focused )
    {
        this.focused = focused;
    }

    /**
     * @return true if the client is idle
     */
    public boolean isIdle()
    {
        return idle;
    }

    /**
     * @param idle true if the client is idle
     */
    public void setIdle( boolean idle )
    {
        this.idle = idle;
    }

    /**
     * @return true if the user is writing a message in this client
     */
    public boolean isWriting()
    {
        return writing;
    }

    /**
     * @param writing true if the user is writing a message in this client
     */
    public void setWriting( boolean writing )
    {
        this.writing = writing;
    }

    /**
     * @return the time the client was visible the last time
     */
    public long getLastVisible()
    {
        return lastVisible;
    }

    /**
     * @param lastVisible the time the client was visible the last time
     */
    public void setLastVisible( long lastVisible )
    {
        this.lastVisible = lastVisible;
    }

    /**
     * @return the message the client has scrolled to, null for the end of the channel
     */
    @Nullable
    public GUID getTargetMessageId()
    {
        return targetMessageId;
    }

    /**
     * @param targetMessageId the message the client has scrolled to, null for the end of the channel
     */
    public void setTargetMessageId( @Nullable GUID targetMessageId )
    {
        this.targetMessageId = targetMessageId;
    }

    /**
     * @return the ids of the messages the client shows, null until first set
     */
    @Nullable
    public List<GUID> getVisibleMessageIds()
    {
        return visibleMessageIds;
    }

    /**
     * @param visibleMessageIds the ids of the messages the client shows
     */
    public void setVisibleMessageIds( List<GUID> visibleMessageIds )
    {
        this.visibleMessageIds = visibleMessageIds;
    }

    /**
     * @return the live set of the ids of the messages already sent to the client
     */
    public Set<GUID> getKnownMessages()
    {
        // The set itself, not a copy, so changes by the caller go straight into this state.
        return knownMessages;
    }
}
