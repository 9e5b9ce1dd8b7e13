/*
 * Gathers the remote payload types of SDP media sections into video and audio maps keyed by
 * payload type, then fills each entry from the rtpmap, fmtp and rtcp-fb values as they are parsed.
 * The expected order is parsePayloadTypes for the m= line, then the attribute parsers, then
 * retainCodecs, which prunes the entries against the shared SdpCapabilities. When the capabilities
 * hold no codecs yet, retainCodecs fills them from the offer instead. matchPayloads and
 * hasAcceptedH264 do not read these maps; they use the raw rtpmap and fmtp maps that the caller
 * passes in, with the same H.264 profile rule.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses and answers RTP payload and codec attributes for one SDP offer/answer section.
 */
class CodecRegistry {

    /**
     * Keyed by payload type string; the LinkedHashMap keeps the offer order, and the maps persist
     * across every section parsed by this registry.
     */
    @Nonnull private final Map<String, CodecInfo> videoCodecs;
    @Nonnull private final Map<String, CodecInfo> audioCodecs;
    private final com.inet.cowork.calls.server.sfu.sdp.SdpCapabilities capabilities;

    CodecRegistry( @Nonnull com.inet.cowork.calls.server.sfu.sdp.SdpCapabilities capabilities ) {
        videoCodecs = new LinkedHashMap<>();
        audioCodecs = new LinkedHashMap<>();
        this.capabilities = capabilities;
    }

    /** Registers the payloads offered in the {@code m=} line. */
    @Nonnull
    List<String> parsePayloadTypes( boolean video, @Nonnull StringTokenizer payloads ) {
        Map<String, CodecInfo> codecs = video ? videoCodecs : audioCodecs;
        List<String> payloadTypes = new ArrayList<>();
        while( payloads.hasMoreTokens() ) {
            String pt = payloads.nextToken();
            // put replaces any earlier entry for the same payload type with an empty one, so
            // attributes parsed for that type before this m= line are lost.
            codecs.put( pt, new CodecInfo() );
            payloadTypes.add( pt );
        }
        return payloadTypes;
    }

    /** Adds the encoding from a {@code rtpmap} value. */
    void parseRtpmap( boolean video, @Nonnull String value ) {
        parseCodecLine( video, value, (codec, encoding) -> codec.encoding = encoding );
    }

    /** Adds the format parameters from a {@code fmtp} value. */
    void parseFmtp( boolean video, @Nonnull String value ) {
        parseCodecLine( video, value, (codec, fmtp) -> codec.fmtpLine = fmtp );
    }

    /** Adds the RTCP feedback from a {@code rtcp-fb} value. */
    void parseRtcpFb( boolean video, @Nonnull String value ) {
        parseCodecLine( video, value, CodecInfo::addFeedback );
    }

    /**
     * Removes codecs from the current section that the capabilities do not advertise. Without advertised codecs
     * the offered ones are added to the capabilities.
     */
    void retainCodecs() {
        removeUnmatched( true, videoCodecs );
        removeUnmatched( false, audioCodecs );
    }

    private void removeUnmatched( boolean video, Map<String, CodecInfo> codecs ) {
        Map<String, CodecInfo> advertisedCodecs = capabilities.getCodecs( video );
        // getCodecs hands out the capabilities' own map, so the puts below change the shared
        // SdpCapabilities. For video, which map that is depends on its offer-pending flag.
        boolean capabilitiesUnset = advertisedCodecs.isEmpty();
        Iterator<Map.Entry<String, CodecInfo>> iterator = codecs.entrySet().iterator();
        while( iterator.hasNext() ) {
            Map.Entry<String, CodecInfo> entry = iterator.next();
            CodecInfo offered = entry.getValue();
            if( offered.encoding == null ) {
                //an fmtp or feedback entry without rtpmap is useless
                iterator.remove();
            } else if( capabilitiesUnset ) {
                // The offered instance itself is stored, so the capabilities share it with this
                // registry.
                advertisedCodecs.put( entry.getKey(), offered );
            } else {
                boolean supported = false;
                for( CodecInfo capabilityCodec : advertisedCodecs.values() ) {
                    // An H.264 capability needs a compatible profile; any other capability needs
                    // an encoding equal to the offered one, ignoring case.
                    if( offered.matches( capabilityCodec ) ) {
                        supported = true;
                        break;
                    }
                }
                if( !supported ) {
                    iterator.remove();
                }
            }
        }
    }

    /** Chooses the sender payload type for every codec that this server can send. */
    @Nonnull
    Map<String, String> matchPayloads( boolean video, @Nonnull List<String> payloadTypes, @Nonnull Map<String, String> rtpmaps,
                                       @Nonnull Map<String, String> fmtps ) {
        Map<String, CodecInfo> advertisedCodecs = capabilities.getCodecs( video );
        Map<String, String> result = new LinkedHashMap<>();
        // Advertised codecs drive the outer loop, and the first remote payload type in offer order
        // that matches wins. For example, advertised 96 VP8/90000 and remote 100 with rtpmap
        // VP8/90000 yield {"96" -> "100"}. Advertised codecs with no match are left out.
        for( Map.Entry<String, CodecInfo> entry : advertisedCodecs.entrySet() ) {
            for( String pt : payloadTypes ) {
                if( matchesCodec( rtpmaps.get( pt ), fmtps.get( pt ), entry.getValue() ) ) {
                    result.put( entry.getKey(), pt );
                    break;
                }
            }
        }
        return result;
    }

    /** True for audio; for video true if the remote section offers a compatible H.264 profile. */
    boolean hasAcceptedH264( boolean video, @Nonnull List<String> payloadTypes, @Nonnull Map<String, String> rtpmaps,
                             @Nonnull Map<String, String> fmtps ) {
        if( !video ) {
            return true;
        }
        for( String pt : payloadTypes ) {
            if( isCompatibleH264( rtpmaps.get( pt ), fmtps.get( pt ) ) ) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCodec( @Nullable String rtpmap, @Nullable String fmtp, @Nonnull CodecInfo codec ) {
        //H.264 needs a compatible profile, other codecs match by encoding name
        if( "H264/90000".equalsIgnoreCase( codec.encoding ) ) {
            return isCompatibleH264( rtpmap, fmtp );
        }
        // The whole rtpmap value is compared, so "opus/48000" does not match "opus/48000/2".
        return rtpmap != null && rtpmap.equalsIgnoreCase( codec.encoding );
    }

    static boolean isCompatibleH264( @Nullable String rtpmap, @Nullable String fmtp ) {
        if( !"H264/90000".equalsIgnoreCase( rtpmap ) ) {
            return false;
        }
        String profileLevelId = getFmtpParam( fmtp, "profile-level-id" );
        // All five checks must hold, and the two flags must be exactly "1". Profile "42001f"
        // passes, while "42e01f" fails because its first four characters are not "4200".
        return "1".equals( getFmtpParam( fmtp, "packetization-mode" ) )
                && "1".equals( getFmtpParam( fmtp, "level-asymmetry-allowed" ) )
                && profileLevelId != null
                && profileLevelId.length() == 6
                && profileLevelId.regionMatches( true, 0, "4200", 0, 4 );
    }

    private static @Nullable String getFmtpParam( @Nullable String fmtp, @Nonnull String name ) {
        if( fmtp == null ) {
            return null;
        }
        // Parameters are split on ';' and trimmed, keys compare ignoring case, and the first match
        // wins. Parameters without '=', or with '=' first, are skipped.
        StringTokenizer parameters = new StringTokenizer( fmtp, ";" );
        while( parameters.hasMoreTokens() ) {
            String parameter = parameters.nextToken().trim();
            int equalPos = parameter.indexOf( '=' );
            if( equalPos > 0 && name.equalsIgnoreCase( parameter.substring( 0, equalPos ).trim() ) ) {
                return parameter.substring( equalPos + 1 ).trim();
            }
        }
        return null;
    }

    private void parseCodecLine( boolean video, @Nonnull String value, BiConsumer<CodecInfo, String> consumer ) {
        // The value must be "<pt> <rest>". Without a space, indexOf gives -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        int s = value.indexOf( ' ' );
        String pt = value.substring( 0, s );
        // computeIfAbsent also creates entries for payload types missing from the m= line;
        // retainCodecs later drops them if they have no encoding.
        consumer.accept( (video ? videoCodecs : audioCodecs).computeIfAbsent( pt, key -> new CodecInfo() ), value.substring( s + 1 ) );
    }

    static class CodecInfo extends SdpSection {

        /** The rtpmap: name, timer, channels. */
        private String encoding;
        /** The fmtp line. */
        private String fmtpLine;

        CodecInfo() {
            // later parsed lines fill the content
        }

        CodecInfo( @Nonnull String encoding, @Nullable String fmtpLine ) {
            this.encoding = encoding;
            this.fmtpLine = fmtpLine;
        }

        private boolean matches( @Nonnull CodecInfo capability ) {
            return matchesCodec( encoding, fmtpLine, capability );
        }

        /**
         * The rtpmap line comes first, then one rtcp-fb line per feedback, then the fmtp line if
         * one is present, all under the given pt, which may differ from this codec's registry key.
         */
        void writeRtpmap( @Nonnull StringBuilder sb, String pt ) {
            sb.append( "a=rtpmap:" ).append( pt ).append( ' ' );
            appendValue( sb, encoding );
            for( Object fb : getFeedbacks() ) {
                sb.append( "a=rtcp-fb:" ).append( pt ).append( ' ' );
                appendValue( sb, fb );
            }
            if( fmtpLine != null ) {
                sb.append( "a=fmtp:" ).append( pt ).append( ' ' );
                appendValue( sb, fmtpLine );
            }
        }
    }
}
