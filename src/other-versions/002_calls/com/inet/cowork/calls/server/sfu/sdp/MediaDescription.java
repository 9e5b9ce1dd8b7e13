package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One parsed {@code m=} section of a browser SDP offer/answer.
 */
public class MediaDescription extends SdpSection {

    private final boolean video;
    /** the {@code m=} port; 0 while the media section is rejected. */
    private final int port;

    private String connectionAddress;
    private String mid;
    private String msid;
    private String streamId;
    private String iceUfrag;
    private String icePassword;
    private boolean rtcpMux;
    private ArrayList<String> candidates = new ArrayList<>();
    /**
     * Our side is the passive one when the remote is active or actpass.
     */
    private boolean active; //false if the remote side declares a=setup:active or actpass

    /** the SSRC and RTX SSRC of this section. */
    private int ssrc;
    private int rtxSsrc;

    /** one of {@code sendrecv}, {@code recvonly}, {@code sendonly}, {@code inactive}. */
    @Nonnull private String direction = "sendrecv";

    /** a=msid:, a=ssrc-group:, a=ssrc: lines of this section verbatim. */
    @Nonnull private final StringBuilder trackLines = new StringBuilder();

    /** The remote codec definitions of this section. */
    @Nonnull private final CodecRegistry codecRegistry;
    @Nonnull private final List<String> payloadTypes;
    @Nonnull private final Map<String, String> rtpmaps = new HashMap<>();
    @Nonnull private final Map<String, String> fmtps = new HashMap<>();
    /** offered and accepted header-extension ids on this section. */
    @Nonnull private final HeaderExtensionFilter extmapFilter;

    MediaDescription( @Nonnull String mLineValue, @Nonnull HeaderExtensionFilter extmapFilter, @Nonnull CodecRegistry codecRegistry ) {
        this( new StringTokenizer( mLineValue ), extmapFilter, codecRegistry );
    }

    /**
     * The first token of the m= line is the media kind; anything but "video" is treated as audio.
     */
    private MediaDescription( @Nonnull StringTokenizer st, @Nonnull HeaderExtensionFilter extmapFilter, @Nonnull CodecRegistry codecRegistry ) {
        this( "video".equals( st.nextToken() ), st, extmapFilter, codecRegistry );
    }

    private MediaDescription( boolean video, @Nonnull StringTokenizer st, @Nonnull HeaderExtensionFilter extmapFilter,
                              @Nonnull CodecRegistry codecRegistry ) {
        this.video = video;
        // Port 0 marks a rejected section and makes it count as accepted without codec checks.
        this.port = Integer.parseInt( st.nextToken() );
        st.nextToken(); //protocol
        this.codecRegistry = codecRegistry;
        this.extmapFilter = extmapFilter;
        // The remaining m= tokens are the payload types in the remote preference order.
        payloadTypes = codecRegistry.parsePayloadTypes( video, st );
    }

    @Override
    @Nonnull
    SdpSection parseAttribute( @Nonnull String line, @Nonnull final String attribute, @Nonnull final String value ) {
        final MediaDescription result = this;
        switch( attribute ) {
            case "mid":
                mid = value;
                break;
            case "msid":
                msid = value;
                // The stream id is the part before the first space, or the whole value if there is none.
                int msidSpace = value.indexOf( ' ' );
                streamId = msidSpace < 0 ? value : value.substring( 0, msidSpace );
                appendValue( trackLines, line );
                break;
            case "ice-ufrag":
                iceUfrag = value;
                break;
            case "ice-pwd":
                icePassword = value;
                break;
            case "rtcp":
                //rtcp port - not needed
                break;
            case "rtcp-mux":
                rtcpMux = true;
                break;
            case "rtcp-rsize":
                break;
            case "candidate":
                candidates.add( value );
                break;
            case "setup":
                // An unknown setup value throws IllegalArgumentException from valueOf.
                switch( SetupRole.valueOf( value ) ) {
                    case active:
                    case actpass:
                        active = false;
                        break;
                    default:
                        active = true;
                        break;
                }
                break;
            case "ssrc":
                appendValue( trackLines, line );
                // The first a=ssrc line is the main SSRC; the first different one afterwards is
                // taken as the RTX SSRC. Later values are ignored.
                if( ssrc == 0 ) {
                    ssrc = parseSsrc( value );
                } else if( rtxSsrc == 0 ) {
                    int candidate = parseSsrc( value );
                    if( candidate != ssrc ) {
                        rtxSsrc = candidate;
                    }
                }
                break;
            // For a group "FID 1111 2222", the first SSRC after the semantics is the main one and
            // the next is RTX. This overrides values from a=ssrc lines.
            case "ssrc-group":
                appendValue( trackLines, line );
                int ss1 = value.indexOf( ' ' ) + 1;
                ssrc = parseSsrc( value.substring( ss1 ) );
                rtxSsrc = parseSsrc( value.substring( value.indexOf( ' ', ss1 ) + 1 ) );
                break;
            case "sendrecv":
            case "recvonly":
            case "sendonly":
            case "inactive":
                direction = attribute;
                break;
            case "bundle-only":
                break;
            case "end-of-candidates":
                break;
            case "extmap":
                // accept the URI (space separated from the id, possibly with a "/direction" suffix after the id)
                extmapFilter.acceptLine( video, value );
                break;
            case "rtpmap":
                putKeyValue( rtpmaps, value );
                codecRegistry.parseRtpmap( video, value );
                break;
            case "rtcp-fb":
                codecRegistry.parseRtcpFb( video, value );
                break;
            case "fmtp":
                putKeyValue( fmtps, value );
                codecRegistry.parseFmtp( video, value );
                break;
            default:
                // Unknown lines are logged but otherwise ignored, so parsing goes on.
                String msg = "Unknown attribute line: " + line;
                HttpServletRequest hr = SessionStore.getHttpServletRequest();
                if( hr != null ) {
                    msg += " from browser: " + hr.getHeader( "User-Agent" );
                }
                SdpLogs.logger.warn( msg );
                break;
        }
        return result;
    }

    /**
     * Splits "pt rest" at the first space; values without a space, or starting with one, are
     * dropped.
     */
    private static void putKeyValue( @Nonnull Map<String, String> paramMap, @Nonnull String keyValue ) {
        int s = keyValue.indexOf( ' ' );
        if( s > 0 ) {
            paramMap.put( keyValue.substring( 0, s ), keyValue.substring( s + 1 ) );
        }
    }

    /** the SSRC value: the first number of the value. */
    private static int parseSsrc( @Nonnull String value ) {
        int s = value.indexOf( ' ' );
        if( s > 0 ) {
            value = value.substring( 0, s );
        }
        // Values above Integer.MAX_VALUE wrap to negative ints, e.g. 4294967295 gives -1; only the
        // bit pattern is kept.
        return (int)Long.parseLong( value ); //SSRC is an "unsigned 32-bit number": Long.parseLong accepts values > Integer.MAX_VALUE
    }

    @Override
    void parseConnection( @Nonnull String cLineValue ) {
        // Takes the third token of "IN IP4 addr".
        StringTokenizer st = new StringTokenizer( cLineValue );
        st.nextToken(); //network type
        st.nextToken(); //address type
        connectionAddress = st.nextToken();
    }

    /**
     * @return the mid
     */
    public String getMid() {
        return mid;
    }

    /**
     * @return the a=msid value ("streamId trackId"), or null when this section sends no track
     */
    public @Nullable String getMsid() {
        return msid;
    }

    /**
     * @return the msid stream id, or null when this section sends no track
     */
    public @Nullable String getStreamId() {
        return streamId;
    }

    /**
     * @return the ice-ufrag
     */
    public String getIceUfrag() {
        return iceUfrag;
    }

    /**
     * @return the ice-pwd
     */
    public String getIcePassword() {
        return icePassword;
    }

    /**
     * @return the rtcp mux
     */
    public boolean isRtcpMux() {
        return rtcpMux;
    }

    /**
     * @return the candidates
     */
    public List<String> getCandidates() {
        return candidates;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    @Nonnull
    String getDirection() {
        return direction;
    }

    @Nonnull
    StringBuilder getTrackLines() {
        return trackLines;
    }

    int getSsrc() {
        return ssrc;
    }

    int getRtxSsrc() {
        return rtxSsrc;
    }

    boolean isVideo() {
        return video;
    }

    boolean isAccepted() {
        // Audio, rejected, inactive sections pass; active video needs a payload that is H.264 with
        // packetization-mode 1, level-asymmetry-allowed 1 and a baseline 4200xx profile.
        return !video || port == 0 || "inactive".equals( direction )
                   || codecRegistry.hasAcceptedH264( true, payloadTypes, rtpmaps, fmtps );
    }

    @Nonnull Map<String, String> getNegotiatedPayloads() {
        return codecRegistry.matchPayloads( video, payloadTypes, rtpmaps, fmtps );
    }
}
