package com.inet.cowork.calls.server;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.config.ConfigKeyParser;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.calls.server.data.CallIceCandidateData;
import com.inet.cowork.calls.server.data.CallSdpData;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.CallStatsData;
import com.inet.cowork.calls.server.data.HandUpData;
import com.inet.cowork.calls.server.data.Participant;
import com.inet.cowork.calls.server.data.ParticipantsInChannel;
import com.inet.cowork.calls.server.data.TranscriptSegment;
import com.inet.cowork.calls.server.sfu.CallClientImpl;
import com.inet.cowork.calls.server.sfu.CallConference;
import com.inet.cowork.calls.server.sfu.ClientRegistryImpl;
import com.inet.cowork.calls.server.sfu.Participant2;
import com.inet.cowork.calls.server.sfu.SfuCall;
import com.inet.cowork.calls.server.sfu.SfuPeer;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for all call Rooms / Video / Audio Broadcast
 */
public class CoWorkCallsManager {

    /**
     * Get static manager
     * 
     * @return the manager
     */
    @Nonnull
    public static CoWorkCallsManager getInstance() {
        return InstanceHolder.getInstance();
    }

    static class InstanceHolder {

        private static CoWorkCallsManager instance;

        /**
         * @return the {@link CoWorkCallsManager}
         */
        @Nonnull
        public static CoWorkCallsManager getInstance() {
            // Double-checked lazy creation under the class lock makes concurrent first callers
            // share one instance.
            CoWorkCallsManager result = instance;
            if (result == null) {
                synchronized (CoWorkCallsManager.class) {
                    result = instance;
                    if (result == null) {
                        instance = result = new CoWorkCallsManager();
                    }
                }
            }
            return result;
        }
    }

    private ConcurrentHashMap<@Nonnull GUID, @Nonnull CallConference<Participant2>> rooms = new ConcurrentHashMap<>();

    @Nonnull
    private final List<CoWorkCallsListener> listeners = new CopyOnWriteArrayList<>();

    private CoWorkCallsManager() {
        Persistence.getInstance().registerListener(new PersistenceEventListener());

        // send information about all existing sfucalls to the other nodes
        ForkJoinPool.commonPool().execute(() -> PersistenceEvent.sendNewNode());
    }

    /**
     * Adds a call listener.
     *
     * @param listener the listener to add
     */
    public void addListener( @Nonnull CoWorkCallsListener listener ) {
        listeners.add( listener );
    }

    /**
     * Removes a call listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener( @Nonnull CoWorkCallsListener listener ) {
        listeners.remove( listener );
    }

    /**
     * One failing listener is logged and does not stop the rest from being notified, nor does it
     * break the caller's state change.
     */
    private void notifyListeners( @Nonnull Consumer<CoWorkCallsListener> consumer ) {
        for( CoWorkCallsListener listener : listeners ) {
            try {
                consumer.accept( listener );
            } catch( Throwable e ) {
                CoWorkManager.LOGGER.error( e );
            }
        }
    }

    /**
     * Handles the {@link CallState} of a user
     * 
     * @param clientId the id of the client that makes the call
     * @param streamId the id of the stream that is used
     * @param isScreen true if it is a screenshare
     * @param channelId the id of the channel the call is started from
     * @param isMuted true if the new state is muted
     * @param isSilent true if the new state is silent
     * @param hasVideo video is active
     */
    public void joinCall(@Nonnull String clientId, String streamId, boolean isScreen, @Nonnull GUID channelId, boolean isMuted, boolean isSilent, boolean hasVideo) {
        // Without a valid "cowork" license the client gets an error and a forced end for this
        // channel. No state is created.
        if (!ConfigKeyParser.hasValidLicenseFor("cowork")) {
            WebSocketEventHandler.getInstance()
                    .sendEvent(clientId, () -> new WebSocketEventData("cowork.error",
                            CoWorkI18n.MSG_SERVER.getMsg("cowork.licenserequired")));
            WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("cowork.call.forcedend", channelId));
            return;
        }

        final UserManager userManager = UserManager.getInstance();
        GUID userId = userManager.getCurrentUserAccountID();
        CallState state = new CallState(clientId, userId, isScreen, isMuted, isSilent, hasVideo, streamId, System.currentTimeMillis());

        // if the client already has this stream in the given room we are done
        Participant2 participant = findParticipant(channelId, clientId);
        if (participant != null) {
            // A second joinCall for a stream the client already holds returns early. It sends no
            // join events, status change or node event, so repeated join requests are idempotent
            // per stream.
            if (participant.getStates().stream().filter(s -> s.getStreamId().equals(streamId)).findAny().isPresent()) {
                return;
            }
        } else {
            // the client is not yet in this room, so it leaves all other rooms
            leaveOtherRooms(clientId, channelId);
        }

        boolean started = !rooms.containsKey(channelId);
        Participant2 callParticipant = getOrCreateParticipant(channelId, clientId, false);

        callParticipant.addState(state);
        if (started) {
            notifyListeners(listener -> listener.callStarted(channelId));
        }
        notifyListeners(listener -> listener.participantJoined(channelId, state));

        // The "activecall" flag is set only when the user's stored view settings allow sharing
        // call status. A missing setting counts as allowed. If there is no settings blob or it is
        // empty, the flag is never set. Any failure here is only logged, so the join still
        // completes.
        try (InputStream is = userManager.getBinaryData(userId, new BinaryDataKey("globalUserViewSettings", false, false))) {
            if (is != null) {
                String string = IOFunctions.readString(is, StandardCharsets.UTF_8);
                if (!StringFunctions.isEmpty(string)) {
                    HashMap<?, ?> settings = new Json().fromJson(string, HashMap.class);
                    if (settings != null) {
                        Object object = settings.get("cowork.calls.sharecallstatus");
                        if (object == null || object.equals(Boolean.TRUE)) {
                            UserStatus userStatus = CoWorkManager.getInstance().getUserStatus(userId);
                            // saveUserStatus runs only when the flag was newly added, which avoids
                            // a redundant save on a second stream.
                            if (userStatus.getFlags().add("activecall")) {
                                CoWorkManager.getInstance().saveUserStatus(userStatus);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            CoWorkManager.LOGGER.error(e);
        }

        CallConference conference = callParticipant.getConference();
        // tell the clients that the user entered the call
        UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
        forEachClient(conference,
                id -> WebSocketEventHandler.getInstance().sendEvent(id, () -> new WebSocketEventData("cowork.call.participant.joined", new Participant(clientId, userId, userAccount == null ? null : userAccount.getDisplayName(), isScreen, isMuted,
                        isSilent, state.getStreamId(), state.getCallStartTime(), state.isFailed(), state.isConnected()))));
        CoWorkManager.getInstance().sendMembersChangedInChannel(channelId);
        broadcastParticipants(channelId);

        // send the current hand ups to the new client
        List<CallStatsData> handUps = conference.getHandUps();
        Set<String> clients = new LinkedHashSet<>();
        Set<LocalizedKey> users = new LinkedHashSet<>();
        for (CallStatsData callStatsData : handUps) {
            String clientId2 = callStatsData.getClientId();
            clients.add(clientId2);
            GUID userId2 = callStatsData.getUserId();
            if (userId2 != null) {
                UserAccount userAccount2 = userManager.getUserAccount(userId2);
                if (userAccount2 != null) {
                    users.add(new LocalizedKey(userId2.toString(), userAccount2.getDisplayName()));
                }
            }
        }
        WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("cowork.call.handup", new HandUpData(clients, users)));

        // This is sent last, after local state and local clients are updated, and it carries only
        // the new state. Other nodes add it to their mirror of this channel.
        PersistenceEvent.sendChangedCallParticipant(PersistenceEventType.PARTICIPANT_ADDED, channelId, clientId, Collections.singleton(state));
    }

    /**
     * Removes the given client from the call
     * 
     * @param clientId the id of the client that leaves the call
     * @param channelId the id of the channel
     * @param streamId the stream id
     */
    public void leaveCall(@Nonnull String clientId, @Nonnull GUID channelId, String streamId) {
        CallConference<Participant2> room = rooms.get(channelId);
        if (room == null) {
            return;
        }

        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // Always true at this point because of the early return above.
        if (room != null) {
            Participant2 participant = room.getParticipant(clientId);
            if (participant != null) {
                Collection<CallState> states = participant.getStates();
                for (CallState state : states) {
                    // With a null streamId every state of the client is removed. With a streamId
                    // only the matching stream is removed.
                    if (streamId != null && !state.getStreamId().equals(streamId)) {
                        continue;
                    }
                    // userId is taken from the state. It falls back to the current account only
                    // when no state matched.
                    userId = state.getUserId();
                    if (participant.removeState(state)) {
                        notifyListeners(listener -> listener.participantLeft(channelId, state));
                        UserAccount userAccount = UserManager.getInstance().getUserAccount(state.getUserId());
                        forEachClient(room, id -> WebSocketEventHandler.getInstance()
                                .sendEvent(id, () -> new WebSocketEventData("cowork.call.participant.left",
                                                                            new Participant(state.getClientId(), state.getUserId(), userAccount == null ? null : userAccount.getDisplayName(), state.isScreen(), state.isMuted(), state.isSilent(), state.getStreamId(), state.getCallStartTime(), state.isFailed(), state.isConnected()))));
                        CoWorkManager.getInstance().sendMembersChangedInChannel(channelId);
                        broadcastParticipants(channelId);
                        PersistenceEvent.sendChangedCallParticipant(PersistenceEventType.PARTICIPANT_REMOVED, channelId, clientId, Collections.singleton(state));
                    }
                    // Leaving a non-screen stream also lowers the hand. Because persist is true,
                    // other nodes lower it too.
                    if (!state.isScreen()) {
                        // remove the hand up of the client
                        setHandUp(clientId, userId, channelId, false, true);
                    }
                }
                // The participant is dropped only once all its states are gone. Removing just a
                // screenshare stream keeps the client in the room.
                if (userId != null && states.isEmpty()) {
                    room.removeParticipant(clientId);
                    WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("cowork.call.forcedend", channelId));
                    //Remove activecall flag if user has no call anymore
                    if (getUserCalls(userId).isEmpty()) {
                        UserStatus userStatus = CoWorkManager.getInstance().getUserStatus(userId);
                        if (userStatus.getFlags().remove("activecall")) {
                            CoWorkManager.getInstance().saveUserStatus(userStatus);
                        }
                    }
                    // The emptiness check runs inside computeIfPresent, so the check and the
                    // removal happen as one step for this key. Returning null removes the mapping.
                    // A participant added between removeParticipant and this point therefore keeps
                    // the room alive instead of losing it.
                    rooms.computeIfPresent(channelId, (key, r) -> {
                        if (r.getParticipants().isEmpty()) {
                            // close the conference when it is empty
                            r.close();
                            notifyListeners(listener -> listener.callEnded(channelId));
                            return null;
                        }
                        return r;
                    });
                }
            }
        }
    }

    /**
     * Remove the given Room
     * 
     * @param channelId the id of the channel
     */
    public void removeRoom(@Nonnull GUID channelId) {
        // The room is removed from the map first, so concurrent lookups no longer find it while
        // its participants are notified and it is closed.
        CallConference<Participant2> room = rooms.remove(channelId);
        if (room != null) {
            for (Participant2 participant : room.getParticipants()) {
                WebSocketEventHandler.getInstance().sendEvent(participant.getClientId(), () -> new WebSocketEventData("cowork.call.forcedend", channelId));
                // Other nodes are told per participant, with all of its states, so their mirrors
                // drop them as well.
                PersistenceEvent.sendChangedCallParticipant(PersistenceEventType.PARTICIPANT_REMOVED, channelId, participant.getClientId(), participant.getStates());
            }
            room.close();
            notifyListeners(listener -> listener.callEnded(channelId));
            CoWorkManager.getInstance().sendMembersChangedInChannel(channelId);
            broadcastParticipants(channelId);
        }
    }

    /**
     * Remove the given Client from all rooms
     * 
     * @param clientId the id of the client that should leave all calls
     * @param exceptChannelId set this for rooms the client should remain in
     */
    public void leaveOtherRooms(@Nonnull String clientId, GUID exceptChannelId) {
        // ConcurrentHashMap key sets are weakly consistent, so rooms removed by leaveCall during
        // the loop do not break the iteration.
        for (GUID channelId : rooms.keySet()) {
            if (exceptChannelId != null && exceptChannelId.equals(channelId)) {
                continue;
            }
            // Passing null removes every stream of the client in that room.
            leaveCall(clientId, channelId, null);
        }
    }

    /*
     * Get all active channel ids
     */
    public Set<GUID> getRoomIds() {
        // A copy is returned, so callers do not see later changes to the map.
        return new HashSet<>(rooms.keySet());
    }

    /**
     * Get all active rooms
     * 
     * @return the active rooms
     */
    @Nonnull
    public Collection<@Nonnull CallConference<Participant2>> getRooms() {
        // This is a live read-only view, so later room changes show through it.
        return Collections.unmodifiableCollection(rooms.values());
    }

    /**
     * @param channelId the id of the channel
     * @return all {@link CallState} of a channel or null
     */
    @Nullable
    public Set<CallState> getCallStates(@Nonnull GUID channelId) {
        CallConference<Participant2> room = rooms.get(channelId);
        return room == null ? null : room.getCallStates();
    }

    /**
     * Get all calls of a user
     * 
     * @param userId of the user
     * @return mapping for channels to their corresponding calls, which the user is part of
     */
    public Map<GUID, Set<CallState>> getUserCalls(@Nonnull GUID userId) {
        Map<GUID, Set<CallState>> callsOfUser = new HashMap<>();

        for (Map.Entry<GUID, CallConference<Participant2>> entry : rooms.entrySet()) {
            // Users with several clients or streams in one room contribute several states under
            // the same channel key.
            Set<CallState> calls = entry.getValue().getCallStates().stream().filter(state -> state.getUserId().equals(userId)).collect(Collectors.toSet());
            if (!calls.isEmpty()) {
                callsOfUser.put(entry.getKey(), calls);
            }
        }

        return callsOfUser;
    }

    /**
     * @param clientId the id of the client
     * @param channelId the id of the channel
     * @return true if the given client exists in the given channel
     */
    public boolean isClientInRoom(@Nonnull String clientId, GUID channelId) {
        if (channelId == null) {
            return false;
        }
        CallConference<Participant2> room = rooms.get(channelId);
        if (room != null) {
            return room.hasParticipant(clientId);
        }
        return false;
    }

    /**
     * Updates the state of a stream of the given client
     * 
     * @param clientId the id of the client
     * @param streamId the id of the stream
     * @param channelId the id of the channel
     * @param isMuted true if the new state is muted
     * @param isSilent true if the new state is silent
     * @param hasVideo video is active
     */
    public void updateCallState(@Nonnull String clientId, String streamId, @Nonnull GUID channelId, boolean isMuted, boolean isSilent, boolean hasVideo) {
        Participant2 participant = findParticipant(channelId, clientId);
        if (participant == null) {
            return;
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // If the stream is unknown, a new state is created. It takes the current time as start and
        // is not a screenshare.
        CallState oldState = participant.getStates().stream().filter(s -> s.getStreamId().equals(streamId)).findFirst().orElse(null);
        CallState newState = new CallState(clientId, userId, oldState == null ? false : oldState.isScreen(), isMuted, isSilent, hasVideo,
                streamId, oldState == null ? System.currentTimeMillis() : oldState.getCallStartTime());
        // Connected and failed flags are carried over, because a client state update does not send
        // them.
        if (oldState != null) {
            if (oldState.isConnected()) {
                newState.setConnected();
            }
            if (oldState.isFailed()) {
                newState.setFailed();
            }
        }
        participant.putState(newState);
        broadcastParticipants(channelId);
        // Only participants of the local implementation announce changes to other nodes. Mirrored
        // participants were changed by their owning node.
        if (participant instanceof CallClientImpl) {
            PersistenceEvent.sendChangedCallParticipant(PersistenceEventType.PARTICIPANT_CHANGED, channelId, clientId, Collections.singleton(newState));
        }
    }

    /**
     * @param clientId the id of the client to set
     * @param userId the id of the user
     * @param channelId the id of the channel
     * @param handUp true if the client should get a handUp
     * @param persist true to make persistent over multiple nodes
     */
    public void setHandUp(@Nonnull String clientId, GUID userId, @Nonnull GUID channelId, boolean handUp, boolean persist) {
        CallConference<Participant2> room = rooms.get(channelId);
        if (room == null) {
            return;
        }
        List<CallStatsData> handUps = room.getHandUps();
        // Hand-ups are stored as CallStatsData keyed by client and user. Lookups with a different
        // userId for the same client do not match.
        CallStatsData data = new CallStatsData(clientId, userId);
        boolean changed = false;
        // Only a client present in the room can raise a hand. Any other request, including an
        // absent client, is treated as a lowering.
        if (handUp && isClientInRoom(clientId, channelId)) {
            if (!handUps.contains(data)) {
                changed = handUps.add(data);

                // This plain signal goes to every client only when a hand is newly raised.
                forEachClientInRoom(channelId,
                                    id -> WebSocketEventHandler.getInstance()
                                            .sendEvent(id, () -> new WebSocketEventData("cowork.call.participant.handup", null)));
            }
        } else {
            changed = handUps.remove(data);
        }
        // The full list is sent and forwarded only on an actual change, so repeated toggles to the
        // same value do nothing.
        if (changed) {
            UserManager userManager = UserManager.getInstance();
            Set<String> clients = new LinkedHashSet<>();
            Set<LocalizedKey> users = new LinkedHashSet<>();
            for (CallStatsData callStatsData : handUps) {
                String clientId2 = callStatsData.getClientId();
                clients.add(clientId2);
                GUID userId2 = callStatsData.getUserId();
                if (userId2 != null) {
                    UserAccount userAccount2 = userManager.getUserAccount(userId2);
                    if (userAccount2 != null) {
                        users.add(new LocalizedKey(userId2.toString(), userAccount2.getDisplayName()));
                    }
                }
            }
            forEachClientInRoom(channelId,
                                id -> WebSocketEventHandler.getInstance()
                                        .sendEvent(id, () -> new WebSocketEventData("cowork.call.handup", new HandUpData(clients, users))));
            // Events received from other nodes call this with persist false, which prevents them
            // from being re-broadcast in a loop.
            if (persist) {
                PersistenceEvent.sendHandUp(userId, channelId, clientId, handUp);
            }
        }
    }

    /**
     * Toggle handUp for the given client
     * 
     * @param clientId the id of the client
     * @param channelId the id of the channel
     */
    public void toggleHandUp(@Nonnull String clientId, @Nonnull GUID channelId) {
        CallConference<Participant2> room = rooms.get(channelId);
        if (room == null) {
            return;
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // The new value is the inverse of the current hand-up of this client and current user.
        setHandUp(clientId, userId, channelId, !room.getHandUps().contains(new CallStatsData(clientId, userId)), true);
    }

    /**
     * Get hand up state
     * 
     * @param clientId the id of the client
     * @param channelId the id of the channel
     * @return true if the client has hand up
     */
    public boolean isHandUp(@Nonnull String clientId, @Nonnull GUID channelId) {
        CallConference<Participant2> room = rooms.get(channelId);
        if (room == null) {
            return false;
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        return room.getHandUps().contains(new CallStatsData(clientId, userId));
    }

    /**
     * Iterates through all clients that are connected to this node.
     *
     * @param userClientConsumer to send information to
     */
    private void forEachConnectedClient(BiConsumer<GUID, String> userClientConsumer) {
        // Only clients connected to this node are reached. Other nodes broadcast to their own
        // clients after receiving the node event.
        Map<GUID, Set<String>> connectedUsers = CoWorkManager.getInstance().getConnectedUsers();
        for (Map.Entry<GUID, Set<String>> entry : connectedUsers.entrySet()) {
            for (String clientId : entry.getValue()) {
                userClientConsumer.accept(entry.getKey(), clientId);
            }
        }
    }

    /**
     * Sends the participants of all rooms on this node to the given client.
     *
     * @param clientId to receive the information
     */
    public void sendRoomsTo(String clientId) {
        rooms.keySet().forEach(channelId -> {
            // The user is looked up once per room through the current account. Rooms whose channel
            // this user cannot access are skipped.
            sendParticipants(UserManager.getInstance().getCurrentUserAccountID(), channelId, clientId);
        });
    }

    private void broadcastParticipants(@Nonnull GUID channelId) {
        // Every connected client is addressed, not only room members. sendParticipants then
        // filters by channel access.
        forEachConnectedClient((u, c) -> {
            sendParticipants(u, channelId, c);
        });
    }

    /**
     * Send information about participants to all clients in a channel.
     *
     * @param channelId the id of the channel
     */
    public void resendParticipants(@Nonnull GUID channelId) {
        CallConference<Participant2> callConference = rooms.get(channelId);
        if (callConference != null) {
            for (Participant2 participant : callConference.getParticipants()) {
                for (CallState state : participant.getStates()) {
                    sendParticipants(state.getUserId(), channelId, state.getClientId());
                }
            }
        }
    }

    /**
     * Send all participants to the client of a channel if the user is a member otherwise
     * the event has no participants list.
     * 
     * @param userId the id of the user
     * @param channelId the id of the channel
     * @param clientId the id of the client
     */
    private void sendParticipants(GUID userId, @Nonnull GUID channelId, String clientId) {
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelId);
        if (channel == null) {
            return;
        }
        // Users without access to the channel get nothing for it.
        if (!channel.isAvailable(userId)) {
            return;
        }
        // If no conference exists, the event still goes out with a null list, so clients learn
        // that the call in this channel ended.
        Set<Participant> participants = null;
        final CallConference<Participant2> conference = rooms.get(channelId);
        if (conference != null) {
            participants = new HashSet<>();
            for (Participant2 participant : conference.getParticipants()) {
                for (CallState state : participant.getStates()) {
                    String userName = null;
                    UserAccount userAccount = UserManager.getInstance().getUserAccount(state.getUserId());
                    if (userAccount != null) {
                        userName = userAccount.getDisplayName();
                    }
                    participants.add(new Participant(state.getClientId(), state.getUserId(), userName, state.isScreen(), state.isMuted(),
                            state.isSilent(), state.getStreamId(), state.getCallStartTime(), state.isFailed(),
                            state.isConnected()));
                }
            }
        }
        final ParticipantsInChannel participantsInChannel = new ParticipantsInChannel(channelId, participants);
        WebSocketEventHandler.getInstance()
                .sendEvent(clientId, () -> new WebSocketEventData("cowork.call.participants", participantsInChannel));
    }

    /**
     * Allows to iterate through all clients in a {@link CallConference}.
     * 
     * @param channelId the id of the channel
     * @param clientIdConsumer of client id
     */
    public void forEachClientInRoom(GUID channelId, Consumer<String> clientIdConsumer) {
        // A null room from an unknown channel is accepted and results in no calls.
        forEachClient(rooms.get(channelId), clientIdConsumer);
    }

    /**
     * Allows to iterate through all clients in a {@link CallConference}.
     * 
     * @param room to send information to all its participants
     * @param clientIdConsumer of client id
     */
    public void forEachClient(CallConference<Participant2> room, Consumer<String> clientIdConsumer) {
        if (room != null) {
            for (Participant2 participant : room.getParticipants()) {
                clientIdConsumer.accept(participant.getClientId());
            }
        }
    }

    /**
     * Sends a broadcast to the room.
     * 
     * @param channelId the id of the channel
     * @param reaction the reaction
     * @param persist true to send the reaction to the other nodes
     */
    public void broadcastReaction(GUID channelId, String reaction, boolean persist) {
        // Because persist is false on receipt, a reaction crosses nodes at most once.
        getInstance().forEachClientInRoom(channelId, id -> WebSocketEventHandler.getInstance().sendEvent(id, () -> new WebSocketEventData("cowork.call.reaction", reaction)));
        if (persist) {
            PersistenceEvent.sendReaction(channelId, reaction);
        }
    }

    /**
     * Internal method to call {@link Participant2#handleSdp(CallSdpData)} on the corresponding call.
     *
     * @param clientId of the participant
     * @param callSdpData to identify the conference
     */
    public void handleSdp(@Nonnull String clientId, @Nonnull CallSdpData callSdpData) {
        // An SDP for a channel without a room creates one as a local SfuCall together with the
        // participant.
        Participant2 participant = getOrCreateParticipant(callSdpData.getChannelId(), clientId, false);
        participant.handleSdp(callSdpData);
    }

    /**
     * Passes an ice candidate of a client to {@link Participant2#addIceCandidate(String)} on the corresponding call.
     * 
     * @param clientId the id of the client
     * @param callIceCandidateData data of the candidate
     * @param fromMQ not used
     */
    public void handleIceCandidate(String clientId, CallIceCandidateData callIceCandidateData, boolean fromMQ) {
        // The candidate arrives as a JSON object encoded as a string. Only its "candidate" member
        // is read. Values that lack the "candidate:" prefix are ignored.
        String candidate = (String)((HashMap<?, ?>)new Json().fromJson(callIceCandidateData.getIceCandidate(), new JsonParameterizedType(HashMap.class, new Type[] { String.class, String.class }))).get("candidate");
        if (candidate != null && candidate.startsWith("candidate:")) {
            // A valid candidate for an unknown channel or client creates the room and participant
            // locally.
            Participant2 participant = getOrCreateParticipant(callIceCandidateData.getChannelId(), clientId, false);
            // This strips the 10-character prefix "candidate:". For example, "candidate:1 1 udp
            // ..." becomes "1 1 udp ...".
            participant.addIceCandidate(candidate.substring(10));
        }
    }

    /**
     * Gets an existing or creates a new {@link Participant2} and the corresponding {@link CallConference} that conatin the given channel id.
     *
     * @param channelId for which the call is
     * @param clientId for which the call is
     * @param fromMQ true if the message comes from MQ
     * @return the {@link Participant2}
     */
    @Nonnull
    private Participant2 getOrCreateParticipant(@Nonnull GUID channelId, @Nonnull String clientId, boolean fromMQ) {
        // On first use the conference type depends on where the request came from. A request from
        // another node creates a ClientRegistryImpl, and a local request creates an SfuCall.
        // Whichever is created first stays in the map for this channel. A later request from the
        // other origin reuses it and does not replace it.
        CallConference<Participant2> callConference = rooms.computeIfAbsent(channelId, id -> fromMQ ? new ClientRegistryImpl(id) : new SfuCall(id));
        return callConference.getOrCreateParticipant(clientId, fromMQ);
    }

    /**
     * Try to get the participant
     * 
     * @param channelId the id of the channel
     * @param clientId the id of the client
     * @return the participant or null if not found
     */
    @Nullable
    private Participant2 findParticipant(@Nonnull GUID channelId, @Nonnull String clientId) {
        CallConference<Participant2> callConference = rooms.get(channelId);
        if (callConference != null) {
            // This lookup does not create anything, unlike getOrCreateParticipant.
            return callConference.getParticipant(clientId);
        }
        return null;
    }

    /**
     * Events used for the node-to-node communication.
     */
    @JsonData
    public enum PersistenceEventType {
        // call states of a client were added
        PARTICIPANT_ADDED,
        // call states of a client were removed
        PARTICIPANT_REMOVED,
        // call states of a client were changed
        PARTICIPANT_CHANGED,
        // sdp from sfu to client
        SDP_CLIENT,
        // sdp from client to sfu
        SDP_SFU,
        // ice candidate from client to sfu
        ICECANDIDATE,
        // speaking status of clients in channel
        SPEAKING,
        // hand up status of a client
        HANDUP,
        // sends a reaction to all clients in a channel
        REACTION,
        // audiolevels status of clients in channel
        AUDIOLEVEL,
        // the transcription of a channel's call was started
        TRANSCRIPTION_STARTED,
        // the transcription of a channel's call was stopped
        TRANSCRIPTION_STOPPED,
        // a new segment of a call transcript
        TRANSCRIPT_SEGMENT,
        // the new server node sends this event so that the other cluster nodes send information about existing state
        NEW_NODE;
    }

    /**
     * Persistence Event to be sent over the mq.
     */
    @JsonData
    public static class PersistenceEvent {

        private PersistenceEventType type;

        @JsonExcludeNull
        private GUID userId;

        private GUID channelId;

        @JsonExcludeNull
        private Collection<CallState> callStates;

        @JsonExcludeNull
        private String clientId;

        @JsonExcludeNull
        private CallSdpData callSdp;

        @JsonExcludeNull
        private String candidate;

        @JsonExcludeNull
        private List<String> speakingInChannel;

        /**
         * This is a primitive, so it is always serialized. It is only meaningful for HANDUP
         * events.
         */
        private boolean handup;

        @JsonExcludeNull
        private String reaction;

        @JsonExcludeNull
        private Map<String, Integer> audioLevelsInChannel;

        @JsonExcludeNull
        private TranscriptSegment transcriptSegment;

        PersistenceEvent() {
        }

        /**
         * Tells the other nodes that the transcription of a call was started.
         * @param channelId the id of the channel
         * @param startSegment the segment that marks the start, or null
         */
        public static void sendTranscriptionStarted(@Nonnull GUID channelId, @Nullable TranscriptSegment startSegment) {
            sendTranscript(PersistenceEventType.TRANSCRIPTION_STARTED, channelId, startSegment);
        }

        /**
         * Tells the other nodes that the transcription of a call was stopped.
         * @param channelId the id of the channel
         * @param stopSegment the segment that marks the end, or null
         */
        public static void sendTranscriptionStopped(@Nonnull GUID channelId, @Nullable TranscriptSegment stopSegment) {
            sendTranscript(PersistenceEventType.TRANSCRIPTION_STOPPED, channelId, stopSegment);
        }

        /**
         * Sends a new transcript segment to the other nodes.
         * @param channelId the id of the channel
         * @param transcriptSegment the segment
         */
        public static void sendTranscriptSegment(@Nonnull GUID channelId, @Nonnull TranscriptSegment transcriptSegment) {
            sendTranscript(PersistenceEventType.TRANSCRIPT_SEGMENT, channelId, transcriptSegment);
        }

        private static void sendTranscript(@Nonnull PersistenceEventType type, @Nonnull GUID channelId, @Nullable TranscriptSegment segment) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.channelId = channelId;
            event.transcriptSegment = segment;
            Persistence.getInstance().sendEvent(event);
        }

        /**
         * Sends changed call states of a participant to the other nodes.
         * @param type the type of the change
         * @param channelId the id of the channel
         * @param clientId the id of the client
         * @param callStates the states to send
         */
        @Nonnull
        public static void sendChangedCallParticipant(PersistenceEventType type, GUID channelId, String clientId, @Nonnull Collection<CallState> callStates) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.channelId = channelId;
            event.clientId = clientId;
            event.callStates = callStates;
            Persistence.getInstance().sendEvent(event);
        }

        public static void sendSdp(String clientId, CallSdpData sdp, boolean fromSfuToClient) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = fromSfuToClient ? PersistenceEventType.SDP_CLIENT : PersistenceEventType.SDP_SFU;
            event.channelId = sdp.getChannelId();
            event.clientId = clientId;
            event.callSdp = sdp;
            Persistence.getInstance().sendEvent(event);
        }

        public static void sendICECandidate(@Nonnull GUID channelId, @Nonnull String clientId, @Nonnull String candidate) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.ICECANDIDATE;
            event.channelId = channelId;
            event.clientId = clientId;
            event.candidate = candidate;
            Persistence.getInstance().sendEvent(event);
        }

        public static void sendSpeaking(GUID channelId, List<String> speakingInChannel) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.SPEAKING;
            event.channelId = channelId;
            event.speakingInChannel = speakingInChannel;
            Persistence.getInstance().sendEvent(event);
        }

        public static void sendAudioLevel(GUID channelId, Map<String, Integer> audioLevels) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.AUDIOLEVEL;
            event.channelId = channelId;
            event.audioLevelsInChannel = audioLevels;
            Persistence.getInstance().sendEvent(event);
        }

        @Nonnull
        public static void sendHandUp(GUID userId, GUID channelId, String clientId, boolean handup) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.HANDUP;
            event.userId = userId;
            event.channelId = channelId;
            event.clientId = clientId;
            event.handup = handup;
            Persistence.getInstance().sendEvent(event);
        }

        /**
         * @param channelId the id of the channel
         * @param reaction the reaction
         */
        public static void sendReaction(GUID channelId, String reaction) {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.REACTION;
            event.channelId = channelId;
            event.reaction = reaction;
            Persistence.getInstance().sendEvent(event);
        }

        /**
         * Asks the other nodes to send the participants of their calls.
         */
        public static void sendNewNode() {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.NEW_NODE;
            Persistence.getInstance().sendEvent(event);
        }
    }

    private class PersistenceEventListener implements PersistenceListener<PersistenceEvent> {

        @Override
        public void eventReceived(@Nonnull PersistenceEvent object) {
            handleEvent(object);
        }

        public void handleEvent(@Nonnull PersistenceEvent event) {
            GUID userId = event.userId;
            GUID channelId = event.channelId;
            String clientId = event.clientId;
            boolean handup = event.handup;
            String reaction = event.reaction;
            switch (event.type) {
                case PARTICIPANT_ADDED:
                    // State from another node is mirrored locally, creating a ClientRegistryImpl
                    // room if none exists.
                    Participant2 persitenceParticipant = getOrCreateParticipant(channelId, clientId, true);
                    for (CallState state : event.callStates) {
                        persitenceParticipant.addState(state);
                    }
                    broadcastParticipants(channelId);
                    return;

                case PARTICIPANT_REMOVED:
                    CallConference<Participant2> callConference = rooms.get(channelId);
                    if (callConference != null) {
                        Participant2 participant = callConference.getParticipant(clientId);
                        if (participant != null) {
                            for (CallState state : event.callStates) {
                                participant.removeState(state);
                            }
                            if (participant.getStates().isEmpty()) {
                                callConference.removeParticipant(clientId);
                                // This is the same atomic close-and-remove as in leaveCall. It is
                                // applied when another node reports that the last state of a
                                // client is gone.
                                rooms.computeIfPresent(channelId, (key, r) -> {
                                    if (r.getParticipants().isEmpty()) {
                                        // close the conference when it is empty
                                        r.close();
                                        return null;
                                    }
                                    return r;
                                });
                            }
                            broadcastParticipants(channelId);
                        }
                    }
                    return;

                case PARTICIPANT_CHANGED:
                    // A change for an unknown participant is dropped and does not create one.
                    Participant2 callParticipant = findParticipant(channelId, clientId);
                    if (callParticipant != null) {
                        for (CallState state : event.callStates) {
                            callParticipant.putState(state);
                        }
                        broadcastParticipants(channelId);
                    }
                    return;

                case SDP_CLIENT:
                    // This is delivered to the client if it is connected to this node.
                    WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("cowork.call.sdp", event.callSdp));
                    break;

                case SDP_SFU:
                    Participant2 sdpParticipant = findParticipant(channelId, clientId);
                    // SDP and ICE from other nodes are applied only where this node holds the
                    // SfuPeer for that client.
                    if (sdpParticipant instanceof SfuPeer) {
                        sdpParticipant.handleSdp(event.callSdp);
                    }
                    break;

                case ICECANDIDATE:
                    Participant2 sfuParticipant = findParticipant(channelId, clientId);
                    if (sfuParticipant instanceof SfuPeer) {
                        sfuParticipant.addIceCandidate(event.candidate);
                    }
                    break;

                case SPEAKING: {
                    final CallConference<Participant2> conf = rooms.get(channelId);
                    if (conf != null) {
                        WebSocketEventHandler instance = WebSocketEventHandler.getInstance();
                        WebSocketEventData webEvent = new WebSocketEventData("cowork.call.speaking", event.speakingInChannel);
                        // One event object is built and reused for every participant of the room.
                        for (String id : conf.getParticipantIds()) {
                            instance.sendEvent(id, () -> webEvent);
                        }
                    }
                    break;
                }

                case AUDIOLEVEL: {
                    final CallConference<Participant2> c = rooms.get(channelId);
                    if (c != null) {
                        WebSocketEventHandler instance = WebSocketEventHandler.getInstance();
                        WebSocketEventData webEvent = new WebSocketEventData("cowork.call.audiolevels", event.audioLevelsInChannel);
                        for (String id : c.getParticipantIds()) {
                            instance.sendEvent(id, () -> webEvent);
                        }
                    }
                    break;
                }

                case HANDUP:
                    // Persist is false, so the received hand-up is applied locally and not
                    // forwarded again.
                    setHandUp(clientId, userId, channelId, handup, false);
                    break;

                case REACTION:
                    broadcastReaction(channelId, reaction, false);
                    break;

                // Only SfuCall rooms are announced to a joining node. ClientRegistryImpl rooms
                // only mirror state that another node already owns. Re-sending them would echo
                // that state back to its owner.
                case NEW_NODE:
                    for (CallConference<Participant2> room : rooms.values()) {
                        if (room instanceof SfuCall) {
                            GUID chid = room.getChannelId();
                            for (Participant2 p : room.getParticipants()) {
                                // Each participant is resent as PARTICIPANT_ADDED, so the new node
                                // builds its mirror from ordinary add events. This relies on
                                // adding a state that is already present doing no harm on the
                                // receiving side.
                                PersistenceEvent.sendChangedCallParticipant(CoWorkCallsManager.PersistenceEventType.PARTICIPANT_ADDED, chid, p.getClientId(), p.getStates());
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }

    }
}
