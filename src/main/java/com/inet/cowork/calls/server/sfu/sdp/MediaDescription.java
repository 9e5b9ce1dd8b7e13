package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds information about media (direction, mappings).
 * <p>
 * Registers mapping between an SFU media and an SFU client.
 */
public class MediaDescription
{
    /** true: video, false: audio */
    private final boolean video;

    /** null when no media is sent */
    @Nullable
    private String msid;

    /** null when no media is sent */
    @Nullable
    private String streamId;

    /** Extra SDP lines for this msid */
    @Nullable
    private StringBuilder extraLines;

    /** Link to the previous message state. {@code null} if there was none. */
    @Nullable
    private MediaDescription previous;

    /** The SSRC of the current stream */
    private int ssrc;

    /**
     * If stream has <em>ssrc-group</em>, this is the second SSRC.
     */
    private int secondSsrc;

    /**
     * The media only decides the kind; no stream data is taken here.
     */
    public MediaDescription( @Nonnull SdpMedia media )
    {
        this( media.isVideo() );
    }

    /**
     * Creates a description that references the given one as previous.
     */
    public MediaDescription( @Nonnull MediaDescription referenced )
    {
        this.video = referenced.video;
        this.previous = referenced;

    }

    public MediaDescription( boolean video )
    {
        this.video = video;
    }

    /**
     * Returns true when msid changed, for example when a stream stops and msid becomes null.
     */
    public boolean updateFrom( @Nonnull SdpMedia media )
    {
        String oldMsid = msid;
        switch( media.getDirection() ) {
            // Covers recvonly, inactive and any other direction value.
            default:
                // client has stopped this stream
                msid = null;
                streamId = null;
                extraLines = null;
                // keep the last known SSRC
                int ssrc = media.getSsrc();
                if( ssrc != 0 ) {
                    this.ssrc = ssrc;
                }
                break;
            case "sendonly":
            case "sendrecv":
                String localMsid = media.getMsid();
                // Without an msid, the previous msid, stream id and lines stay.
                if( localMsid != null ) {
                    // media sending agreed
                    this.msid = localMsid;
                    this.streamId = media.getStreamId();
                    // The builder is stored by reference, so later appends through the SdpMedia
                    // show here.
                    this.extraLines = media.getExtraLines();
                }
                // Both SSRCs are overwritten even when 0.
                this.ssrc = media.getSsrc();
                this.secondSsrc = media.getSecondSsrc();
                break;
        }
        return !Objects.equals( oldMsid, msid );
    }

    /**
     * @return the previous or <code>null</code>
     */
    @Nullable
    public MediaDescription getPrevious()
    {
        return previous;
    }

    /**
     * Replaces the previous.<br>
     * Remove it setting this to <code>null</code>.
     *
     * @param previous the previous to set
     */
    public void setPrevious( @Nullable MediaDescription previous )
    {
        this.previous = previous;
    }

    /**
     * @return true if this is a video description
     */
    public boolean isVideo()
    {
        return video;
    }

    /**
     * @return stream id
     */
    @Nullable
    public String getStreamId()
    {
        return streamId;
    }

    /**
     * @return the current msid when the stream is active
     */
    @Nullable
    public String getMsid()
    {
        return msid;
    }

    /**
     * @return the previous msid (client) to which the current entry is mapped.
     */
    @Nullable
    public String getPreviousMsid()
    {
        MediaDescription previous = this.previous;
        return previous != null ? previous.msid : null;
    }

    /**
     * @return SSRC to which this stream is mapped
     */
    public int getSsrc()
    {
        return ssrc;
    }

    /**
     * @return second SSRC of this stream
     */
    public int getSecondSsrc()
    {
        return secondSsrc;
    }

    /**
     * @return the master SSRC of the previous description this stream maps to.
     */
    public int getPreviousSsrc()
    {
        MediaDescription previous = this.previous;
        if( previous == null ) {
            return 0;
        }
        if( previous.secondSsrc == 0 ) {
            return previous.ssrc;
        }
        // The two SSRCs are compared as unsigned values: -1 (0xFFFFFFFF) and 5 give 5.
        return (int)Math.min( previous.ssrc & 0xFFFFFFFFL, previous.secondSsrc & 0xFFFFFFFFL );
    }

    @Nonnull
    public String getDirection()
    {
        // Result by (own msid, previous msid): both set gives sendrecv; only own gives recvonly;
        // only previous gives sendonly; neither gives inactive.
        MediaDescription previous = this.previous;
        if( msid == null ) {
            // client has stopped sending
            return ( previous != null && previous.msid != null ) ? "sendonly" : "inactive";
        }
        return ( previous != null && previous.msid != null ) ? "sendrecv" : "recvonly";
    }

    @Nullable
    StringBuilder getPreviousExtraLines()
    {
        MediaDescription previous = this.previous;
        return previous != null ? previous.extraLines : null;
    }

    /**
     * Clears the current stream data.
     */
    public void close()
    {
        // SSRCs are kept, as in updateFrom.
        msid = null;
        extraLines = null;
        streamId = null;
    }

    @Nonnull
    public Object stateKey()
    {
        // String.valueOf hashes the builder's content and maps null to "null". The key follows the
        // previous lines, the previous msid and the direction; different inputs can still give
        // equal keys.
        return ( (long)Objects.hashCode( String.valueOf( getPreviousExtraLines() ) ) << 32 )
                | ( ( ( Objects.hashCode( String.valueOf( getPreviousMsid() ) ) << 2 ) | getDirection().hashCode() ) & 0xFFFFFFFFL );
    }
}
