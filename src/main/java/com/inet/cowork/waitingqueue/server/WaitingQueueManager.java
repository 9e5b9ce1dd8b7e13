/*
 * Keeps one waiting queue of consultation requests per room user in memory, writes the whole map
 * to a single persistence entry after each change, and pushes queue snapshots to connected users
 * over websocket. The singleton loads the stored map once and then listens for websocket
 * connections, remembering which account opened each "cowork-" connection. Adding, reordering and
 * removing all follow the same order: change the queue, save, then send updates to the room user
 * and to every user still waiting in that queue; accepting notifies the requester and then
 * removes. A snapshot holds the queue the recipient owns plus, for each room where the recipient
 * waits, their own request and its 1-based position.
 */
package com.inet.cowork.waitingqueue.server;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.waitingqueue.CoWorkWaitingQueueServerPlugin;
import com.inet.cowork.waitingqueue.server.data.GuidHolder;
import com.inet.cowork.waitingqueue.server.data.QueueUpdateData;
import com.inet.cowork.waitingqueue.server.data.QueueUpdateData.ConsultationRequestWithPosition;
import com.inet.cowork.waitingqueue.server.data.WaitingUsers;
import com.inet.cowork.waitingqueue.server.data.WaitingUsers.ConsultationRequest;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for the waiting queue. Tracks the cowork websocket connections of the users and sends
 * them updates of the waiting queues.
 */
public class WaitingQueueManager implements WebSocketConnectionListener
{

    /**
     * The instance holder for the singleton.
     */
    static class InstanceHolder
    {
        /**
         * Set on the first call to getInstance and shared from then on.
         */
        private static WaitingQueueManager instance;

        /**
         * Get the singleton instance of the waiting queue manager.
         *
         * @return the instance
         */
        public static @Nonnull WaitingQueueManager getInstance()
        {
            // The outer check skips the lock once the instance exists; the inner check stops two
            // racing threads from each building a manager, which would load the queue twice and
            // register two listeners.
            if (instance == null)
            {
                synchronized (WaitingQueueManager.class)
                {
                    if (instance == null)
                    {
                        instance = new WaitingQueueManager();
                    }
                }
            }
            return instance;
        }
    }


    /**
     * Connection ID to the account ID of the user who opened it; one user may hold several
     * connections, each getting its own updates.
     */
    private ConcurrentHashMap<String, @Nonnull GuidHolder> pollingEntries = new ConcurrentHashMap<>();

    /**
     * Room user's account ID to that user's queue; this whole map is what saveQueue writes and
     * loadQueue fills.
     */
    private ConcurrentHashMap<GUID, @Nonnull WaitingUsers> waitingUsers = new ConcurrentHashMap<>();


    /**
     * Get manager instance
     *
     * @return instance
     */
    public static @Nonnull WaitingQueueManager getInstance()
    {
        return InstanceHolder.getInstance();
    }

    /**
     * Loading comes before listener registration, so the first snapshot sent to any connection
     * already includes the stored queues.
     */
    private WaitingQueueManager()
    {
        loadQueue();
        WebSocketEventHandler.getInstance().addConnectionListener(this);
    }

    @Override
    public void connectionOpened(String connectionId)
    {
        // Other connections are ignored; the account is read as the current user of the opening
        // thread, and with no account nothing is recorded.
        if (connectionId.startsWith("cowork-"))
        {
            GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
            if (accountID != null)
            {
                pollingEntries.put(connectionId, new GuidHolder(accountID));

                // The new connection gets an initial snapshot at once instead of waiting for the
                // next queue change.
                sendQueueUpdate(connectionId);
            }
        }
    }

    @Override
    public void connectionClosed(String connectionId)
    {
        // Later updates skip this connection; an unknown ID leaves the map unchanged.
        pollingEntries.remove(connectionId);
    }

    /**
     * Scans every tracked connection and sends to each one owned by the user, so a user with no
     * open connection gets nothing.
     */
    private void sendUpdateForUser(GUID userId)
    {
        pollingEntries.entrySet().stream().forEach(entry -> {
            if (entry.getValue().getGuid().equals(userId))
            {
                sendQueueUpdate(entry.getKey());
            }
        });
    }

    private void sendQueueUpdate(String pollingId)
    {
        GuidHolder guidHolder = pollingEntries.get(pollingId);
        // A closed or untracked connection gets no event.
        if (guidHolder == null)
        {
            return;
        }

        List<ConsultationRequestWithPosition> clientWaitingUsers = new ArrayList<>();

        // First part: the queue where the recipient is the room user, with each position computed
        // as indexOf plus one, so the head of the queue is position 1.
        WaitingUsers queue = waitingUsers.get(guidHolder.getGuid());
        if (queue != null)
        {
            List<ConsultationRequest> consultationRequests = queue.getRequests();
            clientWaitingUsers = consultationRequests.stream().map(request -> {
                String channelName = null;
                // The channel name is filled only when the channel exists and is available to the
                // recipient; otherwise the client gets the channel ID with a null name.
                if (request.getChannelId() != null)
                {
                    CoWorkChannel channel = CoWorkManager.getInstance().getChannel(request.getChannelId());
                    if (channel != null && channel.isAvailable(guidHolder.getGuid()))
                    {
                        channelName = channel.getDisplayName();
                    }
                }
                return new ConsultationRequestWithPosition(request.getUserId(), request.getChannelId(), channelName,
                        request.getMessageId(), request.getTopic(), consultationRequests.indexOf(request) + 1);
            }).collect(Collectors.toList());
        }

        // Second part, keyed by room user: the recipient's own entry in every queue they wait in.
        Map<GUID,ConsultationRequestWithPosition> clientRooms = new HashMap<>();
        waitingUsers.entrySet().stream().forEach(entry -> {
            WaitingUsers wusers = entry.getValue();
            if (wusers != null)
            {
                // A request carrying only the recipient's ID is used as a search key for indexOf,
                // so the match follows ConsultationRequest.equals; if the recipient is third in
                // room A's queue, index is 2 and room A maps to position 3.
                ConsultationRequest filter = new ConsultationRequest(guidHolder.getGuid(), null, null, null);

                List<ConsultationRequest> requests = wusers.getRequests();
                int index = requests.indexOf(filter);
                if (index >= 0)
                {
                    ConsultationRequest request = requests.get(index);
                    String channelName = null;
                    if (request.getChannelId() != null)
                    {
                        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(request.getChannelId());
                        if (channel != null && channel.isAvailable(guidHolder.getGuid()))
                        {
                            channelName = channel.getDisplayName();
                        }
                    }
                    ConsultationRequestWithPosition roomData = new ConsultationRequestWithPosition(request.getUserId(),
                            request.getChannelId(), channelName, request.getMessageId(), request.getTopic(), index + 1);
                    clientRooms.put(entry.getKey(), roomData);
                }
            }
        });


        QueueUpdateData queueData = new QueueUpdateData(clientWaitingUsers, clientRooms);
        // The event name is what the client listens for; the supplier just hands over the snapshot
        // built above.
        WebSocketEventHandler.getInstance()
                             .sendEvent(pollingId, () -> new WebSocketEventData("cowork.waitingqueue.update", queueData));
    }

    /**
     * Add a new request for the given user, notify the room user and send the updated queue to the
     * affected users.
     *
     * @param roomUser the user which receives the number
     * @param requestUser the user which requests the support
     * @param channelId the room in which the request appeared
     * @param messageId the msgId of the incoming message, if the request originated from a chat
     *            message
     * @param topic the topic which will be displayed by the room
     */
    public void addConsultationRequest(@Nonnull GUID roomUser, @Nonnull GUID requestUser, @Nullable GUID channelId,
                                          @Nullable GUID messageId, @Nullable String topic)
    {
        // The requester's display name is put into the notification text below.
        UserAccount account = UserManager.getInstance().getUserAccount(requestUser);

        // The link is "cowork/channel/<channel>" with "/message/<message>" appended only when both
        // IDs exist; a message ID without a channel yields no link.
        String targetUrl = null;
        if (channelId != null)
        {
            targetUrl = "cowork/channel/" + channelId.toString();
            if (messageId != null)
            {
                targetUrl += "/message/" + messageId.toString();
            }
        }

        // The room user is notified before the queue changes; the notification is marked critical.
        Notification notification = new Notification(
                CoWorkWaitingQueueServerPlugin.MSG_CLIENT.getMsg("cowork.waitingqueue.newwaiting.notification.title"),
                CoWorkWaitingQueueServerPlugin.MSG_CLIENT.getMsg("cowork.waitingqueue.newwaiting.notification.message", account.getDisplayName()));
        notification.setCritical(true);
        if (targetUrl != null)
        {
            notification.setTargetUrl(targetUrl);
        }
        NotificationManager.getInstance().sendNotification(roomUser, notification);

        // computeIfAbsent stores an empty queue for a room user seen for the first time and
        // returns it, so the request always lands in a stored queue.
        WaitingUsers queue = waitingUsers.computeIfAbsent(roomUser, guid -> {
            return new WaitingUsers();
        });
        if (queue != null)
        {
            queue.addRequest(requestUser, channelId, messageId, topic);
        }

        // Saved before any updates go out, so the stored map already matches what clients are
        // shown.
        saveQueue();

        // Everyone in the queue is updated as well, since their snapshots include their own
        // position in this queue.
        sendUpdateForUser(roomUser);
        if (queue != null)
        {
            queue.getRequests().stream().forEach(request -> sendUpdateForUser(request.getUserId()));
        }
    }

    /**
     * Change the position for the given request.
     *
     * @param roomUser the user at wich this request queue
     * @param requestUser the request in the queue
     * @param moveFirst the position to which the request will move
     */
    public void changeRequestPosition(@Nonnull GUID roomUser, @Nonnull GUID requestUser, boolean moveFirst)
    {
        // A reorder for a room user without a queue stores an empty one and still saves and sends
        // updates.
        WaitingUsers queue = waitingUsers.computeIfAbsent(roomUser, guid -> {
            return new WaitingUsers();
        });
        if (queue != null)
        {
            queue.changePosition(requestUser, moveFirst);
        }

        saveQueue();

        sendUpdateForUser(roomUser);
        if (queue != null)
        {
            queue.getRequests().stream().forEach(request -> sendUpdateForUser(request.getUserId()));
        }
    }

    /**
     * Accept a consultation request for the given user.
     *
     * @param roomUser the room user
     * @param requestUser the request user
     */
    public void acceptRequest(@Nonnull GUID roomUser, @Nonnull GUID requestUser)
    {
        // The room user's display name appears in both the notification title and its message.
        UserAccount account = UserManager.getInstance().getUserAccount(roomUser);

        WaitingUsers queue = waitingUsers.computeIfAbsent(roomUser, guid -> {
            return new WaitingUsers();
        });

        String targetUrl = null;
        if (queue != null)
        {
            // The link comes from the stored request's channel and message; if the requester is
            // not queued, the notification still goes out without a link and the removal below
            // still runs.
            ConsultationRequest request = queue.getRequest(requestUser);
            if (request != null)
            {
                if (request.getChannelId() != null)
                {
                    targetUrl = "cowork/channel/" + request.getChannelId().toString();
                    if (request.getMessageId() != null)
                    {
                        targetUrl += "/message/" + request.getMessageId().toString();
                    }
                }
            }
        }

        Notification notification = new Notification(
                CoWorkWaitingQueueServerPlugin.MSG_CLIENT.getMsg("cowork.waitingqueue.accept.notification.title", account.getDisplayName()),
                CoWorkWaitingQueueServerPlugin.MSG_CLIENT.getMsg("cowork.waitingqueue.accept.notification.message", account.getDisplayName()));
        notification.setCritical(true);
        if (targetUrl != null)
        {
            notification.setTargetUrl(targetUrl);
        }
        NotificationManager.getInstance().sendNotification(requestUser, notification);

        // Removal happens after notifying, so the requester is told even though the entry is then
        // dropped.
        removeRequest(roomUser, requestUser);
    }
    
    /**
     * Remove a request from queue.
     * 
     * @param roomUser the room user
     * @param requestUser the request user
     */
    public void removeRequest(@Nonnull GUID roomUser, @Nonnull GUID requestUser)
    {
        // Removing from a room user without a queue still stores an empty queue for them.
        WaitingUsers queue = waitingUsers.computeIfAbsent(roomUser, guid -> {
            return new WaitingUsers();
        });
        if (queue != null)
        {
            queue.removeUser(requestUser);
        }

        saveQueue();

        sendUpdateForUser(roomUser);
        // The removed user is updated on its own because the loop below only reaches users still
        // in the queue.
        sendUpdateForUser(requestUser);
        if (queue != null)
        {
            queue.getRequests().stream().forEach(request -> sendUpdateForUser(request.getUserId()));
        }
    }

    private void loadQueue()
    {
        // Held under the read lock obtained for this manager; the entry path is the same one
        // saveQueue writes.
        try (ServerLock r = ThreadUtils.getReadLock(this))
        {
            PersistenceEntry queueEntry = Persistence.getInstance().resolve("cowork/waitingqueue/waiting.queue");
            if (queueEntry.exists())
            {
                byte[] data = queueEntry.getBytes();

                Bon bon = new Bon();
                // The Bon binary is decoded as a HashMap from GUID to WaitingUsers and merged into
                // the live map; without a stored entry the map stays empty.
                waitingUsers.putAll((Map<GUID, WaitingUsers>)bon.fromBinary(data, new JsonParameterizedType(HashMap.class, GUID.class, WaitingUsers.class)));
            }
        }
    }

    private void saveQueue()
    {
        try (ServerLock w = ThreadUtils.getWriteLock(this))
        {
            PersistenceEntry queueEntry = Persistence.getInstance().resolve("cowork/waitingqueue/waiting.queue");
            // The whole map is serialized and overwrites the entry each time, under the write lock
            // obtained for this manager.
            queueEntry.setBytes(new Bon().toBinary(waitingUsers));
        }
    }
}
