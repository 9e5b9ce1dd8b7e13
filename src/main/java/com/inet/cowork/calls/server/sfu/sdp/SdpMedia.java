package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents one media section in an SDP message.
 */
public class SdpMedia extends SdpSection
{
    /** true: video, false: audio */
    private final boolean video;

    /** Always 9 with Web browsers. */
    private final int port;

    /** Always 'UDP/TLS/RTP/SAVPF' with Web browsers. */
    private String protocol;

    /**
     * The media id.<br>
     * Typically a string number from 0 to n-1.
     */
    private String mid;

    /** Combined stream and track id. */
    private String msid;

    /** Stream id. */
    private String streamId;

    /** ICE username fragment. */
    private String iceUfrag;

    /** ICE password. */
    private String icePassword;

    /** RTCP traffic over service port. */
    private boolean rtcpMux;

    /** ICE candidates. */
    private ArrayList<String> candidates = new ArrayList<>();

    /** DTLS (fingerprint) passive or client. */
    private boolean passive;

    /** If 'ssrc-group' is set, this is the master SSRC. */
    private int ssrc;

    /** If 'ssrc-group' is set, this is the slave SSRC. */
    private int secondSsrc;

    /** Media stream direction. */
    @Nonnull
    private String direction = "sendrecv";

    /** Collects the lines 'ssrc', 'ssrc-group' and 'msid' for re-printing. */
    @Nonnull
    private final StringBuilder extraLines = new StringBuilder();

    /** Collects the codecs of this media section. */
    @Nonnull
    private final CodecNegotiator codecs;

    /** Collects the header extensions of this media section. */
    @Nonnull
    private final ExtmapNegotiator extmaps;

    /**
     * Creates a media section from the media line.
     */
    SdpMedia( @Nonnull String mediaLine, @Nonnull ExtmapNegotiator extmaps, @Nonnull CodecNegotiator codecs )
    {
        // The text is the m= line without "m=": kind, port, protocol, then payload types. The
        // private constructors consume the tokens in that order.
        this( new StringTokenizer( mediaLine ), extmaps, codecs );
    }

    private SdpMedia( @Nonnull StringTokenizer parts, @Nonnull ExtmapNegotiator extmaps,
                      @Nonnull CodecNegotiator codecs )
    {
        // Any kind other than "video" is treated as audio.
        this( "video".equals( parts.nextToken() ), parts, extmaps, codecs );
    }

    private SdpMedia( boolean video, @Nonnull StringTokenizer parts, @Nonnull ExtmapNegotiator extmaps,
                      @Nonnull CodecNegotiator codecs )
    {
        this.video = video;
        // Throws NumberFormatException if the second token is not numeric.
        this.port = Integer.parseInt( parts.nextToken() );
        parts.nextToken(); // UDP/TLS/RTP/SAVPF

        this.codecs = codecs;
        this.extmaps = extmaps;
        // The remaining tokens become payload types, each with an empty codec.
        codecs.addPayloadTypes( video, parts );
    }

    @Nonnull
    @Override
    SdpSection parseAttribute( @Nonnull String orig, @Nonnull String key, @Nonnull String value )
    {
        // Unlike the base class, no attribute is stored in the section's lines. Only msid, ssrc
        // and ssrc-group lines are kept, in extraLines.
        switch( key ) {
            case "mid":
                mid = value;
                return this;
            case "msid":
                msid = value;
                // The value is "streamId trackId" or only the stream id.
                int msidSpace = value.indexOf( ' ' );
                streamId = msidSpace < 0 ? value : value.substring( 0, msidSpace );
                appendLine( extraLines, orig );
                return this;
            case "ice-ufrag":
                iceUfrag = value;
                return this;
            case "ice-pwd":
                icePassword = value;
                return this;
            case "rtcp":
            case "rtcp-rsize":
            case "end-of-candidates":
            case "bundle-only":
                // ignore => standard defaults
                return this;
            case "rtcp-mux":
                rtcpMux = true;
                return this;
            case "candidate":
                candidates.add( value );
                return this;
            case "setup":
                // valueOf throws IllegalArgumentException for a value that is not a SetupRole
                // constant.
                switch( SetupRole.valueOf( value ) ) {
                    case active:
                    case actpass:
                        passive = false;
                        break;
                    default:
                        passive = true;
                }
                return this;
            case "ssrc":
                appendLine( extraLines, orig );
                // The first ssrc line sets ssrc, and the next line with a different SSRC sets
                // secondSsrc. Later lines only land in extraLines. Zero means unset, so an SSRC of
                // 0 gets overwritten.
                if( ssrc == 0 ) {
                    ssrc = parseSsrc( value );
                } else if( secondSsrc == 0 ) {
                    int s = parseSsrc( value );
                    if( s != ssrc ) {
                        secondSsrc = s;
                    }
                }
                return this;
            case "ssrc-group":
                appendLine( extraLines, orig );
                // "FID 111 222" gives ssrc 111 and secondSsrc 222, replacing values from earlier
                // ssrc lines.
                int pos = value.indexOf( ' ' ) + 1;
                ssrc = parseSsrc( value.substring( pos ) );
                secondSsrc = parseSsrc( value.substring( value.indexOf( ' ', pos ) + 1 ) );
                return this;
            case "sendrecv":
            case "recvonly":
            case "sendonly":
            case "inactive":
                // The attribute name itself is the direction.
                direction = key;
                return this;

            case "extmap":
                extmaps.parseExtmap( video, value );
                return this;
            case "rtpmap":
                codecs.parseRtpmap( video, value );
                return this;
            case "rtcp-fb":
                codecs.parseRtcpFb( video, value );
                return this;

            case "fmtp":
                codecs.parseFmtp( video, value );
                return this;
            default:
                // Unknown attributes are logged and ignored, and parsing continues.
                String errorMsg = "Unknown attribute line: " + orig;
                HttpServletRequest request = SessionStore.getHttpServletRequest();
                if( request != null ) {
                    errorMsg += " from browser: " + request.getHeader( "User-Agent" );
                }
                SdpSession.LOG.warn( errorMsg );
                return this;
        }
    }

    private static int parseSsrc( @Nonnull String value )
    {
        int len = value.indexOf( ' ' );
        if( len > 0 ) {
            value = value.substring( 0, len );
        }
        // SSRCs are unsigned 32-bit, so they are parsed as long and narrowed: 4294967295 becomes
        // -1. Only text before the first space counts, so "123 cname:x" gives 123.
        return (int)Long.parseLong( value );
    }

    @Override
    void parseMediaLine( @Nonnull String line )
    {
        // Overrides the base so the line is not stored; only the protocol is kept.
        StringTokenizer tokens = new StringTokenizer( line );
        tokens.nextToken(); // video
        tokens.nextToken(); // port
        protocol = tokens.nextToken(); // protocol
    }

    // ------------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------------

    /**
     * @return hold the id to which this stream is mapped.
     */
    public String getMid()
    {
        return mid;
    }

    /**
     * @return stream and track id
     */
    @Nullable
    public String getMsid()
    {
        return msid;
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
     * @return the ice username
     */
    public String getIceUfrag()
    {
        return iceUfrag;
    }

    /**
     * @return the ice password
     */
    public String getIcePassword()
    {
        return icePassword;
    }

    /**
     * @return true if the stream uses the RTP port for RTCP messages as well.
     */
    public boolean isRtcpMux()
    {
        return rtcpMux;
    }

    /**
     * @return ICE candidates
     */
    public List<String> getCandidates()
    {
        // Returns the live list.
        return candidates;
    }

    /**
     * @return true as client, false as server
     */
    public boolean isPassive()
    {
        return passive;
    }

    /**
     * @return value to set for direction
     */
    @Nonnull
    String getDirection()
    {
        return direction;
    }

    /**
     * @return the message to save for later updates
     */
    @Nonnull
    StringBuilder getExtraLines()
    {
        // Returns the live builder. MediaDescription.updateFrom keeps a reference to it.
        return extraLines;
    }

    /**
     * @return the most preferred supported SSRC of this payload.
     */
    int getSsrc()
    {
        return ssrc;
    }

    /**
     * @return second SSRC (often simulcast)
     */
    int getSecondSsrc()
    {
        return secondSsrc;
    }

    boolean isVideo()
    {
        return video;
    }

}
