package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the track related SDP details for an audio or video mline.
 */
public class MediaTrackState {

    /**
     * Translates payload types both ways between local and remote numbering; types without a match
     * map to themselves.
     */
    private static class PayloadMap {

        @Nonnull private final Map<String, String> formats;
        private final int[] inversePayloads;
        private final int[] payloads;

        private PayloadMap( @Nonnull Map<String, String> payloadMatches ) {
            formats = Collections.unmodifiableMap( new LinkedHashMap<>( payloadMatches ) );
            inversePayloads = new int[128];
            payloads = new int[128];
            for( int i = 0; i < 128; i++ ) {
                inversePayloads[i] = i;
                payloads[i] = i;
            }
            for( Map.Entry<String, String> entry : payloadMatches.entrySet() ) {
                int source = Integer.parseInt( entry.getKey() );
                int target = Integer.parseInt( entry.getValue() );
                // Entries outside 0..127, the RTP payload type range, are ignored; a non-number
                // key or value throws NumberFormatException.
                if( source >= 0 && source < 128 && target >= 0 && target < 128 ) {
                    payloads[source] = target;
                    inversePayloads[target] = source;
                }
            }
        }
    }

    private final boolean video;
    /**
     * the a=msid value, or null when there is no track.
     */
    private @Nullable String msid;
    /**
     * The stream id.
     */
    private @Nullable String streamId;
    /**
     * All lines that are needed to process the track in other peers.
     */
    private @Nullable StringBuilder trackLines;
    /** The linked state of this mline. */
    private @Nullable MediaTrackState previous;

    private int ssrc;
    private int rtxSsrc;

    /**
     * Volatile and replaced whole, so readers on media threads see a consistent pair of tables.
     */
    @Nonnull private volatile PayloadMap payloadMap = new PayloadMap( Collections.emptyMap() );

    /**
     * @param md the remote description that was accepted by this client
     */
    public MediaTrackState( @Nonnull MediaDescription md ) {
        this( md.isVideo() );
    }

    /**
     * @param previous the linked state
     */
    public MediaTrackState( @Nonnull MediaTrackState previous ) {
        this.video = previous.video;
        this.previous = previous;
    }

    /**
     * @param video true for video, false for audio.
     */
    public MediaTrackState( boolean video ) {
        this.video = video;
    }

    /**
     * Update the state from the remote description for this connection.
     *
     * @param mediaDescription the current mline of the remote description
     * @return true if the track was added or removed
     */
    public boolean update( @Nonnull MediaDescription mediaDescription ) {
        // The payload map is replaced on every update, even when the track did not change.
        payloadMap = new PayloadMap( mediaDescription.getNegotiatedPayloads() );
        String oldMsid = this.msid;
        switch( mediaDescription.getDirection() ) {
            case "sendrecv":
            case "sendonly":
                String msidLine = mediaDescription.getMsid();
                // A sending section without msid keeps the previous track details.
                if( msidLine != null ) {
                    this.msid = msidLine;
                    this.streamId = mediaDescription.getStreamId();
                    this.trackLines = mediaDescription.getTrackLines();
                }
                this.ssrc = mediaDescription.getSsrc();
                this.rtxSsrc = mediaDescription.getRtxSsrc();
                break;
            case "inactive":
            case "recvonly":
            default:
                this.msid = null;
                this.streamId = null;
                this.trackLines = null;
                // Without a sending track a known SSRC is still kept, so the stream stays
                // recognizable; 0 leaves the old one.
                int sourceSsrc = mediaDescription.getSsrc();
                if( sourceSsrc != 0 ) {
                    this.ssrc = sourceSsrc;
                }
                break;
        }
        //only changes between "has-track" and "no-track" are reported
        return !Objects.equals( oldMsid, this.msid );
    }

    public @Nullable MediaTrackState getPrevious() {
        return previous;
    }

    /**
     * @param previous the linked state, or null
     */
    public void setPrevious( @Nullable MediaTrackState previous ) {
        this.previous = previous;
    }

    public boolean isVideo() {
        return video;
    }

    @Nonnull
    Map<String, String> getPayloadFormats() {
        return payloadMap.formats;
    }

    /**
     * Maps a local payload type to the remote one; values outside 0..127 pass unchanged.
     */
    public int mapLocalPayload( int payload ) {
        return payload >= 0 && payload < 128 ? payloadMap.inversePayloads[payload] : payload;
    }

    public int mapRemotePayload( int payload ) {
        return payload >= 0 && payload < 128 ? payloadMap.payloads[payload] : payload;
    }

    /**
     * @return the stream id
     */
    public @Nullable String getStreamId() {
        return streamId;
    }

    public @Nullable String getMsid() {
        return msid;
    }

    public @Nullable String getPreviousMsid() {
        return previous != null ? previous.msid : null;
    }

    public int getSsrc() {
        return ssrc;
    }

    public int getRtxSsrc() {
        return rtxSsrc;
    }

    public boolean hasSsrc( int ssrcValue ) {
        // 0 never matches, because 0 marks an unset SSRC here.
        return ssrcValue != 0 && (this.ssrc == ssrcValue || this.rtxSsrc == ssrcValue);
    }

    public boolean previousHasSsrc( int ssrcValue ) {
        return previous != null && previous.hasSsrc( ssrcValue );
    }

    /**
     * @return the lowest SSRC of the linked state, or 0 without one.
     */
    public int getLowestSsrc() {
        if( previous == null ) {
            return 0;
        }
        if( previous.rtxSsrc == 0 ) {
            return previous.ssrc;
        }
        // Compared as unsigned 32-bit values, so an SSRC above Integer.MAX_VALUE is not taken as
        // the lower one.
        return (int)Math.min( previous.ssrc & 0xFFFFFFFFL, previous.rtxSsrc & 0xFFFFFFFFL );
    }

    /**
     * @return the media direction for the negotiated answer.
     */
    public @Nonnull String getDirection() {
        // The answer direction joins both ends: this remote side receives when the linked state
        // has a track, and sends when this state has one.
        MediaTrackState oldState = previous;
        if( msid == null ) {
            return oldState != null && oldState.msid != null ? "sendonly" : "inactive";
        }
        return oldState != null && oldState.msid != null ? "sendrecv" : "recvonly";
    }

    @Nullable StringBuilder getPreviousTrackLines() {
        return previous != null ? previous.trackLines : null;
    }

    public void close() {
        msid = null;
        this.trackLines = null;
        this.streamId = null;
    }

    public @Nonnull Object stateHash() {
        // The track-lines hash fills the high 32 bits; the msid and direction hashes are ORed into
        // the low bits and may overlap.
        return (long)Objects.hashCode( String.valueOf( getPreviousTrackLines() ) ) << 32
               | ( Objects.hashCode( String.valueOf( getPreviousMsid() ) ) << 2 & 0xFFFFFFFFL )
               | ( getDirection().hashCode() & 0xFFFFFFFFL );
    }
}
