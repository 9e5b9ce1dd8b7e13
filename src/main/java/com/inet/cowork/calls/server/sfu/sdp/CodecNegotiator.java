/*
 * Collects the codecs of a remote description by payload type, keeping video and audio apart, and
 * narrows them against the shared capabilities. Payload types from the media line are entered
 * first as empty codecs. The rtpmap, fmtp and rtcp-fb attributes then fill in the encoding, the
 * parameters and the feedback lines, creating an entry for any payload type not seen yet.
 * filterCodecs drops codecs without an rtpmap and codecs the capabilities lack, or fills empty
 * capabilities from the remote codecs.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class CodecNegotiator
{
    /**
     * Feedback values are stored as the section's lines, while the encoding and parameters come
     * from rtpmap and fmtp.
     */
    static class Codec extends SdpSection
    {

        private String encoding;

        private String parameters;

        Codec()
        {
        }

        Codec( @Nonnull String encoding, @Nullable String parameters )
        {
            this.encoding = encoding;
            this.parameters = parameters;
        }

        /**
         * Writes rtpmap first, then one rtcp-fb line per stored line, and fmtp only when
         * parameters are set; the encoding must be set before this is called.
         */
        void writeLines( @Nonnull StringBuilder builder, String payloadType )
        {
            builder.append( "a=rtpmap:" ).append( payloadType ).append( ' ' );
            appendLine( builder, encoding );

            for( Object line : getLines() ) {
                builder.append( "a=rtcp-fb:" ).append( payloadType ).append( ' ' );
                appendLine( builder, line );
            }
            if( parameters != null ) {
                builder.append( "a=fmtp:" ).append( payloadType ).append( ' ' );
                appendLine( builder, parameters );
            }
        }

    }

    /** Video codecs of the remote description by payload type. */
    @Nonnull
    private final Map<String, Codec> videoCodecs = new LinkedHashMap<>();

    /** Audio codecs of the remote description by payload type. */
    @Nonnull
    private final Map<String, Codec> audioCodecs = new LinkedHashMap<>();

    private final SdpBuilder capabilities;

    CodecNegotiator( @Nonnull SdpBuilder capabilities )
    {
        this.capabilities = capabilities;
    }

    void addPayloadTypes( boolean video, @Nonnull StringTokenizer payloadTypes )
    {
        Map<String, Codec> collectior = video ? videoCodecs : audioCodecs;
        while( payloadTypes.hasMoreTokens() ) {
            // put replaces any codec already stored under the same payload type with an empty one.
            collectior.put( payloadTypes.nextToken(), new Codec() );
        }
    }

    void parseRtpmap( boolean video, @Nonnull String config )
    {
        parseLine( video, config, ( c, v ) -> c.encoding = v );
    }

    void parseFmtp( boolean video, @Nonnull String config )
    {
        parseLine( video, config, ( c, v ) -> c.parameters = v );
    }

    void parseRtcpFb( boolean video, @Nonnull String config )
    {
        parseLine( video, config, ( c, v ) -> c.addLine( v ) );
    }

    void filterCodecs()
    {
        removeUnmatched( true, videoCodecs );
        removeUnmatched( false, audioCodecs );
    }

    private void removeUnmatched( boolean video, @Nonnull Map<String, Codec> filter )
    {
        Map<String, Codec> supported = capabilities.getCodecs( video );
        // Read once before the loop, so when the capabilities start empty, every remote codec with
        // an encoding is copied into them, not only the first.
        boolean isEmpty = supported.isEmpty();
        for( Iterator<Map.Entry<String, Codec>> iter = filter.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, Codec> codec = iter.next();
            if( codec.getValue().encoding == null ) {
                iter.remove();
            } else if( isEmpty ) {
                supported.put( codec.getKey(), codec.getValue() );
            } else if( !supported.containsKey( codec.getKey() ) ) {
                iter.remove();
            }
        }
    }

    private void parseLine( boolean video, @Nonnull String config, BiConsumer<Codec, String> c )
    {
        // The text before the first space is the payload type and the rest is the value, e.g. "111
        // opus/48000/2" gives 111 and opus/48000/2; the config must contain a space, or substring
        // throws.
        int len = config.indexOf( ' ' );
        c.accept( ( video ? videoCodecs : audioCodecs ).computeIfAbsent( config.substring( 0, len ), k -> new Codec() ),
                  config.substring( len + 1 ) );
    }

}
