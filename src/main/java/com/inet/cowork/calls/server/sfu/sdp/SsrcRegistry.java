package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the codecs parsed from a client offer, by payload type.
 */
class SsrcRegistry {

  /**
   * Contains all the parsed codecs, by payload type.
   */
  @Nonnull
  private final Map<String, Codec> videoCodecs = new LinkedHashMap<>();
  @Nonnull
  private final Map<String, Codec> audioCodecs = new LinkedHashMap<>();

  private final SdpDefaults defaults;

  SsrcRegistry(@Nonnull SdpDefaults defaults) {
    this.defaults = defaults;
  }

  /**
   * Called from {@link MediaSection} for the {@code m=} attribute
   *
   * @param video   true for video
   * @param payload tokenizer to parse the payload types into
   */
  void addPayloadTypes(boolean video, @Nonnull StringTokenizer payload) {
    // Payload types keep the m= line order. A repeated payload type replaces its earlier entry
    // with a fresh empty codec.
    Map<String, Codec> codecMap = video ? this.videoCodecs : this.audioCodecs;
    while (payload.hasMoreTokens()) {
      String payloadType = payload.nextToken();
      codecMap.put(payloadType, new Codec());
    }
  }

  /**
   * Called from {@link MediaSection} for attributes of type {@code a=rtpmap}.
   *
   * @param video true for video
   * @param line  line value with the payload type to match with {@link #parseRtcpFb(boolean, String)}, {@link #parseFmtp(boolean, String)}.
   */
  void parseRtpmap(boolean video, @Nonnull String line) {
    // For "96 VP8/90000", payload type "96" gets encoding name "VP8/90000".
    parseCodecLine(video, line, (codec, value) -> codec.encodingName = value);
  }

  /**
   * Called from {@link MediaSection} for attributes of type {@code a=fmtp}.
   *
   * @param video true for video
   * @param line  line value with the payload type to match with {@link #parseRtcpFb(boolean, String)}, {@link #parseRtpmap(boolean, String)}.
   */
  void parseFmtp(boolean video, @Nonnull String line) {
    parseCodecLine(video, line, (codec, value) -> codec.fmtpParams = value);
  }

  /**
   * Called from {@link MediaSection} for attributes of type {@code a=rtcp-fb}.
   *
   * @param video true for video
   * @param line  line value with the payload type to match with {@link #parseFmtp(boolean, String)}, {@link #parseRtpmap(boolean, String)}.
   */
  void parseRtcpFb(boolean video, @Nonnull String line) {
    // Each rtcp-fb line is appended, so repeated lines appear repeatedly in the output.
    parseCodecLine(video, line, (codec, value) -> codec.addLine(value));
  }

  /**
   * Removes codecs without rtpmap and codecs unknown to {@link SdpDefaults}.
   * If the defaults have no codecs, all offered codecs are added to them.
   */
  void retainComplete() {
    retainCodecs(true, this.videoCodecs);
    retainCodecs(false, this.audioCodecs);
  }

  /**
   * Codecs without an rtpmap line are dropped. With empty defaults, every complete codec is copied
   * into the shared defaults, so later calls filter against them. Otherwise only payload types
   * present in the defaults survive; the encoding name is not compared.
   */
  private void retainCodecs(boolean video, @Nonnull Map<String, Codec> codecs) {
    Map<String, Codec> defaultCodecs = this.defaults.getCodecs(video);
    boolean useAll = defaultCodecs.isEmpty();

    Iterator<Map.Entry<String, Codec>> iterator = codecs.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Codec> entry = iterator.next();
      Codec codec = entry.getValue();
      if (codec.encodingName == null) {
        iterator.remove();
      } else if (useAll) {
        defaultCodecs.put(entry.getKey(), codec);
      } else if (!defaultCodecs.containsKey(entry.getKey())) {
        iterator.remove();
      }
    }
  }

  private void parseCodecLine(boolean video, @Nonnull String line, BiConsumer<Codec, String> setter) {
    int index = line.indexOf(' ');
    String payloadType = line.substring(0, index);
    // Lines for payload types that were not on the m= line still create an entry. Without an
    // rtpmap line, retainCodecs later removes it.
    Codec codec = (video ? this.videoCodecs : this.audioCodecs).computeIfAbsent(payloadType, (key) -> new Codec());
    String value = line.substring(index + 1);
    setter.accept(codec, value);
  }

  /**
   * Represents an entry of the supported codecs of the client
   */
  static class Codec extends SdpSection {

    private String encodingName;
    private String fmtpParams;

    Codec() {
    }

    Codec(@Nonnull String encodingName, @Nullable String fmtpParams) {
      this.encodingName = encodingName;
      this.fmtpParams = fmtpParams;
    }

    /**
     * Writes rtpmap, then every rtcp-fb line, then fmtp if set, all for the given payload type,
     * e.g. "a=rtpmap:96 VP8/90000".
     */
    void appendRtpmap(@Nonnull StringBuilder builder, String payloadType) {
      builder.append("a=rtpmap:").append(payloadType).append(' ');
      appendLine(builder, this.encodingName);

      for (Object line : getLines()) {
        builder.append("a=rtcp-fb:").append(payloadType).append(' ');
        appendLine(builder, line);
      }

      String fmtpParams = this.fmtpParams;
      if (fmtpParams != null) {
        builder.append("a=fmtp:").append(payloadType).append(' ');
        appendLine(builder, fmtpParams);
      }
    }

  }
}
