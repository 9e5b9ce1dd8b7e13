package com.inet.cowork.waitingqueue.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The data of the websocket event "cowork.waitingqueue.update": the queue waiting at the user's own room and
 * the user's position in the queues of other room users.
 */
@JsonData
public class QueueUpdateData
{

    /**
     * Position n in this list is the entry with position n, since positions are index + 1.
     */
    private List<ConsultationRequestWithPosition> waitingUsers;

    /**
     * Keyed by room user id; each value is this user's own request with its position in that room
     * user's queue.
     */
    private Map<GUID, ConsultationRequestWithPosition> rooms;

    /**
     * Create the data.
     *
     * @param waitingUsers the requests waiting at the user's room, in queue order
     * @param rooms the user's own request in the queue of each room user, by room user id
     */
    public QueueUpdateData( List<ConsultationRequestWithPosition> waitingUsers, Map<GUID, ConsultationRequestWithPosition> rooms )
    {
        this.waitingUsers = waitingUsers;
        this.rooms = rooms;
    }

    /**
     * A consultation request with its position in the queue.
     */
    @JsonData
    public static class ConsultationRequestWithPosition
    {

        private GUID   userId;

        private GUID   channelId;

        /**
         * Sent alongside the channel id so clients need not resolve the name themselves.
         */
        private String channelName;

        private GUID   messageId;

        private String topic;

        /**
         * 1-based: the request at index 0 of WaitingUsers has position 1, index 2 has position 3.
         */
        private int    position;

        /**
         * Create the data.
         *
         * @param userId the user which requests the support
         * @param channelId the room in which the request appeared
         * @param channelName the name of that channel, null if it is gone or not available
         * @param messageId the message from which the request originated
         * @param topic the topic of the request
         * @param position the 1-based position in the queue
         */
        public ConsultationRequestWithPosition( GUID userId, @Nullable GUID channelId, @Nullable String channelName, @Nullable GUID messageId,
                                                @Nullable String topic, int position )
        {
            this.userId = userId;
            this.channelId = channelId;
            this.channelName = channelName;
            this.messageId = messageId;
            this.topic = topic;
            this.position = position;
        }
    }
}
