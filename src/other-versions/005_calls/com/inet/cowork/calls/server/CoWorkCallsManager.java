package com.inet.cowork.calls.server;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.calls.server.data.CallEvent;
import com.inet.cowork.calls.server.data.CallIceCandidateData;
import com.inet.cowork.calls.server.data.CallSdpData;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.HandUpData;
import com.inet.cowork.calls.server.data.Participant;
import com.inet.cowork.calls.server.data.ParticipantsInChannel;
import com.inet.cowork.calls.server.data.TranscriptSegment;
import com.inet.cowork.calls.server.sfu.CallParticipant;
import com.inet.cowork.calls.server.sfu.IceSession;
import com.inet.cowork.calls.server.sfu.ParticipantRegistry;
import com.inet.cowork.calls.server.sfu.SfuChannel;
import com.inet.cowork.calls.server.sfu.SfuClientChannel;
import com.inet.cowork.calls.server.sfu.SfuParticipant;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscript;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptRecorder;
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
 * Keeps track of users participating in calls in every channel
 *
 */
public class CoWorkCallsManager
{
    /**
     * The known types of the persistence events for the call.
     */
    @JsonData
    public enum PersistenceEventType
    {
        /**
         * A call participant was added.
         */
        PARTICIPANT_ADDED,

        /**
         * A call participant was removed.
         */
        PARTICIPANT_REMOVED,

        /**
         * A call participant was changed.
         */
        PARTICIPANT_CHANGED,

        /**
         * Happens when a SDP offer/answer must be delivered to a client
         */
        SDP_CLIENT,

        /**
         * Happens when a SDP offer/answer from an client is received and must be handled by the sfu
         */
        SDP_SFU,

        /**
         * Happens, when a client sends an icecandidate to the sfu
         */
        ICECANDIDATE,

        /**
         * Happens when someone is speaking in a channel
         */
        SPEAKING,

        /**
         * Happens when a client has hand up
         */
        HANDUP,

        /**
         * Happens when a user reacts in a call
         */
        REACTION,

        /**
         * Happens when the audio level changed
         */
        AUDIOLEVEL,

        /**
         * Indicates that transcription started in this call.
         */
        TRANSCRIPTION_STARTED,

        /**
         * Indicates that transcription stopped in this call.
         */
        TRANSCRIPTION_STOPPED,

        /**
         * A transcript segment was added by an SFU node.
         */
        TRANSCRIPT_SEGMENT,

        /**
         * Happens, when a new node get added to restore te calls for the new node
         */
        NEW_NODE
    }

    /**
     * An event about calls that is exchanged between the nodes through the persistence.
     */
    @JsonData
    public static class PersistenceEvent
    {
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

        private boolean handup;

        @JsonExcludeNull
        private String reaction;

        @JsonExcludeNull
        private Map<String, Integer> audioLevelsInChannel;

        @JsonExcludeNull
        private TranscriptSegment transcriptSegment;

        PersistenceEvent()
        {

        }

        /**
         * @param type The type of the persistence event
         * @param channelId the channelId of the call
         * @param clientId the client id of the current user
         * @param callStates the List of all states for the participant
         */
        public static void sendChangedCallParticipant( PersistenceEventType type, GUID channelId, String clientId, @Nonnull Collection<CallState> callStates )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = type;
            pe.channelId = channelId;
            pe.clientId = clientId;
            pe.callStates = callStates;
            Persistence.getInstance().sendEvent( pe );
        }

        public static void sendSdp( String messageClientId, final CallSdpData callSdp, boolean toClient )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = toClient ? PersistenceEventType.SDP_CLIENT : PersistenceEventType.SDP_SFU;
            pe.channelId = callSdp.getChannelId();
            pe.clientId = messageClientId;
            pe.callSdp = callSdp;
            Persistence.getInstance().sendEvent( pe );
        }

        public static void sendICECandidate( @Nonnull GUID channelId, @Nonnull String clientId, @Nonnull String candidate )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.ICECANDIDATE;
            pe.channelId = channelId;
            pe.clientId = clientId;
            pe.candidate = candidate;
            Persistence.getInstance().sendEvent( pe );
        }
        public static void sendSpeaking( GUID channelId, List<String> speakingInChannel )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.SPEAKING;
            pe.channelId = channelId;
            pe.speakingInChannel = speakingInChannel;
            Persistence.getInstance().sendEvent( pe );
        }

        public static void sendAudioLevel( GUID channelId, Map<String, Integer>  audioLevelsInChannel )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.AUDIOLEVEL;
            pe.channelId = channelId;
            pe.audioLevelsInChannel = audioLevelsInChannel;
            Persistence.getInstance().sendEvent( pe );
        }

        public static void sendHandUp( GUID userId, GUID channelId, String clientId, boolean handup )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.HANDUP;
            pe.userId = userId;
            pe.channelId = channelId;
            pe.clientId = clientId;
            pe.handup = handup;
            Persistence.getInstance().sendEvent( pe );
        }

        public static void sendReaction( GUID channelId, String reaction )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.REACTION;
            pe.channelId = channelId;
            pe.reaction = reaction;
            Persistence.getInstance().sendEvent( pe );
        }

        /**
         * Forwards a transcription start notification to all cluster nodes.
         *
         * @param channelId the channel in which transcription started
         * @param startSegment the start system segment (may be null if not yet available)
         */
        public static void sendTranscriptionStarted( @Nonnull GUID channelId, @Nullable TranscriptSegment startSegment )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.TRANSCRIPTION_STARTED;
            pe.channelId = channelId;
            pe.transcriptSegment = startSegment;
            Persistence.getInstance().sendEvent( pe );
        }

        /**
         * Forwards a transcription stop notification to all cluster nodes.
         *
         * @param channelId the channel in which transcription stopped
         * @param stopSegment the stop system segment (may be null if not yet available)
         */
        public static void sendTranscriptionStopped( @Nonnull GUID channelId, @Nullable TranscriptSegment stopSegment )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.TRANSCRIPTION_STOPPED;
            pe.channelId = channelId;
            pe.transcriptSegment = stopSegment;
            Persistence.getInstance().sendEvent( pe );
        }

        /**
         * Forwards a produced transcript segment to all cluster nodes.
         *
         * @param channelId the channel in which the segment was produced
         * @param transcriptSegment the produced transcript segment
         */
        public static void sendTranscriptSegment( @Nonnull GUID channelId, @Nonnull TranscriptSegment transcriptSegment )
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.TRANSCRIPT_SEGMENT;
            pe.channelId = channelId;
            pe.transcriptSegment = transcriptSegment;
            Persistence.getInstance().sendEvent( pe );
        }

        public static void sendNewNode()
        {
            PersistenceEvent pe = new PersistenceEvent();
            pe.type = PersistenceEventType.NEW_NODE;
            Persistence.getInstance().sendEvent( pe );
        }
    }

    private class PersistenceEventListener implements PersistenceListener<PersistenceEvent>
    {
        /**
         * Handles a persistence event and applies it to the local call state.
         *
         * @param persistenceEvent the event to process
         */
        public void handleEvent( @Nonnull PersistenceEvent persistenceEvent )
        {
            GUID userId = persistenceEvent.userId;
            GUID channelId = persistenceEvent.channelId;
            String clientId = persistenceEvent.clientId;
            boolean handup = persistenceEvent.handup;
            String reaction = persistenceEvent.reaction;
            TranscriptSegment transcriptSegment = persistenceEvent.transcriptSegment;
            switch( persistenceEvent.type )
            {
                case PARTICIPANT_ADDED:
                    // The emptiness check must come before getOrCreateParticipant, which creates
                    // the room; afterwards containsKey would always be true and callStarted would
                    // never fire for a call first seen through the persistence.
                    boolean firstParticipant = !callRooms.containsKey( channelId );
                    // Passing true makes a room created here an SfuChannel rather than an
                    // IceSession, so a node that learns of a call only through the persistence
                    // holds a remote view of it, and NEW_NODE restores only IceSession rooms,
                    // never these.
                    CallParticipant participantAdd = getOrCreateParticipant( channelId, clientId, true );
                    for( CallState callState : persistenceEvent.callStates )
                    {
                        // Store the participant in the call map
                        participantAdd.addState( callState );
                    }
                    if( firstParticipant )
                    {
                        notifyListeners( listener -> listener.callStarted( channelId ) );
                    }
                    // All states are stored before any participantJoined fires, so listeners that
                    // read the room already see the complete participant.
                    for( CallState callState : persistenceEvent.callStates )
                    {
                        notifyListeners( listener -> listener.participantJoined( channelId, callState ) );
                    }
                    sendParticipantsUpdate( channelId );
                    break;

                case PARTICIPANT_REMOVED:
                    ParticipantRegistry<CallParticipant> clientChannel = callRooms.get( channelId );
                    if( clientChannel != null )
                    {
                        CallParticipant participant = clientChannel.getParticipant( clientId );
                        if( participant != null )
                        {
                            // participantLeft fires before the state is removed, so a listener can
                            // still find the leaving state in the room while it is notified.
                            for( CallState callState : persistenceEvent.callStates )
                            {
                                notifyListeners( listener -> listener.participantLeft( channelId, callState ) );
                                participant.removeState( callState );
                            }
                            // The participant entry is dropped only when its last state is gone; a
                            // client with a second stream, such as a screen share, stays in the
                            // room.
                            if( participant.getStates().isEmpty() )
                            {
                                clientChannel.removeParticipant( clientId );
                                // computeIfPresent checks for emptiness and removes the room as
                                // one atomic step on the map, so a participant joining at the same
                                // moment cannot end up in a room that was just closed. A null
                                // result means the room is gone and the call has ended.
                                if( callRooms.computeIfPresent( channelId, ( k, v ) -> {
                                    if( v.getParticipants().isEmpty() )
                                    {
                                        v.close(); // Stop the SFU resources if the call is empty
                                        return null;
                                    }
                                    return v;
                                } ) == null )
                                {
                                    notifyListeners( l -> l.callEnded( channelId ) );
                                }
                            }
                            // The update is sent even when the room was removed; sendParticipants
                            // then reports the channel with a null participant set, which tells
                            // clients that no call remains.
                            sendParticipantsUpdate( channelId );
                        }
                    }
                    break;
                case PARTICIPANT_CHANGED:
                    CallParticipant participant = findParticipant( channelId, clientId );
                    if( participant != null )
                    {
                        for( CallState callState : persistenceEvent.callStates )
                        {
                            participant.putState( callState ); // Update the current state with the changes
                        }
                        sendParticipantsUpdate( channelId );
                    }
                    break;
                case SDP_CLIENT:
                    final CallSdpData callSdp = persistenceEvent.callSdp;
                    // The SDP is pushed to the web socket of clientId on every node; only the node
                    // that holds that client's connection can deliver it.
                    WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "cowork.call.sdp", callSdp ) );
                    break;
                case SDP_SFU:
                    // Only an SfuParticipant handles a client's SDP; on nodes where the client is
                    // a plain remote entry the event is ignored.
                    participant = findParticipant( channelId, clientId );
                    if( participant instanceof SfuParticipant )
                    {
                        participant.handleSdp( persistenceEvent.callSdp ); // Handle the SDP answer or offer of clients
                    }
                    break;
                case ICECANDIDATE:
                    participant = findParticipant( channelId, clientId );
                    if( participant instanceof SfuParticipant )
                    {
                        // The candidate travels under the name onStreamRemoved; the SDP and ICE
                        // branches share the same instanceof guard, so only SFU-side participants
                        // act on it.
                        participant.onStreamRemoved( persistenceEvent.candidate );
                    }
                    break;
                case SPEAKING:
                    clientChannel = callRooms.get( channelId );
                    if( clientChannel != null )
                    {
                        WebSocketEventHandler webSocketEventHandler = WebSocketEventHandler.getInstance();
                        WebSocketEventData webSocketEventData = new WebSocketEventData( "cowork.call.speaking", persistenceEvent.speakingInChannel );
                        // Speaking and audio level events go only to clients that are participants
                        // of the room on this node; a node without the room drops them.
                        for( String messageClientId2 : clientChannel.getParticipantIds() )
                        {
                            webSocketEventHandler.sendEvent( messageClientId2, () -> webSocketEventData );
                        }
                    }
                    break;
                case HANDUP:
                    // persist is false, so the received change is applied locally without being
                    // sent back to the persistence, which would otherwise echo it between nodes.
                    setHandUp( clientId, userId, channelId, handup, false );
                    break;
                case REACTION:
                    // false keeps the reaction from being re-broadcast and from being recorded
                    // into the transcript a second time on this node.
                    sendReaction( channelId, reaction, false );
                    break;
                case AUDIOLEVEL:
                    clientChannel = callRooms.get( channelId );
                    if( clientChannel != null )
                    {
                        WebSocketEventHandler webSocketEventHandler = WebSocketEventHandler.getInstance();
                        WebSocketEventData webSocketEventData = new WebSocketEventData( "cowork.call.audiolevels", persistenceEvent.audioLevelsInChannel );
                        for( String messageClientId2 : clientChannel.getParticipantIds() )
                        {
                            webSocketEventHandler.sendEvent( messageClientId2, () -> webSocketEventData );
                        }
                    }
                    break;
                case TRANSCRIPTION_STARTED:
                    TranscriptRecorder.getInstance().startRecording( channelId, transcriptSegment );
                    break;
                case TRANSCRIPTION_STOPPED:
                    TranscriptRecorder.getInstance().stopRecording( channelId, transcriptSegment );
                    break;
                case TRANSCRIPT_SEGMENT:
                    // A segment event without a segment is ignored, while start and stop events
                    // pass a null segment on to the recorder.
                    if( transcriptSegment != null )
                    {
                        TranscriptRecorder.getInstance().appendSegment( channelId, transcriptSegment );
                    }
                    break;
                case NEW_NODE:
                    // We have to restore the ice sessions
                    for( ParticipantRegistry<CallParticipant> registry : callRooms.values() )
                    {
                        // Only IceSession rooms hold the participants local to this node;
                        // SfuChannel rooms only mirror other nodes and must not be re-announced,
                        // or every node would echo every call back to the cluster.
                        if( registry instanceof IceSession )
                        {
                            GUID restoreChannelId = registry.getChannelId();
                            // Every local participant is re-sent as PARTICIPANT_ADDED, so nodes
                            // that already know it receive a duplicate add; addState is expected
                            // to tolerate a state it already holds.
                            for( CallParticipant restoreParticipant : registry.getParticipants() )
                            {
                                PersistenceEvent.sendChangedCallParticipant( PersistenceEventType.PARTICIPANT_ADDED, restoreChannelId,
                                        restoreParticipant.getClientId(), restoreParticipant.getStates() );
                            }
                            // Send the transcription start and all other transcript segments to the nodes.
                            CallTranscript transcript = TranscriptRecorder.getInstance().getTranscript( restoreChannelId );
                            if( transcript != null )
                            {
                                List<TranscriptSegment> segments = transcript.getSegments();
                                // Only the first system segment with the start key counts as the
                                // start. If none exists, startSegment stays null and the start
                                // event is sent without a segment.
                                TranscriptSegment startSegment = null;
                                for( TranscriptSegment segment : segments )
                                {
                                    if( segment.isSystem() && "cowork.calls.transcript.event.transcript.started".equals( segment.getSystemMessageKey() ) )
                                    {
                                        startSegment = segment;
                                        break;
                                    }
                                }
                                // The start is sent before the other segments so the receiving
                                // recorder has begun recording before segments are appended;
                                // segments keep the order of the transcript.
                                PersistenceEvent.sendTranscriptionStarted( restoreChannelId, startSegment );
                                for( TranscriptSegment segment : segments )
                                {
                                    // Identity comparison skips exactly the segment already sent
                                    // as the start, so it is not appended twice.
                                    if( startSegment == segment )
                                    {
                                        continue;
                                    }
                                    PersistenceEvent.sendTranscriptSegment( restoreChannelId, segment );
                                }
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * The cast assumes the listener is only registered for PersistenceEvent; any other object
         * throws ClassCastException.
         */
        public void eventReceived( @Nonnull Object event )
        {
            handleEvent( (PersistenceEvent)event );
        }
    }

    /**
     * Double-checked lazy creation. instance is not volatile, so another thread may read it
     * outside the lock without seeing a fully built manager; the lock itself only prevents two
     * instances from being created.
     */
    static class InstanceHolder
    {
        private static CoWorkCallsManager instance = null;

        @Nonnull
        public static CoWorkCallsManager getInstance()
        {
            CoWorkCallsManager v = instance;
            if( v == null )
            {
                synchronized( CoWorkCallsManager.class )
                {
                    v = instance;
                    if( v == null )
                    {
                        instance = new CoWorkCallsManager();
                        // Returns inside the lock; if another thread created the instance first, v
                        // is that instance and is returned below.
                        return instance;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Maps a channel id to its room. A key exists exactly while a call runs in that channel; an
     * empty room is removed through computeIfPresent.
     */
    private ConcurrentHashMap<@Nonnull GUID, @Nonnull ParticipantRegistry<CallParticipant>> callRooms = new ConcurrentHashMap<>();

    /**
     * Copy-on-write lets listeners be added or removed while a notification is running; each loop
     * sees a snapshot.
     */
    private final CopyOnWriteArrayList<CoWorkCallsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns the singleton instance of this {@link CoWorkCallsManager}.
     *
     * @return the singleton instance
     */
    @Nonnull
    public static CoWorkCallsManager getInstance()
    {
        return InstanceHolder.getInstance();
    }

    private CoWorkCallsManager()
    {
        // The listener is registered before NEW_NODE is sent, so the restore events that other
        // nodes send in reply are not missed.
        Persistence.getInstance().registerListener( new PersistenceEventListener() );
        // Sent asynchronously because the constructor still runs inside the singleton lock. Other
        // nodes reply by re-announcing their calls to this node.
        ForkJoinPool.commonPool().execute( PersistenceEvent::sendNewNode );
    }

    /**
     * Adds a call listener.
     *
     * @param listener the listener to add
     */
    public void addListener( @Nonnull CoWorkCallsListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Removes a call listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener( @Nonnull CoWorkCallsListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * One failing listener is logged and does not stop the rest from being notified, nor does it
     * break the caller's state change.
     */
    private void notifyListeners( @Nonnull Consumer<CoWorkCallsListener> consumer )
    {
        for( CoWorkCallsListener listener : listeners )
        {
            try
            {
                consumer.accept( listener );
            }
            catch( Throwable e )
            {
                CoWorkManager.LOGGER.error( e );
            }
        }
    }

    /**
     * Adds a user to a call
     * @param messageClientId the client id to add.
     * @param streamId the id of the stream, necessary for identifying participants clientside
     * @param screen true, if the user is sharing the screen.
     * @param channelId the channel in which the call is
     * @param muted true, if the participant is muted.
     * @param silent true, if the participant wants silent only.
     * @param connected true, if the participant is already connected.
     */
    public void addParticipant( @Nonnull String messageClientId, String streamId, boolean screen, @Nonnull GUID channelId, boolean muted, boolean silent, boolean connected )
    {
        UserManager userAPI = UserManager.getInstance();
        GUID userId = userAPI.getCurrentUserAccountID();
        // The state belongs to the current user of the calling thread, so this must run in the
        // request context of the joining user.
        CallState potentialCallState = new CallState( messageClientId, userId, screen, muted, silent, connected, streamId, System.currentTimeMillis() );

        CallParticipant existingParticipant = findParticipant( channelId, messageClientId );
        if( existingParticipant == null )
        {
            // If the client connects to a new channel, it should be removed from all old channels.
            // This apply even when the user was in a call already.
            removeClientFromAllCalls( messageClientId, channelId );
        }
        else
        {
            // If a user is already in the call with this stream, it cannot be added once again.
            if( existingParticipant.getStates().stream().filter( s -> s.getStreamId().equals( streamId ) ).findAny().isPresent() )
            {
                return;
            }
        }

        // When the channel has no call yet, the listeners are informed about a new call
        boolean firstParticipant = !callRooms.containsKey( channelId );
        // false creates an IceSession room, which marks the call as local to this node.
        CallParticipant participant = getOrCreateParticipant( channelId, messageClientId, false );

        // Store the participant in the call map
        participant.addState( potentialCallState );
        if( firstParticipant )
        {
            notifyListeners( listener -> listener.callStarted( channelId ) );
        }

        // Set the active call status if the user shares it
        try( InputStream in = userAPI.getBinaryData( userId, new BinaryDataKey( "globalUserViewSettings", false, false ) ) )
        {
            if( in != null )
            {
                String json = IOFunctions.readString( in, StandardCharsets.UTF_8 );
                if( !StringFunctions.isEmpty( json ) )
                {
                    HashMap<String, Object> viewSettings = new Json().fromJson( json, HashMap.class );
                    if( viewSettings != null )
                    {
                        Object shareCallStatus = viewSettings.get( "cowork.calls.sharecallstatus" );
                        // A missing setting counts as sharing enabled; only an explicit non-TRUE
                        // value opts out. The flag is saved only when it was actually added.
                        if( shareCallStatus == null || shareCallStatus.equals( Boolean.TRUE ) )
                        {
                            UserStatus userStatus = CoWorkManager.getInstance().getUserStatus( userId );
                            if( userStatus.getFlags().add( "activecall" ) )
                            {
                                CoWorkManager.getInstance().saveUserStatus( userStatus );
                            }
                        }
                    }
                }
            }
        }
        catch( Throwable e )
        {
            CoWorkManager.LOGGER.error( e );
        }


        ParticipantRegistry<CallParticipant> registry = participant.getRegistry();
        // Send all existing participants info about the new participant
        // This inform existing clients to update their participants in the channel
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
        // The new client is included, because its state was already added above.
        notifyCallClients( registry, clientId -> WebSocketEventHandler.getInstance().sendEvent( clientId,
                () -> new WebSocketEventData( "cowork.call.participant.joined", new Participant( messageClientId, userId, userAccount == null ? null : userAccount.getDisplayName(), screen, muted, silent, potentialCallState.getStreamId(), potentialCallState.getCallStartTime(), potentialCallState.isFailed(), potentialCallState.isConnected() ) ) ) );
        notifyListeners( listeners -> listeners.participantJoined( channelId, potentialCallState ) );
        // Update all participants in the channel of a call
        CoWorkManager.getInstance().sendMembersChangedInChannel( channelId );
        // Send the new participant the current list of all participants in the channel
        sendParticipantsUpdate( channelId );
        // Send the new participant the current raised hands
        List<CallEvent> events = registry.getEvents();
        // The current raised hands go only to the new client. Events without a user id still
        // contribute their client id but no name.
        Set<@Nonnull String> clientIds = new LinkedHashSet<>();
        Set<LocalizedKey> usernames = new LinkedHashSet<>();
        for( CallEvent event : events )
        {
            clientIds.add( event.getClientId() );
            GUID eventUserId = event.getUserId();
            if( eventUserId == null )
            {
                continue;
            }
            UserAccount user = userAPI.getUserAccount( eventUserId );
            if( user != null )
            {
                usernames.add( new LocalizedKey( eventUserId.toString(), user.getDisplayName() ) );
            }
        }

        HandUpData handUpData = new HandUpData( clientIds, usernames );
        WebSocketEventHandler.getInstance().sendEvent( messageClientId, () -> new WebSocketEventData( "cowork.call.handup", handUpData ) );
        // Broadcast last, after all local work is done; other nodes mirror the new state through
        // PARTICIPANT_ADDED.
        PersistenceEvent.sendChangedCallParticipant( PersistenceEventType.PARTICIPANT_ADDED, channelId, messageClientId, Collections.singleton( potentialCallState ) );
    }

    /**
     * Removes a participant from a call.
     * @param messageClientId id of the client currently connected to the participant.
     * @param channelId the channel id in which the call is.
     * @param streamId the id of the stream
     */
    public void removeParticipant( @Nonnull String messageClientId, @Nonnull GUID channelId, String streamId )
    {
        // Notify all clients about the removed participant
        ParticipantRegistry<CallParticipant> clientsInChannel = callRooms.get( channelId );
        if( clientsInChannel == null )
        {
            // There is no call in this channel, e.g. the call was already ended.
            return;
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();

        if( clientsInChannel != null )
        {
            CallParticipant participant = clientsInChannel.getParticipant( messageClientId );
            if( participant != null )
            {
                // states is the live collection of the participant; the isEmpty check further down
                // relies on the removals made in this loop.
                Collection<CallState> states = participant.getStates();
                for( CallState state : states )
                {
                    // A null streamId removes every stream of the client, for example the call and
                    // a screen share together.
                    if( streamId != null && !state.getStreamId().equals( streamId ) )
                    {
                        continue;
                    }
                    // userId is taken from the stored state, so the status flag below is cleared
                    // for the owner of the stream even when the current thread has no user.
                    userId = state.getUserId();
                    // Events and the persistence broadcast happen only when the state was really
                    // removed, so a repeated remove announces nothing.
                    if( participant.removeState( state ) )
                    {
                        UserAccount userAccount = UserManager.getInstance().getUserAccount( state.getUserId() );
                        notifyCallClients( clientsInChannel, clientId -> WebSocketEventHandler.getInstance().sendEvent( clientId,
                                () -> new WebSocketEventData( "cowork.call.participant.left", new Participant( state.getClientId(), state.getUserId(), userAccount == null ? null : userAccount.getDisplayName(), state.isScreen(), state.isMuted(), state.isSilent(), state.getStreamId(), state.getCallStartTime(), state.isFailed(), state.isConnected() ) ) ) );
                        notifyListeners( listeners -> listeners.participantLeft( channelId, state ) );
                        CoWorkManager.getInstance().sendMembersChangedInChannel( channelId );
                        sendParticipantsUpdate( channelId );
                        PersistenceEvent.sendChangedCallParticipant( PersistenceEventType.PARTICIPANT_REMOVED, channelId, messageClientId, Collections.singleton( state ) );
                    }
                    // Closing only a screen share leaves the hand raised; leaving with the main
                    // stream lowers it.
                    if( !state.isScreen() )
                    {
                        setHandUp( messageClientId, userId, channelId, false, true );
                    }
                }
                if( userId != null )
                {
                    if( states.isEmpty() )
                    {
                        clientsInChannel.removeParticipant( messageClientId );
                        // Let the client close the call in an explicit way
                        WebSocketEventHandler.getInstance().sendEvent( messageClientId, () ->
                                new WebSocketEventData( "cowork.call.forcedend", channelId ) );

                        // The activecall flag is cleared only when the user has no call state left
                        // in any channel on this node.
                        if( getCallStatesByUser( userId ).isEmpty() )
                        {
                            UserStatus userStatus = CoWorkManager.getInstance().getUserStatus( userId );
                            if( userStatus.getFlags().remove( "activecall" ) )
                            {
                                CoWorkManager.getInstance().saveUserStatus( userStatus );
                            }
                        }

                        // Same atomic close and remove as in the persistence handler; only the
                        // caller that actually removes the room reports callEnded.
                        boolean callEnded = callRooms.computeIfPresent( channelId, ( k, v ) -> {
                            if( v.getParticipants().isEmpty() )
                            {
                                v.close(); // Stop the SFU resources if the call is empty
                                return null;
                            }
                            return v;
                        } ) == null;
                        if( callEnded )
                        {
                            notifyListeners( listeners -> listeners.callEnded( channelId ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a call from the server.
     * If you want to hang up as a client, remove the client from the call through removeParticipant
     * @param channelId the channel id of the call to end
     */
    public void endCall( @Nonnull GUID channelId )
    {
        // The room is removed first, so concurrent lookups no longer find the call while its
        // participants are being torn down.
        ParticipantRegistry<CallParticipant> clientsInChannel = callRooms.remove( channelId );

        if( clientsInChannel != null )
        {
            for( CallParticipant participant : clientsInChannel.getParticipants() )
            {
                // Remove the active call status for this user
                participant.getStates().forEach( state -> {
                    UserStatus userStatus = CoWorkManager.getInstance().getUserStatus( state.getUserId() );
                    if( userStatus.getFlags().remove( "activecall" ) )
                    {
                        CoWorkManager.getInstance().saveUserStatus( userStatus );
                    }
                } );
                WebSocketEventHandler.getInstance().sendEvent( participant.getClientId(), () ->
                    new WebSocketEventData( "cowork.call.forcedend", channelId ) );
                // All states of a participant go in one PARTICIPANT_REMOVED event; other nodes
                // drop the participant once its states are empty.
                PersistenceEvent.sendChangedCallParticipant( PersistenceEventType.PARTICIPANT_REMOVED, channelId, participant.getClientId(), participant.getStates() );
                participant.getStates().forEach( s -> notifyListeners( listener -> listener.participantLeft( channelId, s ) ) );
            }
            clientsInChannel.close();
            CoWorkManager.getInstance().sendMembersChangedInChannel( channelId );
            sendParticipantsUpdate( channelId );
            notifyListeners( listeners -> listeners.callEnded( channelId ) );
        }
    }

    /**
     * Removes a client from all calls.
     * This operation will only be executed on the server-side,
     * the clients will be notified through the propagated messageClientId synchronisation, or the WebSocket connection closing.
     * @param messageClientId client id currently connected to the call.
     * @param exceptChannelId the channel id to exclude from removing the participant
     */
    public void removeClientFromAllCalls( @Nonnull String messageClientId, GUID exceptChannelId )
    {
        // The key set of a ConcurrentHashMap stays valid to iterate while removeParticipant
        // removes rooms during the loop.
        for( GUID channelId : callRooms.keySet() )
        {
            if( exceptChannelId != null && exceptChannelId.equals( channelId ))
            {
                continue;
            }
            removeParticipant( messageClientId, channelId, null );
        }
    }

    /**
     * Returns the IDs of all channels that have an active call.
     *
     * @return the IDs of all channels that have an active call
     */
    public Set<GUID> getActiveChannelIds()
    {
        // A copy, so the caller does not see later changes to the calls.
        return new HashSet<>( callRooms.keySet() );
    }


    /**
     * Gets all current calls
     * @return all current calls
     */
    @Nonnull
    public Collection<@Nonnull ParticipantRegistry<CallParticipant>> getCalls()
    {
        // A read-only view, not a copy; it reflects calls that start or end later.
        return Collections.unmodifiableCollection( callRooms.values() );
    }

    /**
     * Gets all call states of a channel.
     *
     * @param channelId the channel id to get the call states from
     * @return the set of call states of the channel, or null when the channel has no call
     */
    @Nullable
    public Set<CallState> getCallStates( @Nonnull GUID channelId )
    {
        ParticipantRegistry<?> registry = callRooms.get( channelId );
        return registry == null ? null : registry.getCallStates();
    }

    /**
     * Gets all calls of a existing user where the current user is registered
     * @param userId the id of the user all call should be filtered with
     * @return all calls of a existing user filtered by the parameter
     */
    public Map<GUID, Set<CallState>> getCallStatesByUser( @Nonnull GUID userId )
    {
        Map<GUID, Set<CallState>> callStatesByUser = new HashMap<>();
        for( Map.Entry<@Nonnull GUID, @Nonnull ParticipantRegistry<CallParticipant>> entry : callRooms.entrySet() )
        {
            // Collects only channels where the user has at least one state; an empty map means the
            // user is in no call on this node.
            Set<CallState> filteredByUserId = entry.getValue().getCallStates().stream().filter( c -> c.getUserId().equals( userId ) ).collect( Collectors.toSet() );
            if( !filteredByUserId.isEmpty() )
            {
                callStatesByUser.put( entry.getKey(), filteredByUserId );
            }
        }
        return callStatesByUser;
    }

    /**
     * Checks if a client is registered in a call
     * @param messageClientId the client id to be checked
     * @param channelId the channel id the client should be in
     * @return true, if the participant exist in the calls, false if not
     */
    public boolean hasClient( @Nonnull String messageClientId, GUID channelId )
    {
        if( channelId == null )
        {
            return false;
        }

        ParticipantRegistry<?> clientsInChannel = callRooms.get( channelId );
        if(clientsInChannel != null)
        {
            return clientsInChannel.hasParticipant( messageClientId );
        }

        return false;
    }

    /**
     * Updates the muted, silent and connected status of a participant.
     * @param messageClientId client id to identify the participant in the channel
     * @param streamId the id of the stream to update
     * @param channelId the channel id in which the participant in current call
     * @param muted true, if the participant has muted, false if not
     * @param silent true, if the participant wants to get silent only, false if not
     * @param connected true, if the participant has connected, false if not
     */
    public void updateParticipant( @Nonnull String messageClientId, String streamId, @Nonnull GUID channelId, boolean muted, boolean silent, boolean connected )
    {
        CallParticipant participant = findParticipant( channelId, messageClientId );
        if( participant == null )
        {
            return;
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // A stream id that is not found yields a new state with screen false and the current time
        // as call start.
        CallState oldState = participant.getStates().stream().filter( s -> s.getStreamId().equals( streamId ) ).findFirst().orElse( null );
        CallState callState = new CallState( messageClientId, userId, oldState == null ? false : oldState.isScreen(), muted, silent, connected, streamId, oldState == null ? System.currentTimeMillis() : oldState.getCallStartTime() );
        if(oldState != null)
        {
            // Once a stream is connected or failed, it keeps that state; the update parameters
            // cannot clear it.
            if(oldState.isConnected())
            {
                callState.setConnected();
            }
            if(oldState.isFailed())
            {
                callState.setFailed();
            }
        }

        participant.putState( callState );
        // Update all clients about the changed settings
        sendParticipantsUpdate( channelId );
        // Only an SfuClientChannel participant is broadcast as changed; other kinds are updated
        // only on this node.
        if(participant instanceof SfuClientChannel)
        {
            PersistenceEvent.sendChangedCallParticipant( PersistenceEventType.PARTICIPANT_CHANGED, channelId, messageClientId, Collections.singleton( callState ) );
        }
    }

    /**
     * Sets the hand up status for a use in a call
     * @param messageClientId the client id of the participant in the call
     * @param userId the user id of the participant in the call
     * @param channelId the channel id of the call
     * @param handUp true, when the user has hand up or already done it.
     * @param persist true, when a change should be sent to the other nodes through the persistence.
     */
    public void setHandUp( @Nonnull String messageClientId, GUID userId, @Nonnull GUID channelId, boolean handUp, boolean persist )
    {
        ParticipantRegistry<?> registry = callRooms.get( channelId );
        if( registry == null )
        {
            return;
        }
        List<CallEvent> events = registry.getEvents();
        CallEvent callEvent = new CallEvent( messageClientId, userId );
        boolean broadcast = false;
        // Raising a hand requires the client to be in the call; a raise from a client that is not
        // a participant falls into the else branch and lowers any hand it has.
        if( handUp && hasClient( messageClientId, channelId ) )
        {
            // Hand up only if the user is in the call
            if( !events.contains( callEvent ) )
            {
                // broadcast is true only when the list really changed, so repeated raises or
                // lowers send nothing.
                broadcast = events.add( callEvent );
                notifyClients( channelId, clientId -> WebSocketEventHandler.getInstance().sendEvent( clientId, () ->
                        new WebSocketEventData( "cowork.call.participant.handup", null ) ) );
            }
        }
        else
        {
            // Lower the hand
            broadcast = events.remove( callEvent );
        }

        //broadcast handup only when something changed
        if( broadcast )
        {
            UserManager userManager = UserManager.getInstance();
            Set<@Nonnull String> clientIds = new LinkedHashSet<>();
            Set<LocalizedKey> usernames = new LinkedHashSet<>();

            for( CallEvent event : events )
            {
                clientIds.add( event.getClientId() );

                GUID eventUserId = event.getUserId();
                if( eventUserId == null )
                {
                    continue;
                }
                UserAccount user = userManager.getUserAccount( eventUserId );
                if( user != null )
                {
                    usernames.add( new LocalizedKey( eventUserId.toString(), user.getDisplayName() ) );
                }
            }

            HandUpData handUpData = new HandUpData( clientIds, usernames );
            notifyClients( channelId, clientId -> WebSocketEventHandler.getInstance().sendEvent( clientId, () ->
                    new WebSocketEventData( "cowork.call.handup", handUpData ) ) );
            if( persist )
            {
                // Forwarded only for local changes; events received from the persistence pass
                // persist as false, which ends the echo.
                PersistenceEvent.sendHandUp( userId, channelId, messageClientId, handUp );
            }
        }
    }

    /**
     * Toggle the user's hand-up status.
     * If the user has already hand up, the hand up status will be lowered, otherwise the status will be hand up
     * @param messageClientId the client id used in the websocket connection
     * @param channelId the channel id in which the user is active
     */
    public void toggleHandUp( @Nonnull String messageClientId, @Nonnull GUID channelId )
    {
        ParticipantRegistry<?> registry = callRooms.get( channelId );
        if( registry == null )
        {
            return;
        }
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();

        // The toggle is decided from this node's event list; CallEvent equality on the client and
        // user decides whether the hand is found.
        boolean handUp = !registry.getEvents().contains( new CallEvent( messageClientId, userId ) );
        setHandUp( messageClientId, userId, channelId, handUp, true );
    }

    /**
     * Check if the current user has hand up in a call.
     * @param clientId the client connected to the provided channelID
     * @param channelId the channel id to check for hand up status
     * @return true, if the clientId connected identifies a client owned by the current user in the provided call
     */
    public boolean isHandUp( @Nonnull String clientId, @Nonnull GUID channelId )
    {
        ParticipantRegistry<?> registry = callRooms.get( channelId );
        if( registry == null )
        {
            return false;
        }

        GUID userId = UserManager.getInstance().getCurrentUserAccountID();

        return registry.getEvents().contains( new CallEvent( clientId, userId ) );
    }

    private void forEachConnectedClient( BiConsumer<GUID, String> clientIdConsumer )
    {
        Map<GUID, Set<String>> sessionKeysByUser = CoWorkManager.getInstance().getConnectedUsers();
        for( Map.Entry<GUID, Set<String>> entry : sessionKeysByUser.entrySet() )
        {
            for( String clientId : entry.getValue() )
            {
                clientIdConsumer.accept( entry.getKey(), clientId );
            }
        }
    }

    /**
     * Sends all participants in all calls to a client.
     * @param messageClientId the client id used in the websocket connection, all calls are send to.
     */
    public void sendParticipantsToAllCalls( String messageClientId )
    {
        // The user is read once per channel, from the current thread, so it must run in the
        // request context of the receiving client.
        callRooms.keySet().forEach( gid -> sendParticipants( UserManager.getInstance().getCurrentUserAccountID(), gid, messageClientId ) );
    }

    /**
     * Sends the current participants in a channel of a call to all connected clients.
     * @param channelId the channel id of the call in which the updates should be sent.
     */
    private void sendParticipantsUpdate( @Nonnull GUID channelId )
    {
        // The update goes to every connected client, not only to participants, so the channel list
        // can show calls the user is not in; sendParticipants filters by channel access.
        forEachConnectedClient( (userId, clientId) -> sendParticipants( userId, channelId, clientId ) );
    }

    /**
     * Resends the current participants in a channel of a call to all participants of the call
     * @param channelId the channel id of the call in which the updates should be sent.
     */
    public void resendParticipantStates( @Nonnull GUID channelId )
    {
        ParticipantRegistry<CallParticipant> clientsInChannel = callRooms.get( channelId );
        if( clientsInChannel != null )
        {
            for( CallParticipant participant : clientsInChannel.getParticipants() )
            {
                for( CallState cs : participant.getStates() )
                {
                    sendParticipants( cs.getUserId(), channelId, cs.getClientId() );
                }
            }
        }
    }

    /**
     * Sends all participants in a channel of a call
     * @param userId the user id of the client that receives the participants
     * @param channelId the channel id of the call
     * @param messageClientId the client id usable in the websocket connection, only to this client the participant list is send
     */
    private void sendParticipants( GUID userId, @Nonnull GUID channelId, String messageClientId )
    {
        // The channel may have been deleted
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
        if( channel == null )
        {
            return;
        }
        // Executed only when the user has access to the channel
        if( !channel.isAvailable( userId ) )
        {
            return;
        }

        // participants stays null when there is no call, and clients read a null set as the call
        // having ended.
        Set<Participant> participants = null;
        ParticipantRegistry<CallParticipant> clientChannel = callRooms.get( channelId );
        if( clientChannel != null )
        {
            participants = new HashSet<>();
            for( CallParticipant p : clientChannel.getParticipants() )
            {
                for( CallState callState : p.getStates() )
                {
                    String username = null;
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( callState.getUserId() );
                    if( userAccount != null )
                    {
                        username = userAccount.getDisplayName();
                    }
                    participants.add( new Participant( callState.getClientId(), callState.getUserId(), username, callState.isScreen(), callState.isMuted(), callState.isSilent(), callState.getStreamId(), callState.getCallStartTime(), callState.isFailed(), callState.isConnected() ) );
                }
            }
        }
        ParticipantsInChannel participantsInChannel = new ParticipantsInChannel( channelId, participants );
        WebSocketEventHandler.getInstance().sendEvent( messageClientId, () ->
                new WebSocketEventData( "cowork.call.participants", participantsInChannel ) );
    }

    /**
     * Notifies all clients inside a call in a channel about something.
     * @param channelId the channel id in which the call is
     * @param consumer which should notify the calls
     */
    public void notifyClients( GUID channelId, Consumer<String> consumer )
    {
        notifyCallClients( callRooms.get( channelId ), consumer );
    }

    /**
     * Executes a consumer on all participant in a call
     * @param callChannel the call on which the consumer should be run
     * @param consumer triggered on each participant
     */
    public void notifyCallClients( ParticipantRegistry<CallParticipant> callChannel, Consumer<String> consumer )
    {
        if( callChannel != null )
        {
            for( CallParticipant r : callChannel.getParticipants() )
            {
                consumer.accept( r.getClientId() );
            }
        }
    }

    /**
     * Persists a reaction send from a client to all nodes and send the reaction to the clients in the call
     * @param channelId the channel id where the call is located
     * @param reaction the reaction which should be send to clients
     * @param isPersistence true, if this call happened by receiving a persistence event
     */
    public void sendReaction( GUID channelId, String reaction, boolean isPersistence )
    {
        // Goes only to participants of the room on this node; every node delivers to its own
        // clients when it receives the persistence event.
        getInstance().notifyClients( channelId, clientId1 -> WebSocketEventHandler.getInstance().sendEvent( clientId1, () ->
                new WebSocketEventData( "cowork.call.reaction", reaction )));
        if(!isPersistence )
        {
            PersistenceEvent.sendReaction( channelId, reaction );
            GUID userId = UserManager.getInstance().getCurrentUserAccountID();
            UserAccount user = userId != null ? UserManager.getInstance().getUserAccount( userId ) : null;
            // A missing user gives an empty display name, and a null userId is passed on to the
            // recorder.
            String displayName = user != null ? user.getDisplayName() : "";
            TranscriptRecorder.getInstance().recordReaction( channelId, userId, displayName, reaction );
        }
    }

    /**
     * Runs when the data source receives an SDP offer from a client
     * @param messageClientId identify the client currently connected to the call
     * @param sdpData the sdp offer to be handled
     */
    public void handleSdp( @Nonnull String messageClientId, @Nonnull CallSdpData sdpData )
    {
        // An SDP for a channel without a call creates an IceSession room and participant here,
        // without firing callStarted.
        CallParticipant participant = getOrCreateParticipant( sdpData.getChannelId(), messageClientId, false );
        participant.handleSdp( sdpData );
    }

    /**
     * Runs when the data source receives an ICE candidate from a client
     * @param messageClientId identify the client currently connected to the call
     * @param candidate the candidateData
     * @param removed not evaluated
     */
    @SuppressWarnings( "unchecked" )
    public void handleIceCandidate( String messageClientId, CallIceCandidateData candidate, boolean removed )
    {
        // The candidate is JSON whose "candidate" field starts with "candidate:"; that prefix is
        // removed, so "candidate:1 1 udp ..." becomes "1 1 udp ...". Anything else is ignored.
        String candidateId = ((HashMap<String, String>)new Json().fromJson( candidate.getIceCandidate(), new JsonParameterizedType( HashMap.class, new Type[] { String.class, String.class } ) )).get( "candidate" );
        if( candidateId != null && candidateId.startsWith( "candidate:" ))
        {
            CallParticipant participant = getOrCreateParticipant( candidate.getChannelId(), messageClientId, false );
            participant.onStreamRemoved( candidateId.substring( "candidate:".length() ) );
        }
    }

    private @Nonnull CallParticipant getOrCreateParticipant( @Nonnull GUID channelId, @Nonnull String messageClientId, boolean fromPersistenceService )
    {
        // computeIfAbsent creates the room atomically, so two racing first joins share one room.
        // The first creator decides its type.
        ParticipantRegistry<CallParticipant> call = callRooms.computeIfAbsent( channelId, guid -> (fromPersistenceService ? new SfuChannel( guid ) : new IceSession( guid )) );
        return call.getOrCreateParticipant( messageClientId, fromPersistenceService );
    }

    private @Nullable CallParticipant findParticipant( @Nonnull GUID channelId, @Nonnull String messageClientId )
    {
        ParticipantRegistry<CallParticipant> call = callRooms.get( channelId );
        return call == null ? null : call.getParticipant( messageClientId );
    }
}
