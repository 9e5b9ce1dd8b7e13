package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.cowork.calls.server.sfu.sdp.CodecRegistry.CodecInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SDP capabilities of the SFU: the supported RTP header extensions and the codecs with their RTCP feedback.
 */
public class SdpCapabilities {

    /**
     * Concurrent maps because HeaderExtensionFilter removes entries from these maps shared through
     * the capabilities.
     */
    @Nonnull private Map<String, String> videoHeaderExtensions = new ConcurrentHashMap<>();
    @Nonnull private Map<String, String> audioHeaderExtensions = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered so codecs are offered and matched in registration order, which decides the
     * preferred payload.
     */
    @Nonnull private final Map<String, CodecInfo> videoCodecsFull = new LinkedHashMap<>();
    @Nonnull private final Map<String, CodecInfo> videoCodecsRestricted = new LinkedHashMap<>();
    @Nonnull private final Map<String, CodecInfo> audioCodecs = new LinkedHashMap<>();
    /**
     * Selects the full or the restricted video codec list; H.264 is only in the full list.
     */
    @Nonnull private final AtomicBoolean offerPending;

    /** Creates capabilities without a pending offer. */
    public SdpCapabilities() {
        this( false );
    }

    /**
     * @param startsWithOffer true to advertise the full video codec list until {@link #consumeOfferPending()}
     *        is called.
     */
    public SdpCapabilities( boolean startsWithOffer ) {
        offerPending = new AtomicBoolean( startsWithOffer );

        audioHeaderExtensions.put( String.valueOf( 1 ), "urn:ietf:params:rtp-hdrext:ssrc-audio-level" );
        videoHeaderExtensions.put( "2", "urn:ietf:params:rtp-hdrext:toffset" );
        videoHeaderExtensions.put( "3", "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time" );

        CodecInfo h264Codec = newCodec( "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42001f" );
        // H.264 is offered only while an offer is pending; otherwise video falls back to VP8
        // alone.
        videoCodecsFull.put( String.valueOf( 125 ), h264Codec );

        CodecInfo vp8Codec = new CodecInfo( "VP8/90000", null );
        vp8Codec.addFeedback( "nack" );
        vp8Codec.addFeedback( "nack pli" );
        vp8Codec.addFeedback( "ccm fir" );
        vp8Codec.addFeedback( "goog-remb" );
        videoCodecsFull.put( String.valueOf( 96 ), vp8Codec );
        // The same VP8 instance is shared by both lists, so changes to it show in either list.
        videoCodecsRestricted.put( String.valueOf( 96 ), vp8Codec );

        audioCodecs.put( String.valueOf( 111 ), new CodecInfo( "opus/48000/2", "stereo=1;useinbandfec=1" ) );
    }

    private static @Nonnull CodecInfo newCodec( @Nonnull String encoding, @Nullable String fmtp ) {
        CodecInfo codec = new CodecInfo( encoding, fmtp );
        codec.addFeedback( "nack" );
        codec.addFeedback( "nack pli" );
        codec.addFeedback( "ccm fir" );
        codec.addFeedback( "goog-remb" );
        return codec;
    }

    /** @return the advertised audio or video RTP header extensions, mapped from extension id to URI. */
    public @Nonnull Map<String, String> getHeaderExtensions( boolean video ) {
        return video ? videoHeaderExtensions : audioHeaderExtensions;
    }

    /** @return the advertised audio or video RTP codecs, mapped from payload type to codec. */
    public @Nonnull Map<String, CodecInfo> getCodecs( boolean video ) {
        if( !video ) {
            return audioCodecs;
        }
        // Switches lists only at call time, so callers holding a returned map keep the old list
        // after the flag changes.
        return offerPending.get() ? videoCodecsFull : videoCodecsRestricted;
    }

    /** @return true while an offer is pending. */
    public boolean isOfferPending() {
        return offerPending.get();
    }

    /**
     * Clears the pending offer flag.
     *
     * @return true if an offer was pending
     */
    public boolean consumeOfferPending() {
        // Atomic so only one caller sees true for a single pending offer.
        return offerPending.compareAndSet( true, false );
    }
}
