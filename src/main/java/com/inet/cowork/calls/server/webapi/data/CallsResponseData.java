package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The calls (streams of the participants) in a channel.
 */
@JsonData
@Schema( description = "The calls of the participants in a channel" )
public class CallsResponseData {

    @Schema( description = "The id of the channel" )
    private GUID       channelId;

    @ArraySchema( schema = @Schema( implementation = Call.class ) )
    private List<Call> calls;

    private CallsResponseData() {
        // used by the JSON parser
    }

    /**
     * Creates the answer for the calls of a channel.
     * @param channelId the channel
     * @param states the call states, null for none
     * @return the answer
     */
    @Nonnull
    public static CallsResponseData from( GUID channelId, @Nullable Collection<CallState> states ) {
        CallsResponseData data = new CallsResponseData();
        data.channelId = channelId;
        data.calls = Call.from( states );
        return data;
    }

    /**
     * Returns the channel.
     * @return the channel id
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * Returns the calls.
     * @return the calls
     */
    public List<Call> getCalls() {
        return calls;
    }

    /**
     * One stream of a participant: the camera (with audio) or a screen share.
     */
    @JsonData
    @Schema( description = "One stream of a participant in a call" )
    public static class Call {

        @Schema( description = "The connection (client) of the participant" )
        private String  clientId;

        @Schema( description = "The user of the participant" )
        private GUID    userId;

        @Schema( description = "camera or screenN, N counts the screen shares of the user by start time from 1" )
        private String  media;

        /**
         * The flags are primitives, so they are always written out, false when unset.
         */
        private boolean muted;

        private boolean silent;

        private boolean video;

        private boolean connected;

        @Schema( description = "Start of the stream, milliseconds since 1970" )
        private long    callStartTime;

        /**
         * Creates the entries of the call states; screen shares are numbered per user by their start time, as the
         * request's client media names do.
         * @param states the states, null for none
         * @return the entries, sorted by start time
         */
        @Nonnull
        static List<Call> from( @Nullable Collection<CallState> states ) {
            List<Call> calls = new ArrayList<>();
            // Null gives an empty list, never null, so getCalls of a built answer is not null.
            if( states == null ) {
                return calls;
            }
            // Sorting is stable, so states with equal start times keep the collection's iteration
            // order.
            List<CallState> sorted = states.stream().sorted( Comparator.comparingLong( CallState::getCallStartTime ) ).collect( Collectors.toList() );
            for( CallState state : sorted ) {
                Call call = new Call();
                call.clientId = state.getClientId();
                call.userId = state.getUserId();
                // Every stream that is not a screen share is named camera, whatever isVideo says.
                call.media = "camera";
                if( state.isScreen() ) {
                    // One plus the position among this user's screen states in start order: a
                    // user's second-oldest share is screen2. indexOf uses equals, and each state
                    // filters the whole list again.
                    call.media = "screen" + ( 1 + sorted.stream().filter( s -> s.isScreen() && s.getUserId().equals( state.getUserId() ) ).collect( Collectors.toList() ).indexOf( state ) );
                }
                call.muted = state.isMuted();
                call.silent = state.isSilent();
                call.video = state.isVideo();
                call.connected = state.isConnected();
                call.callStartTime = state.getCallStartTime();
                calls.add( call );
            }
            return calls;
        }
    }
}
