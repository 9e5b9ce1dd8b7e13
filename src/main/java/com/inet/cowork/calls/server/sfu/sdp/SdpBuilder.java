package com.inet.cowork.calls.server.sfu.sdp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Default WebRTC capabilities: supported header extensions and codecs.
 */
public class SdpBuilder
{
    /**
     * Video header extensions by id; directions are not kept.
     */
    @Nonnull
    private Map<String, String> videoExtensions = new ConcurrentHashMap<>();

    /**
     * Audio header extensions by id; directions are not kept.
     */
    @Nonnull
    private Map<String, String> audioExtensions = new ConcurrentHashMap<>();

    /** Codecs are identified by an id. The value is a pair of encoding name and parameters. */
    @Nonnull
    private final Map<String, CodecNegotiator.Codec> videoCodecs = new LinkedHashMap<>();

    /** Codecs are identified by an id. The value is a pair of encoding name and parameters. */
    @Nonnull
    private final Map<String, CodecNegotiator.Codec> audioCodecs = new LinkedHashMap<>();

    /**
     * Creates a new instance of default and common WebRTC capabilities.
     */
    public SdpBuilder()
    {
        // Ids are strings because they are looked up with ids parsed from SDP text.
        // ExtmapNegotiator.filterSelected may later remove entries, so these defaults do not
        // necessarily stay in place.
        audioExtensions.put( String.valueOf( 1 ), "urn:ietf:params:rtp-hdrext:ssrc-audio-level" );
        videoExtensions.put( "2", "urn:ietf:params:rtp-hdrext:toffset" );
        videoExtensions.put( "3", "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time" );

        // rtcp-fb values are kept as lines of the codec. writeLines emits them as a=rtcp-fb under
        // payload type 96.
        CodecNegotiator.Codec vp8 = new CodecNegotiator.Codec( "VP8/90000", null );
        vp8.addLine( "nack" );
        vp8.addLine( "nack pli" );
        vp8.addLine( "ccm fir" );
        vp8.addLine( "goog-remb" );
        // The insertion order of the LinkedHashMap is the order payload types appear in generated
        // m= lines.
        videoCodecs.put( "96", vp8 );
        audioCodecs.put( String.valueOf( 111 ), new CodecNegotiator.Codec( "opus/48000/2", "stereo=1;useinbandfec=1" ) );
    }

    /**
     * Return the registered extmaps.
     *
     * @param video true: return video extmaps, false: audio extmaps.
     */
    @Nonnull
    public Map<String, String> getExtensions( boolean video )
    {
        // Returns the live map. ExtmapNegotiator removes entries through it.
        return video ? videoExtensions : audioExtensions;
    }

    /**
     * Return the supported codecs.
     *
     * @param video true: return video codecs, false: audio codecs
     */
    @Nonnull
    public Map<String, CodecNegotiator.Codec> getCodecs( boolean video )
    {
        // Returns the live map. CodecNegotiator adds remote codecs to it when it is empty.
        return video ? videoCodecs : audioCodecs;
    }
}
