package com.inet.cowork.waitingqueue.server.data;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The waiting queue of one room user: the consultation requests in their order, each user at most once.
 * The queue is read and changed by several request threads and persisted as a whole.
 */
public class WaitingUsers
{

    /**
     * Copy-on-write lets getRequest and getRequests iterate without the lock while every write
     * holds it; each iteration sees one consistent snapshot.
     */
    private CopyOnWriteArrayList<ConsultationRequest> requests = new CopyOnWriteArrayList<>();

    /**
     * Create an empty queue.
     */
    public WaitingUsers()
    {
        // empty queue, also for de-serialization
    }

    /**
     * @return a snapshot of the requests in queue order; the position of a request is its index + 1
     */
    @Nonnull
    public List<ConsultationRequest> getRequests()
    {
        // Copied so callers can index it while the queue changes; index 2 is position 3.
        return new ArrayList<>( requests );
    }

    /**
     * Append a request of the given user at the end of the queue. A user who is already waiting keeps
     * their request and position.
     *
     * @param userId the user which requests the support
     * @param channelId the room in which the request appeared
     * @param messageId the message from which the request originated
     * @param topic the topic of the request
     */
    public synchronized void addRequest( @Nonnull GUID userId, @Nullable GUID channelId, @Nullable GUID messageId, @Nullable String topic )
    {
        // addIfAbsent compares with equals, which checks only userId, so a second draw by the same
        // user neither duplicates nor updates channel, message or topic.
        requests.addIfAbsent( new ConsultationRequest( userId, channelId, messageId, topic ) );
    }

    /**
     * Move the request of the given user to the front or to the end of the queue.
     *
     * @param userId the user of the request
     * @param moveFirst true to move it to the front, false to move it to the end
     */
    public synchronized void changePosition( @Nonnull GUID userId, boolean moveFirst )
    {
        // Lookup, removal and reinsertion run under the same lock as add and remove, so the
        // request cannot vanish or be added twice in between.
        ConsultationRequest request = getRequest( userId );
        if( request != null )
        {
            requests.remove( request );
            // size() is read after the removal, so false appends at the real end; with 4 requests,
            // one is removed and reinserted at index 3.
            requests.add( moveFirst ? 0 : requests.size(), request );
        }
    }

    /**
     * Get the request of the given user.
     *
     * @param userId the user of the request
     * @return the request or null if the user is not waiting
     */
    @Nullable
    public ConsultationRequest getRequest( @Nonnull GUID userId )
    {
        // Not synchronized; iterates a snapshot and returns the first match, and there is at most
        // one per user.
        for( ConsultationRequest request : requests )
        {
            if( Objects.equals( userId, request.getUserId() ) )
            {
                return request;
            }
        }
        return null;
    }

    /**
     * Remove the request of the given user from the queue.
     *
     * @param userId the user of the request
     */
    public synchronized void removeUser( @Nonnull GUID userId )
    {
        // A key with only userId is enough because equals compares only userId; an absent user
        // leaves the queue unchanged.
        requests.remove( new ConsultationRequest( userId, null, null, null ) );
    }

    /**
     * A request of a user for a consultation by the room user. Two requests are equal if they are of the
     * same user.
     */
    public static class ConsultationRequest
    {

        private GUID   userId;

        private GUID   channelId;

        private GUID   messageId;

        private String topic;

        private ConsultationRequest()
        {
            // for de-serialization
        }

        /**
         * Create a request.
         *
         * @param userId the user which requests the support
         * @param channelId the room in which the request appeared
         * @param messageId the message from which the request originated
         * @param topic the topic of the request
         */
        public ConsultationRequest( GUID userId, @Nullable GUID channelId, @Nullable GUID messageId, @Nullable String topic )
        {
            this.userId = userId;
            this.channelId = channelId;
            this.messageId = messageId;
            this.topic = topic;
        }

        /**
         * @return the user which requests the support
         */
        public GUID getUserId()
        {
            return userId;
        }

        /**
         * @return the room in which the request appeared, or null
         */
        @Nullable
        public GUID getChannelId()
        {
            return channelId;
        }

        /**
         * @return the message from which the request originated, or null
         */
        @Nullable
        public GUID getMessageId()
        {
            return messageId;
        }

        /**
         * @return the topic, or null
         */
        @Nullable
        public String getTopic()
        {
            return topic;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj )
        {
            // Only userId counts; the one-request-per-user rule of the queue depends on this, and
            // hashCode matches it.
            return obj instanceof ConsultationRequest && Objects.equals( userId, ((ConsultationRequest)obj).userId );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            return Objects.hashCode( userId );
        }
    }
}
