package com.inet.cowork.calls.server.sfu.sdp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Holds default values for extension maps and codecs.
 * When the codecs are empty, no filtering is performed and any offered codec is accepted.
 */
public class SdpDefaults {

  /**
   * The extension maps are keyed by extension id as a string. SdpAttributes removes entries from
   * them, so they change after negotiation.
   */
  @Nonnull
  private Map<String, String> videoHeaderExtensions = new ConcurrentHashMap<>();
  @Nonnull
  private Map<String, String> audioHeaderExtensions = new ConcurrentHashMap<>();

  /**
   * LinkedHashMap keeps insertion order, which is the payload type order of the m= line and rtpmap
   * lines that are written. SsrcRegistry fills these maps when they are empty.
   */
  @Nonnull
  private final Map<String, SsrcRegistry.Codec> videoCodecs = new LinkedHashMap<>();
  @Nonnull
  private final Map<String, SsrcRegistry.Codec> audioCodecs = new LinkedHashMap<>();

  /**
   * Creates a new instance with some default values for extensions and codecs.
   */
  public SdpDefaults() {
    // SdpAttributes accepts a client extension only when both the id and the URI match an entry
    // here. A client using another id for the same URI is not accepted.
    this.audioHeaderExtensions.put(String.valueOf(1), "urn:ietf:params:rtp-hdrext:ssrc-audio-level");

    this.videoHeaderExtensions.put("2", "urn:ietf:params:rtp-hdrext:toffset");
    this.videoHeaderExtensions.put("3", "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time");

    SsrcRegistry.Codec videoCodec = new SsrcRegistry.Codec("VP8/90000", null);
    videoCodec.addLine("nack");
    videoCodec.addLine("nack pli");
    videoCodec.addLine("ccm fir");
    videoCodec.addLine("goog-remb");
    // The key is the payload type written into the m= line and the rtpmap, rtcp-fb and fmtp lines.
    this.videoCodecs.put("96", videoCodec);

    this.audioCodecs.put(String.valueOf(111), new SsrcRegistry.Codec("opus/48000/2", "stereo=1;useinbandfec=1"));
  }

  /**
   * Gets the default header extensions video or audio.
   *
   * @param video if true return the video ones, else the audio ones
   * @return map with header extension id and uri
   */
  public @Nonnull Map<String, String> getHeaderExtensions(boolean video) {
    // Returns the live map; callers remove entries from it.
    return video ? this.videoHeaderExtensions : this.audioHeaderExtensions;
  }

  /**
   * Gets the default codecs video or audio.
   *
   * @param video if true return the video ones, else the audio ones
   * @return map with payload type id and the codec
   */
  public @Nonnull Map<String, SsrcRegistry.Codec> getCodecs(boolean video) {
    // Returns the live map; SsrcRegistry adds to it when it is empty.
    return video ? this.videoCodecs : this.audioCodecs;
  }
}
