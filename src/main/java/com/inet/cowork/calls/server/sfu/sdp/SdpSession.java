/*
 * Builds SDP offers for the media server from the stream list and the shared capabilities, which
 * the negotiators created here may have narrowed. buildSdp writes the session header, then one
 * media section per stream up to a limit. It also records, per index, which previous description
 * each stream was linked to. saveState() later swaps those recorded links in and drops the streams
 * beyond them, and restoreState() puts everything back.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import static com.inet.cowork.calls.server.sfu.sdp.SdpSection.appendLine;

import com.inet.cowork.calls.server.sfu.dtls.DtlsCertificate;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an active offer or answer.<br>
 * It contains all active media descriptions and offer / answer capabilities.
 */
public class SdpSession
{
    /** Logger for this class */
    public static final Logger LOG = LogManager.getLogger( "CoWork SDP" );

    /**
     * Incremented on each buildSdp call and written as the origin version, so each SDP carries a
     * higher number than the one before it.
     */
    private AtomicInteger sequence = new AtomicInteger();

    /**
     * Set once from the creation time and repeated in every origin line of this session.
     */
    private String sessionId = System.currentTimeMillis() + "";

    /** May be a random generated string. Always the same for the entire WebRTC session. */
    private final String iceUfrag;

    /** May be a random generated string. Always the same for the entire WebRTC session. */
    private final String icePassword;

    /** All media descriptions of this session. */
    @Nonnull
    private final List<@Nonnull MediaDescription> streams = new CopyOnWriteArrayList<>();

    /** Mapping configuration for offer packets. */
    private ExtmapNegotiator extmapNegotiator;

    /** The supported capabilities. */
    @Nonnull
    private final SdpBuilder capabilities;

    /** true: DTLS setup role active, false: passive */
    private boolean active;

    /** Contains the previous descriptions of the streams from {@link #buildSdp(boolean, int)} with saved state */
    private final List<@Nullable MediaDescription> previousUpdates = new CopyOnWriteArrayList<>();

    /**
     * Streams cut off by saveState, kept so that restoreState can append them again; null when no
     * snapshot is held.
     */
    private List<MediaDescription> removedStreams;

    /**
     * For each index, the previous link a stream had before saveState replaced it; null when no
     * snapshot is held.
     */
    private List<MediaDescription> savedPrevious;

    /**
     * Creates an instance of SdpSession.
     */
    public SdpSession( @Nonnull SdpBuilder capabilities, String iceUfrag, String icePassword )
    {
        this.capabilities = capabilities;
        this.iceUfrag = iceUfrag;
        this.icePassword = icePassword;
    }

    /**
     * Return all active streams.
     */
    @Nonnull
    public List<@Nonnull MediaDescription> getStreams()
    {
        return streams;
    }

    @Nonnull
    ExtmapNegotiator createExtmapNegotiator()
    {
        // Kept so that buildSdp writes the extensions this negotiator selected; a later call
        // replaces it.
        return extmapNegotiator = new ExtmapNegotiator( capabilities );
    }

    @Nonnull
    CodecNegotiator createCodecNegotiator()
    {
        // Not kept here; its filtering changes the shared capabilities, whose codecs
        // writeMediaSection lists.
        return new CodecNegotiator( capabilities );
    }

    public void setActive( boolean active )
    {
        // Chooses a=setup:active when true and a=setup:passive otherwise, for every media section.
        this.active = active;
    }

    /**
     * Needs at least as many streams as recorded links, or streams.get throws. Only one snapshot
     * is held, so a second call before restoreState overwrites it. Example: with three streams and
     * two recorded links, streams 0 and 1 get their recorded previous link and stream 2 is removed
     * and kept.
     */
    public void saveState()
    {
        int previousCount = previousUpdates.size();
        List<MediaDescription> savedPrevious = new ArrayList<>( previousCount );
        for( int i = 0; i < previousCount; i++ ) {
            MediaDescription m = streams.get( i );
            savedPrevious.add( m.getPrevious() );
            m.setPrevious( previousUpdates.get( i ) );
        }
        List<MediaDescription> removedStreams = streams.subList( previousCount, streams.size() );
        this.savedPrevious = savedPrevious;
        // Copied before the clear, because the sublist is a view that the clear empties.
        this.removedStreams = new ArrayList<>( removedStreams );
        removedStreams.clear();
    }

    public void restoreState()
    {
        List<MediaDescription> savedPrevious = this.savedPrevious;
        List<MediaDescription> removedStreams = this.removedStreams;
        // Without a prior saveState both are null, and only the reset below happens.
        if( savedPrevious != null && removedStreams != null ) {
            int previousCount = savedPrevious.size();
            for( int i = 0; i < previousCount; i++ ) {
                MediaDescription m = streams.get( i );
                m.setPrevious( savedPrevious.get( i ) );
            }
            // Removed streams go back at the end, which is where saveState cut them from.
            streams.addAll( removedStreams );
        }
        this.savedPrevious = null;
        this.removedStreams = null;
    }

    /**
     * @return the remote description or SDP offer for our local peer.
     */
    @Nonnull
    public String buildSdp( boolean saveState, int maxStreams )
    {
        StringBuilder out = new StringBuilder( 1024 );
        appendLine( out, "v=0" );
        appendLine( out, "o=sfu-media-server " + sessionId + " " + sequence.incrementAndGet() + " IN IP4 127.0.0.1" );
        appendLine( out, "s=-" );
        appendLine( out, "t=0 0" );

        // A limit of zero or less means no limit: with 3 streams, maxStreams 0 gives 3 and
        // maxStreams 2 gives 2.
        int streamLen = Math.min( maxStreams <= 0 ? Integer.MAX_VALUE : maxStreams, streams.size() );
        out.append( "a=group:BUNDLE" );
        // Bundle ids 0 to streamLen-1 match the a=mid values that writeMediaSection writes from
        // the stream index.
        for( int i = 0; i < streamLen; i++ ) {
            out.append( ' ' ).append( i );
        }
        // Ends the BUNDLE line with CRLF.
        appendLine( out, "" );

        appendLine( out, "a=extmap-allow-mixed" );
        appendLine( out, "a=ice-options:trickle" );
        appendLine( out, "a=fingerprint:" + DtlsCertificate.getFingerprint() );

        ExtmapNegotiator extmapNegotiator = this.extmapNegotiator;
        // Without a negotiator from createExtmapNegotiator, a fresh one with no selections writes
        // every capability extension.
        if( extmapNegotiator == null ) {
            extmapNegotiator = new ExtmapNegotiator( capabilities );
        }
        for( int i = 0; i < streamLen; i++ ) {
            MediaDescription description = streams.get( i );
            writeMediaSection( out, description, i, extmapNegotiator );
            if( saveState ) {
                // Because i counts up from zero, the add branch is reached only when the list size
                // equals i, so it appends.
                if( i < previousUpdates.size() ) {
                    previousUpdates.set( i, description.getPrevious() );
                } else {
                    previousUpdates.add( i, description.getPrevious() );
                }
            }
        }
        // Leaves exactly streamLen entries, so saveState swaps links only for streams that were in
        // this SDP.
        if( saveState && previousUpdates.size() > streamLen ) {
            previousUpdates.subList( streamLen, previousUpdates.size() ).clear();
        }

        return out.toString();
    }

    private void writeMediaSection( @Nonnull StringBuilder out, @Nonnull MediaDescription stream, int streamIndex,
                                    @Nonnull ExtmapNegotiator extmapNegotiator )
    {
        boolean video = stream.isVideo();
        Map<String, CodecNegotiator.Codec> codecs = capabilities.getCodecs( video );
        // The m-line lists the payload types of the capabilities, not those of the remote offer.
        out.append( "m=" ).append( video ? "video " : "audio " ).append( "9 UDP/TLS/RTP/SAVPF" );
        for( String codecId : codecs.keySet() ) {
            out.append( ' ' ).append( codecId );
        }
        appendLine( out, "" );
        appendLine( out, "c=IN IP4 0.0.0.0" );
        appendLine( out, "a=rtcp:9 IN IP4 0.0.0.0" );
        appendLine( out, "a=ice-ufrag:" + iceUfrag );
        appendLine( out, "a=ice-pwd:" + icePassword );

        appendLine( out, "a=setup:" + ( active ? SetupRole.active : SetupRole.passive ) );

        appendLine( out, "a=mid:" + streamIndex );
        appendLine( out, "a=rtcp-rsize" );

        extmapNegotiator.appendExtmaps( out, video );
        // The direction is derived from this stream's msid and the msid of its previous
        // description.
        appendLine( out, "a=" + stream.getDirection() );

        // These are the ssrc and msid lines of the previous description this stream maps to.
        StringBuilder extraLines = stream.getPreviousExtraLines();
        if( extraLines != null && !extraLines.isEmpty() ) {
            // appendLine trims the trailing CRLF of the collected lines and adds one, so no blank
            // line results.
            appendLine( out, extraLines );
        }
        appendLine( out, "a=rtcp-mux" );
        for( Map.Entry<String, CodecNegotiator.Codec> codec : codecs.entrySet() ) {
            codec.getValue().writeLines( out, codec.getKey() );
        }
    }

}
