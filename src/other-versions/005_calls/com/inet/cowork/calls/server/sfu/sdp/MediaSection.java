package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a media description section of an Sdp offer. Such as the audio or video part.
 */
public class MediaSection extends SdpSection {

  private final boolean video;

  private final int port;
  private String protocol;
  private String mid;
  private String msid;
  private String streamId;
  private String iceUfrag;
  private String icePwd;
  private boolean rtcpMux;
  private ArrayList<String> candidates = new ArrayList<>();
  private boolean active;
  private int ssrc;
  private int secondarySsrc;

  @Nonnull
  private String direction = "sendrecv";
  @Nonnull
  private final StringBuilder attributes = new StringBuilder();

  /**
   * Collects the parsed codecs.
   */
  @Nonnull
  private final SsrcRegistry codecs;

  /**
   * Collects the parsed extmap lines.
   */
  @Nonnull
  private final SdpAttributes extmaps;

  /**
   * The first token must be exactly "video" for a video section; any other value makes this an
   * audio section. The second token is the port, the third the protocol, and the rest are payload
   * types.
   */
  MediaSection(@Nonnull String line, @Nonnull SdpAttributes extmaps, @Nonnull SsrcRegistry codecs) {
    this(new StringTokenizer(line), extmaps, codecs);
  }

  private MediaSection(@Nonnull StringTokenizer st, @Nonnull SdpAttributes extmaps, @Nonnull SsrcRegistry codecs) {
    this("video".equals(st.nextToken()), st, extmaps, codecs);
  }

  private MediaSection(boolean video, @Nonnull StringTokenizer st, @Nonnull SdpAttributes extmaps, @Nonnull SsrcRegistry codecs) {
    this.video = video;
    this.port = Integer.parseInt(st.nextToken());
    // skip the protocol
    st.nextToken();
    this.codecs = codecs;
    this.extmaps = extmaps;
    // Registers every remaining token as a payload type with an empty codec. The rtpmap, rtcp-fb
    // and fmtp lines complete it later.
    codecs.addPayloadTypes(video, st);
  }

  @Override
  @Nonnull
  SdpSection parseAttribute(@Nonnull String line, @Nonnull String name, @Nonnull String value) {
    switch (name) {
      case "mid":
        this.mid = value;
        break;
      case "msid":
        this.msid = value;
        // The msid value is "stream track"; the stream id is the text before the first space.
        int index = value.indexOf(' ');
        this.streamId = value.substring(0, index);
        // The msid, ssrc and ssrc-group lines are kept verbatim, so they can be written for other
        // peers through MediaDescription.getAttributes().
        appendLine(this.attributes, line);
        break;
      case "ice-ufrag":
        this.iceUfrag = value;
        break;
      case "ice-pwd":
        this.icePwd = value;
        break;
      case "rtcp-mux":
        this.rtcpMux = true;
        break;
      case "candidate":
        this.candidates.add(value);
        break;
      case "setup":
        // When the client is active or actpass, this side is not active; for any other role this
        // side becomes active. A role name unknown to SetupRole makes valueOf throw
        // IllegalArgumentException.
        SetupRole role = SetupRole.valueOf(value);
        switch (role) {
          case active:
          case actpass:
            this.active = false;
            break;
          default:
            this.active = true;
        }
        break;
      case "sendrecv":
      case "recvonly":
      case "sendonly":
      case "inactive":
        this.direction = name;
        break;
      case "ssrc":
        appendLine(this.attributes, line);
        // The first ssrc seen is primary and the next different one is secondary. Further lines
        // for the same ssrc (cname, msid) repeat the value and change nothing. Ssrcs after the
        // second are ignored.
        if (this.ssrc == 0) {
          this.ssrc = parseSsrc(value);
        } else if (this.secondarySsrc == 0) {
          int secondssrc = parseSsrc(value);
          if (secondssrc != this.ssrc) {
            this.secondarySsrc = secondssrc;
          }
        }
        break;
      case "ssrc-group":
        appendLine(this.attributes, line);
        // For "FID 1111 2222", the two ssrcs after the semantics token become primary and
        // secondary. They overwrite whatever the ssrc lines set.
        int fridSsrcIndex = value.indexOf(' ') + 1;
        this.ssrc = parseSsrc(value.substring(fridSsrcIndex));
        this.secondarySsrc = parseSsrc(value.substring(value.indexOf(' ', fridSsrcIndex) + 1));
        break;
      case "rtcp":
      case "rtcp-rsize":
      case "end-of-candidates":
      case "bundle-only":
        //ignored
        break;
      case "extmap":
        this.extmaps.parseLine(this.video, value);
        break;
      case "rtpmap":
        this.codecs.parseRtpmap(this.video, value);
        break;
      case "rtcp-fb":
        this.codecs.parseRtcpFb(this.video, value);
        break;
      case "fmtp":
        this.codecs.parseFmtp(this.video, value);
        break;
      default:
        // Unknown attributes are only logged, with the browser's User-Agent when a request is
        // bound to the thread. Parsing continues.
        String message = "Unknown attribute line: " + line;
        HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
        if (httpServletRequest != null) {
          message += " from browser: " + httpServletRequest.getHeader("User-Agent");
        }
        SdpParseOptions.logger.warn(message);
        break;
    }

    return this;
  }

  private static int parseSsrc(@Nonnull String value) {
    // cut off trailing data
    int space = value.indexOf(' ');
    if (space > 0) {
      value = value.substring(0, space);
    }
    // Parsed as long and cast, so all 32 unsigned bits are kept: 4294967295 becomes -1.
    return (int)Long.parseLong(value);
  }

  @Override
  void parseLine(@Nonnull String line) {
    // m=video 9 UDP/TLS/RTP/SAVPF 96 103 97 102 127 104 99 100
    StringTokenizer st = new StringTokenizer(line);
    // The media type and port are skipped; the protocol is the third token.
    st.nextToken();
    st.nextToken();
    this.protocol = st.nextToken();
    // ignore codecs as they are parsed in the constructor
  }

  /**
   * @return the media section id
   */
  public String getMid() {
    return this.mid;
  }

  /**
   * @return the msid attribute value or null if none was parsed
   */
  public @Nullable String getMsid() {
    return this.msid;
  }

  /**
   * @return the stream id (the first part of {@link #msid}) if it is offered
   */
  public @Nullable String getStreamId() {
    return this.streamId;
  }

  /**
   * @return the ice user fragment of the client
   */
  public String getIceUfrag() {
    return this.iceUfrag;
  }

  /**
   * @return the ice password of the client
   */
  public String getIcePwd() {
    return this.icePwd;
  }

  /**
   * @return true if {@code a=rtcp-mux} (rtcp on same port) is set
   */
  public boolean isRtcpMux() {
    return this.rtcpMux;
  }

  /**
   * @return the list of candidates the client has set
   */
  public List<String> getCandidates() {
    return this.candidates;
  }

  /**
   * @return true if the setup role of the client is neither active nor actpass
   */
  public boolean isActive() {
    return this.active;
  }

  @Nonnull
  String getDirection() {
    return this.direction;
  }

  @Nonnull
  StringBuilder getAttributes() {
    return this.attributes;
  }

  int getSsrc() {
    return this.ssrc;
  }

  int getSecondarySsrc() {
    return this.secondarySsrc;
  }

  boolean isVideo() {
    return this.video;
  }
}
