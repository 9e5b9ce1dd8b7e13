/*
 * Server answer for a client's message view in one channel: the ids now visible, the changed
 * messages, a target message id, flags for first and last message, a scroll hint and a mentions
 * map. The constructor stores its eight arguments as given, and the class has no getters.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

/**
 * Response to currently visible messages of a client
 */
@JsonData
public class VisibleClientMessages {

    private GUID channelId;

    private List<MessageDescription> changedMessages;

    private List<GUID> visibleMessageIds;

    private boolean returnedFirstMessage;

    private boolean returnedLastMessage;

    private boolean scrollToEnd;

    private Map<String, String> mentionsMap;

    private GUID targetMessageId;

    /**
     * Argument order differs from field order: visibleMessageIds comes before changedMessages, so
     * callers must pass the two lists in this order.
     */
    public VisibleClientMessages( GUID channelId, List<GUID> visibleMessageIds, List<MessageDescription> changedMessages,
                                  GUID targetMessageId, boolean returnedFirstMessage, boolean returnedLastMessage,
                                  boolean scrollToEnd, Map<String, String> mentionsMap )
    {
        this.channelId = channelId;
        this.visibleMessageIds = visibleMessageIds;
        this.changedMessages = changedMessages;
        this.targetMessageId = targetMessageId;
        this.returnedFirstMessage = returnedFirstMessage;
        this.returnedLastMessage = returnedLastMessage;
        this.scrollToEnd = scrollToEnd;
        this.mentionsMap = mentionsMap;
    }

}
